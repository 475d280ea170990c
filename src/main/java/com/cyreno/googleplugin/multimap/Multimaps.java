package com.cyreno.googleplugin.multimap;

/**
 * Utility class for manipulating {@link Multimap} instances.
 */
public final class Multimaps {

  /**
   * Makes a multimap from two parallel arrays: a key array and a value array.
   * Values are added using {@link Multimap#put(Object, Object)}.
   *
   * @param keys keys to add
   * @param values values to add, parallel to the keys
   * @param map map to fill
   * @throws IllegalArgumentException if the keys and values arrays
   * are not the same length
   *
   * @return the same {@code Multimap} instance but filled with values
   */
  public static <K, V> Multimap<K, V> fillMultimap(final K[] keys, final V[] values,
      final Multimap<K, V> map) {
    final int num = keys.length;
    if (values.length != num) {
      throw new IllegalArgumentException("values.length != keys.length");
    }
    for (int i = 0; i < num; i++) {
      map.put(keys[i], values[i]);
    }

    return map;
  }

}
