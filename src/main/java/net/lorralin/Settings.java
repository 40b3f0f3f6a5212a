package net.lorralin;

import java.util.Arrays;

/**
 * Setting values by id, with a bitfield of the ids that are set.
 */
public final class Settings {
  /** 10 ids */
  private static final int COUNT = 10;
  /** HEADER_TABLE_SIZE */
  static final int HEADER_TABLE_SIZE = 1;
  /** INITIAL_WINDOW_SIZE */
  static final int INITIAL_WINDOW_SIZE = 7;

  /** bitfield of the set ids */
  private int flags;
  /** values by id */
  private final int[] values = new int[COUNT];

  /** Reset */
  void clear() {
    flags = 0;
    Arrays.fill(values, 0);
  }

  /** merge into */
  void merge(Settings other) {
    // Copies only the ids set in other. Ids set only here keep their values.
    for (int i = 0; i < COUNT; i++) {
      if (!other.isSet(i)) continue;
      set(i, other.get(i));
    }
  }

  /**
   * set flag value
   * */
  Settings set(int id, int value) {
    // Ids outside 0 to 9 are ignored, so the shift below always stays within the 10 low bits.
    if (id < 0 || id >= values.length) {
      return this; // Discard unknown settings.
    }
    // Marks the id as set, so a value of 0 still counts as set.
    flags |= (1 << id);
    values[id] = value;
    return this;
  }

  int get(int id) {
    return values[id];
  }
  /** default is -1 */
  int getHeaderTableSize() {
    return (flags & (1 << HEADER_TABLE_SIZE)) != 0
        ? values[HEADER_TABLE_SIZE]
        : -1;
  }
  /** default is 65535 */
  int getInitialWindowSize() {
    // Returns 65535 when id 7 was never set, even though stored values start at 0.
    return (flags & (1 << INITIAL_WINDOW_SIZE)) != 0
        ? values[INITIAL_WINDOW_SIZE]
        : 65535;
  }
  /** returns defaultValue if unset */
  int getMaxFrameSize(int defaultValue) {
    // Id 5 holds the max frame size.
    return (flags & (1 << 5)) != 0 ? values[5] : defaultValue;
  }
  /** getMaxHeaderListSize */
  int getMaxHeaderListSize(int defaultValue) {
    return (flags & (1 << 6)) != 0
        ? values[6]
        : defaultValue;
  }

  boolean isSet(int id) {
    return ((1 << id) & flags) != 0;
  }
  /** number of set ids */
  int count() {
    // With ids 1 and 7 set, flags is 130, so the count is 2.
    return Integer.bitCount(flags);
  }
}
