/*
 * Default MessageSender, passing each message to UnityPlayer.UnitySendMessage for the named Unity
 * object and method.
 */
package com.cyreno.amazonplugin;

import com.unity3d.player.UnityPlayer;

public class UnityMessageSender implements MessageSender
{

    @Override
    public void sendMessage(String objectName, String methodName, String message)
    {
        UnityPlayer.UnitySendMessage(objectName, methodName, message);
    }

}
