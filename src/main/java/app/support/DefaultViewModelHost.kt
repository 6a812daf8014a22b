/*
 * An open subclass of ViewModelHost that adds no members.
 */
package app.support

open class DefaultViewModelHost : ViewModelHost()
