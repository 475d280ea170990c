/*
 * Passes each message unchanged to UnityPlayer.UnitySendMessage, Unity's native-to-script
 * messaging call.
 */
package com.cyreno.googleplugin;

import com.unity3d.player.UnityPlayer;

public class UnityMessageSender implements MessageSender {
  @Override
  public void send(String gameObject, String methodName, String params) {
    UnityPlayer.UnitySendMessage(gameObject, methodName, params);
  }
}
