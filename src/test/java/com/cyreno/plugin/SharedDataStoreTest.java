/*
 * Runs SharedDataStore inside a Robolectric game activity. Values saved through it are kept
 * encrypted in this app's preferences. A key missing locally is asked of other installed apps by
 * broadcasts aimed at one package at a time, and the value that decrypts is kept here. The store
 * singleton and its pendingKeys set are both static, so each test resets them before building a
 * fresh activity. otherApp fakes an answering app, and askedPackages lists the packages targeted,
 * in send order.
 */
package com.cyreno.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.cyreno.deeplink.MWDeepLinker.MWDeepLinker;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedDataStoreTest {
    private static final String ACTION = "com.cyreno.android.intent.action.REQUEST_SHARED_PREFERENCES";
    private static final String PERMISSION = "com.cyreno.android.permission.SHARED_PREFERENCES";
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedDataStore store;

    @Before
    public void startGame() throws Exception {
        // Without this reset, an earlier test's store, bound to its own activity, would be reused,
        // and a key left pending would hold back new broadcasts.
        Field instance = SharedDataStore.class.getDeclaredField("sharedDataStore");
        instance.setAccessible(true);
        instance.set(null, null);
        pendingKeys().clear();
        Activity game = Robolectric.buildActivity(MWDeepLinker.class).setup().get();
        SharedDataStore.InstantiateSharedDataStore();
        // Fragment commits run later on their own, so they are executed now; otherwise
        // findFragmentByTag could still return null.
        game.getFragmentManager().executePendingTransactions();
        store = (SharedDataStore) game.getFragmentManager().findFragmentByTag("SharedDataStore");
    }

    /**
     * The set is returned live, so tests can seed keys that a load then treats as already being
     * asked, and can check that the set is empty once a load ends.
     */
    private static HashSet pendingKeys() throws Exception {
        Field pending = SharedDataStore.class.getDeclaredField("pendingKeys");
        pending.setAccessible(true);
        return (HashSet) pending.get(null);
    }

    /**
     * Mode 0 is MODE_PRIVATE; the fake apps use this file name through their own package contexts,
     * so each has its own copy.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.cyreno.android.datastore.shared.preferences", 0);
    }

    // the game calls from its own thread while the main looper delivers the broadcasts
    private static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Without idling, a load waiting on a broadcast answer would never see one and this loop
        // would not end; get() is reached only once the task is done, so it returns at once or
        // rethrows the worker's failure wrapped in ExecutionException.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    // another app on the device: its package answers the action with its own preferences; a signed
    // one, made with the game's key, holds the data store's signature permission
    private void otherApp(String packageName, String stored, boolean signed) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // An unsigned app requests no permissions at all, which is what the store is expected to
        // turn away.
        info.requestedPermissions = signed ? new String[] {PERMISSION} : null;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.dataDir = new File(app.getDataDir().getParent(), packageName).getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        // The receiver is declared under the other package with the action's filter, so
        // package-manager queries for the action find a receiver there.
        ComponentName receiver = new ComponentName(packageName, DataStoreBroadcastReceiver.class.getName());
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(ACTION));
        Context context = app.createPackageContext(packageName, 0);
        if (stored != null) {
            prefs(context).edit().putString("player", stored).commit();
        }
        // Every receiver registered in this process gets each broadcast, so the wrapper answers
        // only intents aimed at its own package; it hands the real receiver the package context
        // instead of the sender, so it reads that package's preferences.
        context.registerReceiver(new DataStoreBroadcastReceiver() {
            @Override
            public void onReceive(Context sender, Intent intent) {
                if (packageName.equals(intent.getPackage())) {
                    super.onReceive(context, intent);
                }
            }
        }, new IntentFilter(ACTION), Context.RECEIVER_EXPORTED);
    }

    private List<String> askedPackages() {
        List<String> asked = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            asked.add(intent.getPackage());
        }
        return asked;
    }

    @Test
    public void saveStoresEncryptedAndLoadsLocally() throws Exception {
        offMain(() -> {
            store.SaveToSharedPreferences("player", "p-42");
            store.SaveToSharedPreferences("level", "7");
            return null;
        });
        String stored = prefs(UnityPlayer.currentActivity).getString("player", null);
        assertNotEquals("p-42", stored);
        assertEquals("p-42", SharedDataStore.encryptor.decrypt(stored));
        assertEquals("p-42", offMain(() -> store.LoadSharedPreferences("player")));
        assertEquals("7", offMain(() -> store.LoadSharedPreferences("level")));
        // Both keys were found locally, so no broadcast was sent.
        assertTrue(askedPackages().isEmpty());
    }

    @Test
    public void removeAndClearDropStoredValues() throws Exception {
        store.SaveToSharedPreferences("player", "p-42");
        store.SaveToSharedPreferences("level", "7");

        offMain(() -> {
            store.RemoveFromSharedPreferences("player");
            return null;
        });
        assertFalse(prefs(app).contains("player"));
        // Removal takes only the named key; clearing then empties the whole file.
        assertTrue(prefs(app).contains("level"));

        offMain(() -> {
            store.ClearAllSharedPreferences();
            return null;
        });
        assertTrue(prefs(app).getAll().isEmpty());
    }

    @Test
    public void loadAsksOtherAppsInTurnAndKeepsTheValueFound() throws Exception {
        // Asked in turn, a has nothing stored and b's value fails to decrypt, so the load must go
        // on to c before it gets a value.
        otherApp("com.cyreno.a", null, true);
        // b holds a value that does not decrypt with this key pair
        otherApp("com.cyreno.b", "bm90IGEgY2lwaGVydGV4dA==", true);
        otherApp("com.cyreno.c", RsaCipher.getInstance().encrypt("p-42"), true);

        assertEquals("p-42", offMain(() -> store.LoadSharedPreferences("player")));

        assertEquals(List.of("com.cyreno.a", "com.cyreno.b", "com.cyreno.c"), askedPackages());
        // The value found in c is written into this app's preferences, still encrypted, and its
        // key leaves pendingKeys.
        assertEquals("p-42", SharedDataStore.encryptor.decrypt(prefs(app).getString("player", null)));
        assertTrue(pendingKeys().isEmpty());
    }

    @Test
    public void loadEndsWithNullWhenNoOtherAppHasTheKey() throws Exception {
        otherApp("com.cyreno.a", null, true);

        // A load that waited out a long timeout after its last answer would fail this 2000 ms
        // bound.
        long start = System.currentTimeMillis();
        assertNull(offMain(() -> store.LoadSharedPreferences("player")));

        assertTrue(System.currentTimeMillis() - start < 2000);
        assertEquals(List.of("com.cyreno.a"), askedPackages());
        assertTrue(pendingKeys().isEmpty());
    }

    @Test
    public void anAppWithoutTheSignaturePermissionIsNotAnswered() throws Exception {
        otherApp("com.example.other", RsaCipher.getInstance().encrypt("x-1"), false);

        assertNull(offMain(() -> store.LoadSharedPreferences("player")));
        assertFalse(prefs(app).contains("player"));
    }

    @Test
    public void pendingKeyIsNotAskedAgainButItsAnswerIsAwaited() throws Exception {
        otherApp("com.cyreno.a", RsaCipher.getInstance().encrypt("p-42"), true);
        // This marks the key as if an earlier load had already sent its broadcast.
        pendingKeys().add("player");

        FutureTask<String> load = new FutureTask<>(() -> store.LoadSharedPreferences("player"));
        new Thread(load).start();
        // The pause lets the load start waiting before the answer arrives; the answer comes
        // through onValueFound directly, not through a receiver.
        Thread.sleep(100);
        // the broadcast already under way for this key comes back with its value
        store.onValueFound("player", RsaCipher.getInstance().encrypt("p-42"), "com.cyreno.a");

        // Waiting through offMain keeps the main looper idling while this thread blocks on the
        // load.
        assertEquals("p-42", offMain(load::get));
        // Because the key was pending, the load sent no broadcast of its own.
        assertTrue(askedPackages().isEmpty());
    }

    @Test
    public void receiverAnswersWithThisAppsStoredValueOnly() throws Exception {
        String stored = RsaCipher.getInstance().encrypt("p-42");
        prefs(app).edit().putString("player", stored).commit();
        List<String> answers = new ArrayList<>();
        // answered by the manifest's DataStoreBroadcastReceiver of this app
        for (String key : new String[] {"player", "coins"}) {
            // The key goes out as the initial result data, with initial code -1, and the result
            // receiver reads the answer from the result extras under that key.
            // getResultExtras(true) gives an empty bundle when none was set, so a missing answer
            // reads as null.
            app.sendOrderedBroadcast(new Intent(ACTION), null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    answers.add(getResultExtras(true).getString(key));
                }
            }, null, -1, key, null);
            // Idling delivers the broadcast to the app's receiver and then to the result receiver
            // before the next key goes out, so the answers stay in key order.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The answer is the stored text as it is, still encrypted; coins was never stored, so its
        // answer is null.
        assertEquals(stored, answers.get(0));
        assertNull(answers.get(1));
    }
}
