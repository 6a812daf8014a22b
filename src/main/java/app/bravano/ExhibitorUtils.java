/*
 * Declares an empty final class with no fields or methods.
 */
package app.bravano;

public final class ExhibitorUtils {
}
