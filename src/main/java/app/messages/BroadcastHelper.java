/*
 * Empty final class with only a public no-argument constructor, so it holds no state and defines
 * no behavior.
 */
package app.messages;

public final class BroadcastHelper {

    public BroadcastHelper() {
    }
}
