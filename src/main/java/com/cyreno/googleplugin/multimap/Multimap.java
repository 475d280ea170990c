package com.cyreno.googleplugin.multimap;

import java.util.Collection;

/**
 * Defines a transparent interface to a one-many map (e.g.
 * {@link java.util.Map java.util.Map}<K, {@link java.util.Collection java.util.Collection}<V>>) where one may
 * associate any number of values to a given key.
 * 
 * @param <K>
 *          Key Type
 * @param <V>
 *          Value Type
 */
public interface Multimap<K, V> extends Iterable<KeyValue<K, V>> {

  /**
   * Map Operation
   * 
   * @param key
   *          - key to store value with.
   * @param value
   *          - value to add to the mapping.
   * @return null if a key/value pair has NOT previously been contained in the
   *         map.
   */
  public V put(K key, V value);

  /**
   * Retrieves all values stored in this {@link Multimap} for a given key.
   * 
   * @param key
   *          key used to lookup the values
   * @return collection of values for the key, empty if there are none.
   */
  public Collection<V> get(K key);

  /**
   * @return the set of stored keys
   */
  Collection<K> keySet();

}
