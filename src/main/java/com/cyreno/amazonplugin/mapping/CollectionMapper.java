package com.cyreno.amazonplugin.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for mapping collections to other collections.
 */
public class CollectionMapper {
  /**
   * Maps a list of elements using a transformer function.
   * 
   * @param items The items to be transformed.
   * @param transformer A function which transforms one object to another.
   * @return A mapped list with transformed items.
   */
  public static <From, To, ErrorType extends Throwable> List<To> map(Iterable<From> items, Transformer<From, To, ErrorType> transformer) {
    List<To> output = new ArrayList<To>();
    // Output keeps the iteration order of items. An empty iterable gives an empty list, and an
    // exception from the transformer stops the whole map.
    for (From input : items) {
      output.add(transformer.transform(input));
    }
    
    return output;
  }
}
