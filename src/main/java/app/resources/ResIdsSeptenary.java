/*
 * Holds one int constant, 0x7F0F0000 written in decimal.
 */
package app.resources;

public final class ResIdsSeptenary {

	public static final int RES_7F0F0000 = 2131689472;
}
