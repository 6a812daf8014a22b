/*
 * An open subclass of SupportViewModelBase that adds no members.
 */
package app.support

open class SupportViewModel : SupportViewModelBase()
