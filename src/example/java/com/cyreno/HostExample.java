/*
 * Runs the game's plugin calls on a Robolectric device in the order a game would: deep link and
 * device queries, then the shared data store, Amazon and Google Play purchases, and finally ads.
 * Each input comes from a system property with a default, so a run can use other keys, SKUs or ad
 * params without changing code. The main looper does not run by itself here, so each wait goes
 * through until, which moves the device clock in 10 ms steps while real time passes. The listener
 * callbacks set paramsReady and dismissals, and the waits in run poll those two fields.
 */
package com.cyreno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cyreno.advertising.UnityAdControl;
import com.cyreno.advertising.UnityAdControlListener;
import com.cyreno.deeplink.MWDeepLinker.MWDeepLinker;
import com.cyreno.devicemanager.MWDeviceManagerBridge.MWDeviceManagerBridge;
import com.cyreno.googleplugin.PlayStore;
import com.cyreno.plugin.SharedDataStore;
import com.mopub.mobileads.MoPubView;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host example: plays the Unity game's part on the Robolectric device. It starts the game's
 * activity, installs the Play Store's billing service as a phone has it, and calls each plugin's
 * entry points once, as the game's C# scripts would. Unity messages appear on stdout as "I/Unity"
 * log lines, the ad listener's callbacks as "listener." lines. It asserts nothing.
 * Run: mvn -B test -Pexample [-Dads.key=... -Damazon.skus=... ...] (README).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Returns value only when the property is unset; a property set to an empty string comes back
     * empty and does not fall back.
     */
    private static String input(String name, String value) {
        return System.getProperty(name, value);
    }

    /**
     * The ">> " prefix keeps these lines apart from the device's log lines on the same stdout.
     */
    private static void print(String line) {
        System.out.println(">> " + line);
    }

    /** Lets the device run (its main looper and clock) until the condition holds or 15 s pass. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time. When it passes, the method simply returns without
        // failing, so run carries on even though the condition never held.
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked first, so a condition that already holds returns at once
        // without running the looper.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs the tasks posted to the main looper and moves its clock. The real sleep
            // that follows gives background threads, such as network loads and the game thread,
            // time to make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * The condition depends only on wall time, so this loops for about half a second and moves the
     * device clock by roughly the same amount. Callbacks posted by the previous call can run
     * before the next one.
     */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 500;
        until(() -> System.currentTimeMillis() > end);
    }

    /** The game calls the data store from its own thread while the device runs. */
    private static <T> T fromGameThread(Callable<T> call) throws Exception {
        // The call runs on a fresh thread while this thread keeps idling the main looper. Work the
        // call posts to the main thread therefore gets run while the result is awaited.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        until(task::isDone);
        // If until gave up after 15 s, get blocks until the thread finishes. An exception thrown
        // by the call comes back wrapped in an ExecutionException.
        return task.get();
    }

    @Test
    public void run() throws Exception {
        // The same link starts the activity and is later delivered again through newIntent. This
        // covers both a cold launch and a link arriving while the game is running.
        Uri link = Uri.parse(input("deeplink", "cyrenoslots://bonus?id=7"));
        ActivityController<MWDeepLinker> controller =
                Robolectric.buildActivity(MWDeepLinker.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        Activity game = controller.get();
        // The billing service is installed before any Google plugin object is created further
        // down.
        PlayStore.install();

        print("deep link and device");
        MWDeepLinker.getLaunchedURL();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, link));
        print("getLocale() = " + MWDeviceManagerBridge.getLocale());
        print("getIsMusicPlaying() = " + MWDeviceManagerBridge.getIsMusicPlaying(game));

        print("shared data store");
        String key = input("store.key", "player");
        String value = input("store.value", "p-42");
        // The store is found by its fragment tag. Fragment transactions are applied later unless
        // they are flushed, so executePendingTransactions must come before findFragmentByTag, or
        // the lookup may return null.
        SharedDataStore.InstantiateSharedDataStore();
        game.getFragmentManager().executePendingTransactions();
        SharedDataStore store = (SharedDataStore) game.getFragmentManager().findFragmentByTag("SharedDataStore");
        // The steps run in order: save, load, remove, load again. The second load shows what
        // LoadSharedPreferences returns for a key that is gone.
        fromGameThread(() -> {
            store.SaveToSharedPreferences(key, value);
            return null;
        });
        print("LoadSharedPreferences(" + key + ") = " + fromGameThread(() -> store.LoadSharedPreferences(key)));
        fromGameThread(() -> {
            store.RemoveFromSharedPreferences(key);
            return null;
        });
        print("after RemoveFromSharedPreferences: " + fromGameThread(() -> store.LoadSharedPreferences(key)));

        print("Amazon in-app purchases");
        String skus = input("amazon.skus", "coins_100,coins_500");
        String customData = input("customdata", "{\"MWTransactionId\":\"t1\"}");
        com.cyreno.amazonplugin.IapPlugin.InstantiateIapPlugin();
        com.cyreno.amazonplugin.IapPlugin amazon = com.cyreno.amazonplugin.IapPlugin.getInstance();
        // Each Amazon call is followed by a settle, so its response can arrive before the next
        // call is made.
        settle();
        amazon.retrieveProducts(skus);
        settle();
        // Buys the first SKU in the list; with the default "coins_100,coins_500" that is
        // "coins_100".
        amazon.purchase(skus.split(",")[0], customData);
        settle();
        amazon.getPurchases(false);
        settle();
        amazon.consumePurchase(input("amazon.receipt", "r-1"));
        settle();

        print("Google Play in-app purchases");
        String ids = input("google.ids", "gold,sword,vip");
        String types = input("google.types", "inapp,inapp,subs");
        com.cyreno.googleplugin.IapPlugin google = new com.cyreno.googleplugin.IapPlugin(input("google.key", ""));
        // ids and types are parallel comma lists. With the defaults, gold and sword are inapp and
        // vip is subs.
        google.retrieveProducts(ids, types);
        settle();
        // Uses the first id with the first type, "gold" with "inapp" by default.
        google.purchase(ids.split(",")[0], customData, types.split(",")[0]);
        settle();
        PlayStore.buy(game);
        settle();
        google.getPurchases(types.split(",")[0], null);
        settle();
        google.consumePurchase(input("google.token", "tok"));
        settle();
        print("areSubscriptionsSupported() = " + google.areSubscriptionsSupported());
        // Release comes last, after every billing call on this object.
        google.release();

        print("ads");
        // The callbacks write the outer instance's paramsReady and dismissals, which the until
        // conditions below read.
        UnityAdControlListener listener = new UnityAdControlListener() {
            public void adCrashData(String className, String data) { print("listener.adCrashData " + className + " " + data); }
            public void adParamsReady() { paramsReady = true; print("listener.adParamsReady"); }
            public void adRewarded() { print("listener.adRewarded"); }
            public void adDismissed() { dismissals++; print("listener.adDismissed"); }
            public void requestSuccess() { print("listener.requestSuccess"); }
            public void requestError() { print("listener.requestError"); }
            public void adClick(String adNetwork, String source, String data) { print("listener.adClick " + adNetwork + " " + source + " " + data); }
            public void logAdData(String data) { print("listener.logAdData " + data); }
            public void logEvent(String type, String data) { print("listener.logEvent " + type + " " + data); }
            public void adDisplayTimeout() { print("listener.adDisplayTimeout"); }
        };
        // The key is where the params are loaded from; the default is a local HTTP address that
        // -Dads.key can replace. The last three arguments match AdHost.start's defaults: test
        // false, consent obtained true, not subject to GDPR.
        UnityAdControl ads = new UnityAdControl(game, listener, input("ads.key", "http://127.0.0.1:8765/adparams.json"),
                false, true, false);
        until(() -> paramsReady);
        // the game plays until the params' minadtime has passed before its first ad
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ads.getAdparamInt("minadtime", 20)));
        // minadtime falls back to 20 s when the params lack it. The device clock moves ahead in
        // one step, then this waits for the controller to agree.
        until(ads::isTimeForAd);
        print("displayAd() = " + ads.displayAd());
        // dismissals counts both ads. The first wait ends at 1 after the interstitial, and the
        // second at 2 after the rewarded ad.
        until(() -> dismissals == 1);
        until(ads::isRewardedAdAvailable);
        print("displayRewardedAd() = " + ads.displayRewardedAd());
        until(() -> dismissals == 2);
        print("rewarded by " + ads.getLastRewardedAdNetworkName() + " / " + ads.getLastRewardedAdSourceName());
        ads.showBanner(5);
        settle();
        // The banner is found by walking the window's view tree, since the ad API returns no
        // handle to it.
        MoPubView banner = findBanner(game.getWindow().getDecorView());
        // Width and height are the layout parameters in pixels; gravity is read from the
        // RelativeLayout that holds the banner.
        print("banner: " + banner.getLayoutParams().width + "x"
                + banner.getLayoutParams().height + " px, gravity " + ((RelativeLayout) banner.getParent()).getGravity());
        ads.requestNativeAd();
        until(ads::isNativeAdReady);
        print("native ad title: " + ads.getNativeAdAttribute("Title"));
    }

    /**
     * Depth-first and parent before children; returns the first MoPubView in child order, or null
     * when the tree has none.
     */
    private static MoPubView findBanner(View view) {
        if (view instanceof MoPubView) return (MoPubView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MoPubView banner = findBanner(((ViewGroup) view).getChildAt(i));
                if (banner != null) return banner;
            }
        }
        return null;
    }

    /**
     * Instance fields that start false and 0; each test instance gets a fresh pair.
     */
    private boolean paramsReady;
    private int dismissals;
}
