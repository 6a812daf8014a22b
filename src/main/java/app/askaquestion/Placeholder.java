/*
 * Declares an empty final class with no members or behaviour.
 */
package app.askaquestion;

public final class Placeholder {
}
