package com.cyreno.googleplugin.multimap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * A Multimap backed by a LinkedHashSet of values. This is an extension of
 * {@linkplain AbstractMultimap}.
 *
 * @see AbstractMultimap
 */
public class LinkedMultimap<K, V> extends AbstractMultimap<K, V> {

  @Override
  protected Collection<V> createCollection() {
    return new LinkedHashSet<V>();
  }

  @Override
  protected Map<K, Collection<V>> createMap() {
    return new LinkedHashMap<K, Collection<V>>();
  }

}
