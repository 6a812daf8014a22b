/*
 * Pairs an array of twelve attribute resource IDs with named index constants. Each constant's
 * value is the array position its name spells, from 0 through 11, so attrIds[indexFive] is the
 * sixth entry.
 */
package app.resources2;

public final class AttrIndices {
  /**
   * The constants are declared out of numeric order, but each value still equals the position its
   * name spells.
   */
  public static final int indexEleven = 11;

  public static final int indexNine = 9;

  public static final int indexZero = 0;

  public static final int indexFour = 4;

  public static final int indexSix = 6;

  public static final int indexThree = 3;

  public static final int indexFive = 5;

  public static final int indexTen = 10;

  public static final int indexEight = 8;

  public static final int indexTwo = 2;

  public static final int indexOne = 1;

  public static final int indexSeven = 7;

  // aapt resource value: { 0x7f03047a,0x7f03047b,0x7f03047c,0x7f03047d,0x7f03047e,0x7f03047f,0x7f030480,0x7f030481,0x7f030482,0x7f030483,0x7f030484,0x7f030485 }
  public static final int[] attrIds = {
    0x7f03047a,0x7f03047b,0x7f03047c,0x7f03047d,0x7f03047e,0x7f03047f,
    0x7f030480,0x7f030481,0x7f030482,0x7f030483,0x7f030484,0x7f030485
  };
}
