/*
 * Receives error text, or a message with a success flag.
 */
package repository

interface MessageCallback {
    fun showError(message: String)
    fun showMessage(message: String, success: Boolean)
}
