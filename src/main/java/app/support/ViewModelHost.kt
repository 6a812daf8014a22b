/*
 * An open subclass of ContactExporter that adds no members.
 */
package app.support

import com.melvovio.app.utils.ContactExporter

open class ViewModelHost : ContactExporter()
