package com.cyreno.googleplugin.multimap;

/**
 * Represents a mapping from a key to a value.
 *
 * @param <K> type of key
 * @param <V> type of value
 */
public final class KeyValue<K, V> {

  public K key;
  public V value;

  public KeyValue(final K key, final V value) {
    this.key = key;
    this.value = value;
  }

}
