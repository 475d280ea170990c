package com.cyreno.amazonplugin.mapping;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Helper methods for creating {@link HashSet HashSets}.
 */
public class HashSets {
  /**
   * Creates a HashSet from the provided var arguments.
   * 
   * @param items The items to populate the set with.
   * @return A new HashSet&lt;String&gt;.
   */
  public static HashSet<String> fromArray(String... items) {
    HashSet<String> set = new HashSet<String>();
    // Duplicate items collapse into one entry. Calling with no arguments returns an empty set.
    set.addAll(Arrays.asList(items));
    return set;
  }
}
