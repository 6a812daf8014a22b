/*
 * Empty final class with no members or behaviour.
 */
package leaderboard;

public final class PlaceholderTwo {}
