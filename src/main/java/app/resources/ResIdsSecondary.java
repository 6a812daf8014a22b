/*
 * Holds 8 int constants named by their hex values under the upper half 0x7F08; for example,
 * 2131230720 plus 0x99 (153) gives 2131230873.
 */
package app.resources;

public final class ResIdsSecondary {

	public static final int RES_7F080099 = 2131230873;
	public static final int RES_7F080180 = 2131231104;
	public static final int RES_7F080195 = 2131231125;
	public static final int RES_7F0801A2 = 2131231138;
	public static final int RES_7F080193 = 2131231123;
	public static final int RES_7F080197 = 2131231127;
	public static final int RES_7F080192 = 2131231122;
	public static final int RES_7F080182 = 2131231106;
}
