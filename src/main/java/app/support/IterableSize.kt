/*
 * Returns a collection's size, or the given default for other iterables, without iterating.
 */
package app.support

fun <T> Iterable<T>.sizeOrDefault(defaultSize: Int) = when (this) {
    is Collection<*> -> size
    else -> defaultSize
}
