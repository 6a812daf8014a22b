/*
 * Holds two integer resource identifier constants, idFirst and idSecond.
 */
package app.resources2;

public final class ResourceIds {
  public static final int idFirst = 2131230805;

  public static final int idSecond = 2131230821;
}
