/*
 * Declares 36 int constants whose names give each value in hex, all under the upper half 0x7F11
 * with low halves between 0x4A and 0xD4. Every value is therefore distinct, and positive because
 * the top bit is clear. The class is final with no declared constructor, so it cannot be
 * subclassed, and its default constructor only creates instances that carry no state.
 */
package app.resources;

public final class ResIdsQuaternary {

	/**
	 * Worked example: 0x7F110000 is 2131820544, and adding 0x4A (74) gives 2131820618. Changing
	 * the number or the name without the other breaks this match.
	 */
	public static final int RES_7F11004A = 2131820618;
	public static final int RES_7F11009F = 2131820703;
	public static final int RES_7F1100AA = 2131820714;
	public static final int RES_7F11009D = 2131820701;
	public static final int RES_7F1100BF = 2131820735;
	public static final int RES_7F1100AD = 2131820717;
	public static final int RES_7F1100A8 = 2131820712;
	public static final int RES_7F11004B = 2131820619;
	public static final int RES_7F1100BE = 2131820734;
	public static final int RES_7F1100B4 = 2131820724;
	public static final int RES_7F110067 = 2131820647;
	public static final int RES_7F1100A0 = 2131820704;
	public static final int RES_7F1100B1 = 2131820721;
	public static final int RES_7F1100BD = 2131820733;
	public static final int RES_7F1100BC = 2131820732;
	public static final int RES_7F1100B2 = 2131820722;
	public static final int RES_7F1100B0 = 2131820720;
	public static final int RES_7F1100B9 = 2131820729;
	public static final int RES_7F11007A = 2131820666;
	public static final int RES_7F11004F = 2131820623;
	public static final int RES_7F110068 = 2131820648;
	public static final int RES_7F1100A9 = 2131820713;
	public static final int RES_7F11009E = 2131820702;
	public static final int RES_7F1100BA = 2131820730;
	public static final int RES_7F1100AE = 2131820718;
	public static final int RES_7F1100A6 = 2131820710;
	public static final int RES_7F110094 = 2131820692;
	public static final int RES_7F1100D4 = 2131820756;
	public static final int RES_7F11004D = 2131820621;
	public static final int RES_7F11004C = 2131820620;
	public static final int RES_7F1100AF = 2131820719;
	public static final int RES_7F110093 = 2131820691;
	public static final int RES_7F1100A3 = 2131820707;
	public static final int RES_7F1100AB = 2131820715;
	public static final int RES_7F1100AC = 2131820716;
	public static final int RES_7F1100BB = 2131820731;
}
