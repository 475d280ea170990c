// Stand-in for the Unity engine's UnityPlayer (com.unity3d.player), which no registry serves.
// It holds the game's activity and writes each message meant for a GameObject as one log line
// under the tag "Unity", where the host example and the tests read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
