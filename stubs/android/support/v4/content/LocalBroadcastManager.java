// Stand-in for the support library's LocalBroadcastManager (served only as an AAR); the code only
// checks that it is there.
package android.support.v4.content;

import android.content.Context;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    public static LocalBroadcastManager getInstance(Context context) {
        if (instance == null)
            instance = new LocalBroadcastManager();
        return instance;
    }
}
