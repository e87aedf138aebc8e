/*
 * Helpers for a hash index held in a table whose element width depends on its size. createTable
 * allocates the table, tableGet and tableSet read and write it as unsigned values, and findIndex
 * walks a bucket chain in next and unlinks a match.
 */
package app.alarms;

import java.util.Objects;
import work.WorkUtils;

public abstract class HashTableHelper {
  /**
   * Unlinks the entry matching the key (and the value, when values are given) from its bucket chain.
   *
   * @return index of the unlinked entry, or -1 if none matches
   */
  public static int findIndex(Object hash, Object key, int initialIndexMask, Object index, int[] next, Object[] keys, Object[] values) {
    // A null hash mixes as 0. For example, with mask 7 a hashCode of 43 gives bucket 3 and prefix
    // 40; a stored 0 means an empty bucket or the end of a chain.
    int hashCode = Murmur3Mix.mixK1(hash == null ? 0 : hash.hashCode());
    int lastIndex = hashCode & initialIndexMask;

    int i = tableGet(lastIndex, index);
    if (i == 0) {
      return -1;
    }
    int hashPrefix = hashCode & ~initialIndexMask;
    int previousIndex = -1;
    while (true) {
      // Links are stored one-based, so decrement to get the array position.
      --i;
      int entry = next[i];
      int indexMatch = entry & initialIndexMask;
      boolean prefixMatch = (entry & ~initialIndexMask) == hashPrefix;
      if (prefixMatch
          && Objects.equals(hash, keys[i])
          && (values == null || Objects.equals(key, values[i]))) {
        if (previousIndex == -1) {
          tableSet(index, lastIndex, indexMatch);
        } else {
          // Keep the predecessor's prefix bits and splice in the removed entry's link.
          next[previousIndex] = next[previousIndex] & ~initialIndexMask | indexMatch & initialIndexMask;
        }
        return i;
      }
      if (indexMatch == 0) {
        return -1;
      }
      previousIndex = i;
      i = indexMatch;
    }
  }

  public static int tableGet(int index, Object table) {
    if (table instanceof byte[]) {
      // Mask so the value reads as unsigned: a byte 0xFF gives 255, not -1.
      return ((byte[]) table)[index] & 0xFF;
    }
    if (table instanceof short[]) {
      return ((short[]) table)[index] & 0xFFFF;
    }
    return ((int[]) table)[index];
  }

  public static Object createTable(int arraySize) {
    if (arraySize < 2 || arraySize > (1 << 30) || Integer.highestOneBit(arraySize) != arraySize) {
      throw new IllegalArgumentException(WorkUtils.buildSuffixedLabel(arraySize, "must be power of 2 between 2^1 and 2^30: "));
    }
    // For example, 256 yields byte[], 512 yields short[], and 2^17 yields int[].
    if (arraySize <= (1 << 8)) {
      return new byte[arraySize];
    }
    if (arraySize <= (1 << 16)) {
      return new short[arraySize];
    }
    return new int[arraySize];
  }

  public static void tableSet(Object table, int index, int value) {
    // The casts drop high bits, so callers must keep value within the unsigned range of the
    // table's width.
    if (table instanceof byte[]) {
      ((byte[]) table)[index] = (byte) value;
    } else if (table instanceof short[]) {
      ((short[]) table)[index] = (short) value;
    } else {
      ((int[]) table)[index] = value;
    }
  }
}
