/*
 * Repository subtype that also receives a chosen name string.
 */
package repository

interface NameCallback:Repository{
    fun onNameChosen(name:String)
}
