/*
 * Holds one fixed integer identifier as a compile-time constant.
 */
package app.resources;

public final class StringIds {
   public static final int stringId = 0x7f110117;
}
