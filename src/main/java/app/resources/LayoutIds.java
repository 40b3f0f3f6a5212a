/*
 * Holds one fixed integer identifier as a compile-time constant.
 */
package app.resources;

public final class LayoutIds {
   public static final int layoutId = 0x7f03009d;
}
