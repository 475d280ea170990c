// Stand-in for the MoPub SDK entry point (customised build): initialisation, consent manager and
// viewability switches. Initialisation reports finished later, on the main looper.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    public static final String SDK_VERSION = "5.0.1";
    public static final String MBW_SDK_VERSION = "5.0.1.21";

    private static final PersonalInfoManager personalInfoManager = new PersonalInfoManager();

    public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.onInitializationFinished();
            }
        });
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }

    // Nothing measures viewability here, so there is nothing to switch off.
    public static void disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor vendor) {
    }
}
