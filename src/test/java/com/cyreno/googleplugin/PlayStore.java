package com.cyreno.googleplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.android.vending.billing.BuyFlowActivity;
import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The host's Play Store: puts the billing service on the Robolectric device under
 * com.android.vending, as a phone has it, and plays the Play Store's buy screen.
 */
public final class PlayStore {
    private PlayStore() {
    }

    public static void install() {
        install(Robolectric.setupService(InAppBillingService.class).onBind(null));
    }

    /** Installs the service answering with the given binder. */
    public static void install(IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, binder);
    }

    /** Opens the purchase activity the game started and the buy screen it asks for; hands the result back. */
    public static IapPurchaseActivity buy(Activity game) {
        IapPurchaseActivity purchase = Robolectric.buildActivity(IapPurchaseActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentSenderRequest request = shadowOf(purchase).getLastIntentSenderRequest();
        Intent screenIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(BuyFlowActivity.class, screenIntent).setup().get());
        shadowOf(purchase).callOnActivityResult(request.requestCode, screen.getResultCode(), screen.getResultIntent());
        return purchase;
    }
}
