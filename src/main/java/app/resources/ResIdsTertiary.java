/*
 * Holds two int constants named by their hex values under the upper half 0x7F0A.
 */
package app.resources;

public final class ResIdsTertiary {

	public static final int RES_7F0A0002 = 2131361794;
	public static final int RES_7F0A0019 = 2131361817;
}
