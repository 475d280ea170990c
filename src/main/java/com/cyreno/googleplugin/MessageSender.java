/*
 * Delivers a string parameter to a named method of a game object.
 */
package com.cyreno.googleplugin;

public interface MessageSender {
  void send(String gameObject, String methodName, String params);
}
