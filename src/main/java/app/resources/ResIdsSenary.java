/*
 * Holds 16 int constants named by their hex values, all under the upper half 0x7F06 and inlined
 * into the classes that read them at compile time.
 */
package app.resources;

public final class ResIdsSenary {

	/**
	 * Worked example: 0x7F060000 is 2131099648, and adding 0x56 (86) gives 2131099734.
	 */
	public static final int RES_7F060056 = 2131099734;
	public static final int RES_7F0600C7 = 2131099847;
	public static final int RES_7F0600A9 = 2131099817;
	public static final int RES_7F060072 = 2131099762;
	public static final int RES_7F060079 = 2131099769;
	public static final int RES_7F0600DE = 2131099870;
	public static final int RES_7F0600A6 = 2131099814;
	public static final int RES_7F060078 = 2131099768;
	public static final int RES_7F0600A5 = 2131099813;
	public static final int RES_7F0600AE = 2131099822;
	/**
	 * Largest here: 0xE2 is 226, giving 2131099874.
	 */
	public static final int RES_7F0600E2 = 2131099874;
	public static final int RES_7F0600A8 = 2131099816;
	public static final int RES_7F060077 = 2131099767;
	public static final int RES_7F060076 = 2131099766;
	public static final int RES_7F0600A7 = 2131099815;
	public static final int RES_7F0600DF = 2131099871;
}
