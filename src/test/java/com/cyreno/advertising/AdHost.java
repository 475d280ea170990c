package com.cyreno.advertising;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyreno.deeplink.MWDeepLinker.MWDeepLinker;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The game's side of UnityAdControl in tests: starts the game's activity and UnityAdControl on it,
 * records each UnityAdControlListener call in order ("adParamsReady", "logEvent AdLimit {...}"),
 * serves params over HTTP on the loopback address and writes the app's private params files.
 */
public final class AdHost {
    /** Classes whose static state lives on between tests in one JVM: the ad code and its stand-ins. */
    private static final String[] STATEFUL = {"UnityAdControl", "AdControl2", "AdParams2", "MWAdNetController",
            "MWAdNetAdapter", "MWAdTrackMoPub", "MWChartboostAdapter", "MWInMobiAdapter", "MWMWXAdapter",
            "MWMediaBrixAdapter", "MWMillennialMediaAdapter", "MWMoPubAdapter", "MWUnityAdapter", "MWVungleAdapter",
            "com.chartboost.sdk.Chartboost", "com.google.android.gms.ads.MobileAds", "com.inmobi.sdk.InMobiSdk",
            "com.ironsource.mediationsdk.IronSource", "com.millennialmedia.InterstitialAd", "com.millennialmedia.MMSDK",
            "com.unity3d.ads.UnityAds", "com.unity3d.ads.metadata.MetaData", "com.amazon.device.ads.DTBAdRequest",
            "com.amazon.device.ads.AdRegistration", "com.mopub.mobileads.MoPubRewardedVideos",
            "com.mopub.mobileads.AdViewController", "com.vungle.publisher.VunglePub",
            "com.mediabrix.android.api.MediabrixAPI"};
    private static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private static HttpServer server;

    public final ActivityController<MWDeepLinker> game;
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final UnityAdControl ads;

    private AdHost(String key, boolean test, boolean consentObtained, boolean subjectToGDPR) {
        reset();
        game = Robolectric.buildActivity(MWDeepLinker.class).setup();
        UnityAdControlListener listener = (UnityAdControlListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {UnityAdControlListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                    StringBuilder call = new StringBuilder(method.getName());
                    for (Object arg : args == null ? new Object[0] : args) call.append(' ').append(arg);
                    calls.add(call.toString());
                    return null;
                });
        ads = new UnityAdControl(game.get(), listener, key, test, consentObtained, subjectToGDPR);
    }

    /** The game's start: new UnityAdControl(activity, listener, key, false, true, false). */
    public static AdHost start(String key) {
        return new AdHost(key, false, true, false);
    }

    public static AdHost start(String key, boolean test, boolean consentObtained, boolean subjectToGDPR) {
        return new AdHost(key, test, consentObtained, subjectToGDPR);
    }

    /** Runs the main looper, its clock going on as time passes, until the condition holds; fails after 10 s. */
    public void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out; listener calls: " + calls);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for adParamsReady, which comes once the params are in. */
    public AdHost awaitParams() {
        idleUntil(() -> calls.contains("adParamsReady"));
        return this;
    }

    /** The controller behind ads (UnityAdControl keeps its AdControl2 private). */
    public MWAdNetController controller() {
        try {
            Field adControl = UnityAdControl.class.getDeclaredField("adControl");
            adControl.setAccessible(true);
            return ((AdControl2) adControl.get(ads)).getController();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes an app private file, e.g. AdParams2.FILE_NAME (the cache) or AdParams2.DEFAULT_FILE_NAME. */
    public static void writeFile(String name, String content) throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    /** The URL at which the loopback server answers with body; a null body answers 404. */
    public static synchronized String serve(String path, String body) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                byte[] data = served.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (data != null) out.write(data);
                }
            });
            server.start();
        }
        if (body == null) served.remove("/" + path);
        else served.put("/" + path, body.getBytes("UTF-8"));
        InetSocketAddress at = server.getAddress();
        return "http://" + at.getAddress().getHostAddress() + ":" + at.getPort() + "/" + path;
    }

    /** Clears the static state of the ad classes and stand-ins (start does it first): collections emptied, other fields to defaults. */
    public static void reset() {
        try {
            for (String name : STATEFUL) {
                Class<?> c = Class.forName(name.contains(".") ? name : "com.cyreno.advertising." + name);
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) clear(f, null, c);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        AdControl2.setCyreNoID(null);
    }

    private static void clear(Field f, Object owner, Class<?> c) throws ReflectiveOperationException {
        f.setAccessible(true);
        Object value = f.get(owner);
        if (value instanceof Collection) ((Collection<?>) value).clear();
        else if (value instanceof Map) ((Map<?, ?>) value).clear();
        else if (Modifier.isFinal(f.getModifiers())) {
            if (value != null && value.getClass() == c && owner == null) {
                // a singleton: its own fields are the state
                for (Field g : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(g.getModifiers())) clear(g, value, c);
                }
            }
        } else f.set(owner, !f.getType().isPrimitive() ? null : f.getType() == boolean.class ? (Object) false : (Object) 0);
    }
}
