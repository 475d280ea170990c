/*
 * Delivers a string message to a named method on a named target object.
 */
package com.cyreno.amazonplugin;

public interface MessageSender
{

    void sendMessage(String objectName, String methodName, String message);

}
