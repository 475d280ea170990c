// Stand-in for MoPub's built-in drawables: the native ad privacy icon, drawn as a plain square.
package com.mopub.common.util;

import android.graphics.Bitmap;
import android.graphics.Color;

public enum Drawables {
    NATIVE_PRIVACY_INFORMATION_ICON;

    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        return bitmap;
    }
}
