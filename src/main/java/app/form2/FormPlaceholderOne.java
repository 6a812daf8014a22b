/*
 * An empty final class with no fields, methods or behaviour.
 */
package app.form2;

public final class FormPlaceholderOne {
}
