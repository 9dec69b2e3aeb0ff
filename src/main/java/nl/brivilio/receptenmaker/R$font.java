/*
 * Maps six font names to consecutive int ids 0x7f080000 to 0x7f080005, as static constants in a
 * non-instantiable holder.
 */
package nl.brivilio.receptenmaker;

public final class R$font {
  public static final int fa_light_300_v6 = 0x7f080000;

  public static final int fa_regular_400_v6 = 0x7f080001;

  public static final int fa_solid_900_v6 = 0x7f080002;

  public static final int lato_bold = 0x7f080003;

  public static final int lato_light = 0x7f080004;

  public static final int lato_regular = 0x7f080005;

  private R$font() {}
}
