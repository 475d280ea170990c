package com.cyreno.amazonplugin.mapping;

/**
 * A function for transforming one type to another.
 */
public interface Transformer<T, R, ErrorType extends Throwable> {
  /**
   * Transforms a value from one type to another.
   * 
   * @param input The input value.
   * @return The transformed value.
   */
  public R transform(T input);
}
