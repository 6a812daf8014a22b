/*
 * Lists 78 int constants, each named with the hex spelling of its value, all within the upper half
 * 0x7F07, with low halves from 0x67 to 0x18A. The declarations follow no numeric order and the
 * numbers leave gaps, so neither a field's position nor a neighbour's value says anything about
 * the next one; look each one up by name. As compile-time constants they are inlined into the
 * classes that read them, which must be recompiled after a change.
 */
package app.resources;

public final class ResIdsQuinary {

	/**
	 * Worked example: 0x7F070000 equals 2131165184, and 0x14D adds 333, giving 2131165517.
	 */
	public static final int RES_7F07014D = 2131165517;
	public static final int RES_7F0700D9 = 2131165401;
	public static final int RES_7F07014E = 2131165518;
	/**
	 * Smallest value in this file: 2131165184 plus 0x67 (103) is 2131165287.
	 */
	public static final int RES_7F070067 = 2131165287;
	public static final int RES_7F0700D5 = 2131165397;
	public static final int RES_7F070085 = 2131165317;
	public static final int RES_7F070159 = 2131165529;
	public static final int RES_7F0700AD = 2131165357;
	public static final int RES_7F07015B = 2131165531;
	public static final int RES_7F07007B = 2131165307;
	public static final int RES_7F0700D2 = 2131165394;
	public static final int RES_7F070160 = 2131165536;
	public static final int RES_7F0700B4 = 2131165364;
	public static final int RES_7F070094 = 2131165332;
	public static final int RES_7F070068 = 2131165288;
	public static final int RES_7F070165 = 2131165541;
	public static final int RES_7F070111 = 2131165457;
	public static final int RES_7F070140 = 2131165504;
	public static final int RES_7F07016B = 2131165547;
	public static final int RES_7F0700DA = 2131165402;
	/**
	 * Low half 0xFE is 254, so 2131165184 + 254 = 2131165438; the next field, 0xFC, is two lower,
	 * which shows the order is not ascending.
	 */
	public static final int RES_7F0700FE = 2131165438;
	public static final int RES_7F0700FC = 2131165436;
	public static final int RES_7F07016E = 2131165550;
	public static final int RES_7F07012A = 2131165482;
	public static final int RES_7F070170 = 2131165552;
	public static final int RES_7F07012B = 2131165483;
	public static final int RES_7F070174 = 2131165556;
	public static final int RES_7F0700CB = 2131165387;
	public static final int RES_7F0700C0 = 2131165376;
	public static final int RES_7F070176 = 2131165558;
	public static final int RES_7F07006F = 2131165295;
	public static final int RES_7F070177 = 2131165559;
	public static final int RES_7F070178 = 2131165560;
	public static final int RES_7F07017A = 2131165562;
	public static final int RES_7F070110 = 2131165456;
	public static final int RES_7F07008E = 2131165326;
	public static final int RES_7F07017F = 2131165567;
	public static final int RES_7F0700BE = 2131165374;
	public static final int RES_7F0700CA = 2131165386;
	public static final int RES_7F0700FB = 2131165435;
	public static final int RES_7F070182 = 2131165570;
	public static final int RES_7F0700C4 = 2131165380;
	public static final int RES_7F0700BF = 2131165375;
	public static final int RES_7F0700BD = 2131165373;
	public static final int RES_7F0700C1 = 2131165377;
	/**
	 * Three consecutive values, 0x183 through 0x185, map to 2131165571 through 2131165573.
	 */
	public static final int RES_7F070183 = 2131165571;
	public static final int RES_7F070184 = 2131165572;
	public static final int RES_7F070185 = 2131165573;
	public static final int RES_7F070072 = 2131165298;
	public static final int RES_7F07006E = 2131165294;
	public static final int RES_7F070071 = 2131165297;
	public static final int RES_7F070104 = 2131165444;
	/**
	 * Largest value in this file: 0x18A is 394, and 2131165184 + 394 = 2131165578, still far below
	 * Integer.MAX_VALUE.
	 */
	public static final int RES_7F07018A = 2131165578;
	public static final int RES_7F070114 = 2131165460;
	public static final int RES_7F070103 = 2131165443;
	public static final int RES_7F070095 = 2131165333;
	public static final int RES_7F070080 = 2131165312;
	public static final int RES_7F0700C2 = 2131165378;
	public static final int RES_7F070112 = 2131165458;
	public static final int RES_7F070102 = 2131165442;
	public static final int RES_7F0700BB = 2131165371;
	public static final int RES_7F07014C = 2131165516;
	public static final int RES_7F070092 = 2131165330;
	public static final int RES_7F07007A = 2131165306;
	public static final int RES_7F0700D3 = 2131165395;
	public static final int RES_7F07006C = 2131165292;
	public static final int RES_7F070069 = 2131165289;
	public static final int RES_7F0700D4 = 2131165396;
	public static final int RES_7F0700BC = 2131165372;
	public static final int RES_7F070076 = 2131165302;
	public static final int RES_7F07008F = 2131165327;
	public static final int RES_7F0700DB = 2131165403;
	public static final int RES_7F070113 = 2131165459;
	public static final int RES_7F07012D = 2131165485;
	public static final int RES_7F0700AE = 2131165358;
	public static final int RES_7F07010F = 2131165455;
	public static final int RES_7F0700AF = 2131165359;
	/**
	 * Last field, 0xC3 (195) over the same base, gives 2131165379; it sits numerically between
	 * 0xC2 and 0xC4, which are declared far above.
	 */
	public static final int RES_7F0700C3 = 2131165379;
}
