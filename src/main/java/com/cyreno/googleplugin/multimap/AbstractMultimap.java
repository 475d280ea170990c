package com.cyreno.googleplugin.multimap;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A basic implementation of {@link Multimap}.
 * Classes that extend this implementation must supply an actual backing Map
 * implementation as well as a backing {@link Collection} implementation for the
 * actual values.
 */
public abstract class AbstractMultimap<K, V> implements Multimap<K, V>, Iterable<KeyValue<K, V>>{

  private Map<K, Collection<V>> backingMap;

  protected AbstractMultimap() {
    this.backingMap = createMap();
  }
  
  @Override
  public V put(final K key, final V value) {
    Collection<V> values = backingMap.get(key);
    if (values == null) {
      values = createCollection();
      putCollection(key, values);
    }
    
    return values.add(value) ? null : value;
  }

  /**
   * Creates a new backing Collection to handle values associated with a given
   * key. Note that the backing collection only needs to support the
   * {@link Collection#add(Object)} and {@link Collection#iterator()} methods.
   * 
   * @return new collection for values
   */
  protected abstract Collection<V> createCollection();

  @Override
  public Collection<V> get(final K key) {
    final Collection<V> values = backingMap.get(key);
    return values != null ? values : Collections.<V> emptyList();
  }

  protected void putCollection(final K key, final Collection<V> coll) {
    backingMap.put(key, coll);
  }

  /**
   * Creates a basic backing store for this AbstractMultimap.
   * 
   * @return new backing Map.
   */
  protected abstract Map<K, Collection<V>> createMap();

  /**
   * @return set of unique keys in this Multimap.
   */
  @Override
  public Collection<K> keySet() {
    return backingMap.keySet();
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  public Iterator<KeyValue<K, V>> iterator() {
    return new EntryIterator();
  }

  private class EntryIterator<K, V> implements Iterator {

    Iterator mapIterator = backingMap.entrySet().iterator();

    Iterator<V> currentValues;
    K currentKey;

    private void advance() {
      Map.Entry<K, Collection<V>> entry = (Map.Entry<K, Collection<V>>) mapIterator.next();
      currentValues = entry.getValue().iterator();
      currentKey = entry.getKey();
    }

    /**
     * Advance to next key/value pair.
     * 
     * @return next key/value pair.
     */
    public KeyValue<K, V> nextEntry() {
      while (currentValues == null || !currentValues.hasNext()) {
        if (mapIterator.hasNext()) {
          advance();
        } else {
          throw new NoSuchElementException();
        }
      }

      return new KeyValue<K, V>(currentKey, currentValues.next());
    }

    @Override
    public boolean hasNext() {
      if (mapIterator.hasNext()) {
        return true;
      }

      if (currentValues != null) {
        while (!currentValues.hasNext()) {
          if (mapIterator.hasNext()) {
            advance();
          } else {
            return false;
          }
        }
        return true;
      }

      return false;
    }

    @Override
    public KeyValue<K, V> next() {
      return nextEntry();
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

  }

}
