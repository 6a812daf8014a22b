/*
 * Holds 32 int constants and nothing else. Each name spells its own value in hex after the prefix,
 * and every value shares the upper half 0x7F0C, so they differ only in the low 16 bits, which run
 * from 0x64 to 0x136 with gaps. Each field is static final with a literal initializer, so javac
 * copies the number into every class that reads it, and an edit here reaches those classes only
 * after they are recompiled.
 */
package app.resources;

public final class ResIdsPrimary {

	/**
	 * Worked example: 0x7F0C0000 is 2131492864 and 0x64 is 100, giving 2131492964.
	 */
	public static final int RES_7F0C0064 = 2131492964;
	public static final int RES_7F0C0072 = 2131492978;
	public static final int RES_7F0C0115 = 2131493141;
	public static final int RES_7F0C0070 = 2131492976;
	public static final int RES_7F0C0123 = 2131493155;
	public static final int RES_7F0C0113 = 2131493139;
	public static final int RES_7F0C0066 = 2131492966;
	public static final int RES_7F0C012C = 2131493164;
	public static final int RES_7F0C006B = 2131492971;
	public static final int RES_7F0C010F = 2131493135;
	public static final int RES_7F0C012A = 2131493162;
	public static final int RES_7F0C0136 = 2131493174;
	public static final int RES_7F0C012B = 2131493163;
	public static final int RES_7F0C0129 = 2131493161;
	public static final int RES_7F0C012E = 2131493166;
	public static final int RES_7F0C006D = 2131492973;
	public static final int RES_7F0C0069 = 2131492969;
	public static final int RES_7F0C006C = 2131492972;
	public static final int RES_7F0C0114 = 2131493140;
	public static final int RES_7F0C0071 = 2131492977;
	public static final int RES_7F0C012F = 2131493167;
	public static final int RES_7F0C0125 = 2131493157;
	public static final int RES_7F0C0111 = 2131493137;
	public static final int RES_7F0C006F = 2131492975;
	public static final int RES_7F0C0068 = 2131492968;
	public static final int RES_7F0C0067 = 2131492967;
	public static final int RES_7F0C0128 = 2131493160;
	public static final int RES_7F0C006E = 2131492974;
	public static final int RES_7F0C0110 = 2131493136;
	public static final int RES_7F0C0120 = 2131493152;
	public static final int RES_7F0C0121 = 2131493153;
	public static final int RES_7F0C0135 = 2131493173;
}
