/*
 * Loads a JSON parameter set on its own background thread and answers typed lookups from it. Each
 * load pass (onResume) tries a download or an asset file, then the downloaded cache file in app
 * storage, then a default file. It flattens the object under "Params" into a map guarded by
 * paramsLock. Lookups try the key with country, group and app-version suffixes before the bare
 * key, so one file can hold per-country, per-group and per-version overrides. Listeners are
 * notified after the first pass or a fresh download, or by a timer if loading is slow. The thread
 * then waits for a notify before loading again.
 */
package com.cyreno.advertising;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own loader thread: the constructor calls start, so loading begins as soon as an
 * instance exists.
 */
public class AdParams2 extends Thread {
    private static final String ASSETS = "assets://";
    public static final String DEFAULT_FILE_NAME = "adparams.json";
    public static final String FILE_NAME = "adParamsDL.json";
    private static final String WEB_ADDR = "https://params.adserver.example/adparams/";
    protected static final boolean debugging = true;
    /**
     * Static, so it applies to downloads from every instance; when non-null it is sent as the
     * X-AdControl request header.
     */
    public static String userAgent = null;
    /**
     * True once the cache file has been opened and read, even if it then failed to parse; false
     * after any error opening or reading it.
     */
    public boolean cacheReady;
    private String country;
    /**
     * Set only by getGroupKey; stays null until one of the G1 to G5 lists contains the country.
     */
    private String groupKey;
    private Handler handler;
    private JSONObject json;
    /**
     * Time in milliseconds of the last onResume that got past the five-second guard; zero before
     * the first.
     */
    private long lastOnResumeTime;
    private List<Object> listeners = new ArrayList();
    /**
     * In seconds; setListenerTimeout multiplies it by 1000 for the handler.
     */
    protected int listenerTimeoutValue;
    private String appName = null;
    /**
     * Lock for paramsSection. The loaders hold it while they clear and refill the map, and the
     * getters hold it while they read, so a lookup never runs between the clear and the refill.
     */
    private Boolean paramsLock = new Boolean(true);
    private String value = null;
    private String key = null;
    private String temp = null;
    /**
     * Set true at the end of every onResume pass that the five-second guard does not skip.
     */
    public boolean ready = false;
    private String appVersion = null;
    /**
     * Records the source of the last load: New, Cache, Web, Local, or Exception after a cache read
     * error other than a missing file.
     */
    public String status = "New";
    public boolean parseError = false;
    /**
     * Flat copy of the Params object. Values keep their JSON types (strings, numbers, booleans,
     * arrays), which is why getString calls toString and getArray casts to JSONArray.
     */
    private HashMap<String, Object> paramsSection = null;
    private int state = 0;
    /**
     * Becomes true after the first full notification or after the timeout. From then on,
     * notifyListeners reaches only the first listener and TimeoutTask does nothing.
     */
    private boolean listenersNotified = false;
    // Notifies every listener except the first one if the params did not arrive in time.
    private Runnable TimeoutTask = new Runnable() {
        @Override
        public void run() {
            int i = 0;
            try {
                // Removes any copy still queued, so a second setListenerTimeout call doesn't run
                // the task again later.
                AdParams2.this.handler.removeCallbacks(AdParams2.this.TimeoutTask);
            } catch (Throwable th) {
            }
            // Does nothing if notifyListeners already ran a full pass.
            if (AdParams2.this.listenersNotified) {
                return;
            }
            AdParams2.this.listenersNotified = true;
            try {
                if (AdParams2.this.listeners == null) {
                    return;
                }
                for (ParamListener listener : (List<ParamListener>) (List) AdParams2.this.listeners) {
                    if (i == 0) {
                        i = 1;
                    } else {
                        listener.paramsChanged();
                    }
                }
            } catch (Throwable th2) {
            }
        }
    };

    /**
     * Returns "0" when the package lookup fails, so version-suffixed keys then end in "-0".
     */
    private String getAppVersion(Context context) {
        try {
            Context cxt = context.getApplicationContext();
            String pkgName = cxt.getPackageName();
            PackageInfo packageInfo = cxt.getPackageManager().getPackageInfo(pkgName, 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Rebuilds the list if setListeners left it null.
     */
    public synchronized void addListener(ParamListener listener) {
        if (this.listeners == null) {
            this.listeners = new ArrayList();
        }
        this.listeners.add(listener);
    }

    public synchronized void removeListener(ParamListener listener) {
        this.listeners.remove(listener);
    }

    public String getCountry() {
        return this.country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * The first call notifies every listener and then sets listenersNotified. Once that flag is
     * true, whether it was set here or by TimeoutTask, a call notifies only the first listener and
     * returns, because the rest were already told. An exception from a listener stops the loop but
     * still sets the flag.
     */
    private synchronized void notifyListeners() {
        int count;
        count = 0;
        try {
            if (this.listeners == null) {
                return;
            }
            for (ParamListener listener : (List<ParamListener>) (List) this.listeners) {
                if (count <= 0 || !this.listenersNotified) {
                    listener.paramsChanged();
                    count++;
                } else {
                    return;
                }
            }
        } catch (Throwable th) {
        }
        this.listenersNotified = true;
    }

    protected List<Object> getListeners() {
        return this.listeners;
    }

    protected void setListeners(List<Object> listeners) {
        this.listeners = listeners;
    }

    /**
     * Relies on the handler made in the constructor. A timeout of 5 posts TimeoutTask to run after
     * 5000 ms on the constructing thread's looper.
     */
    public void setListenerTimeout(int timeout) {
        this.listenerTimeoutValue = timeout;
        this.handler.postDelayed(this.TimeoutTask, this.listenerTimeoutValue * 1000);
    }

    /**
     * Reads from the whole parsed JSON, not the flattened Params map; optJSONObject gives null
     * when the key is missing or not an object.
     */
    public JSONObject getSectionObject(String key) {
        if (this.json == null) {
            return null;
        }
        try {
            return this.json.optJSONObject(key);
        } catch (Throwable th) {
            return null;
        }
    }

    public JSONArray getSectionArray(String key) {
        if (this.json == null) {
            return null;
        }
        try {
            return this.json.optJSONArray(key);
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the constructor must run on a thread
     * that has one. Country and app version are fixed here and used as suffixes in every lookup.
     * start() comes last so run sees every field set.
     */
    public AdParams2(Context con, String appName) {
        this.con = con;
        this.paramsSection = new HashMap<>();
        this.appName = appName;
        this.country = getUserCountry(con);
        if (this.country != null) {
            Log.e("AdParams", "country=" + this.country);
        }
        this.appVersion = getAppVersion(con);
        this.handler = new Handler();
        start();
    }

    // Lookup order: key-country-version, key-country, key-group-version, key-group, key-version, key.
    public String getString(Object key, String defaultValue) {
        synchronized (this.paramsLock) {
            if (this.paramsSection == null) {
                return defaultValue;
            }
            // Country and group suffixes are tried only for String keys; other key types go
            // straight to the version and bare lookups. Example: key "delay", country "US", group
            // "G2", version "1.4" tries delay-US-1.4, delay-US, delay-G2-1.4, delay-G2, delay-1.4,
            // then delay.
            if (this.country != null && key.getClass().equals(String.class)) {
                if (this.appVersion != null) {
                    Object result = this.paramsSection.get(key + "-" + this.country + "-" + this.appVersion);
                    if (result != null) {
                        return result.toString();
                    }
                }
                Object result = this.paramsSection.get(key + "-" + this.country);
                if (result != null) {
                    return result.toString();
                }
            }
            if (this.groupKey != null && key.getClass().equals(String.class)) {
                if (this.appVersion != null) {
                    Object result = this.paramsSection.get(key + "-" + this.groupKey + "-" + this.appVersion);
                    if (result != null) {
                        return result.toString();
                    }
                }
                Object result = this.paramsSection.get(key + "-" + this.groupKey);
                if (result != null) {
                    return result.toString();
                }
            }
            if (this.appVersion != null) {
                Object result = this.paramsSection.get(key + "-" + this.appVersion);
                if (result != null) {
                    return result.toString();
                }
            }
            Object result = this.paramsSection.get(key);
            if (result == null) {
                return defaultValue;
            }
            return result.toString();
        }
    }

    /**
     * Tries the same suffix order as getString for any key type. It returns an empty list rather
     * than null when nothing matches. Each element is copied as a string, and copying stops at the
     * first element that can't be read, keeping the earlier ones.
     */
    public ArrayList<String> getArray(Object key) {
        JSONArray list = null;
        ArrayList<String> returnList = new ArrayList<>();
        synchronized (this.paramsLock) {
            if (this.country != null) {
                if (this.appVersion != null) {
                    list = (JSONArray) this.paramsSection.get(key + "-" + this.country + "-" + this.appVersion);
                }
                if (list == null) {
                    list = (JSONArray) this.paramsSection.get(key + "-" + this.country);
                }
            }
            if (list == null && this.groupKey != null) {
                if (this.appVersion != null) {
                    list = (JSONArray) this.paramsSection.get(key + "-" + this.groupKey + "-" + this.appVersion);
                }
                if (list == null) {
                    list = (JSONArray) this.paramsSection.get(key + "-" + this.groupKey);
                }
            }
            if (list == null) {
                list = (JSONArray) this.paramsSection.get(key + "-" + this.appVersion);
            }
            if (list == null) {
                list = (JSONArray) this.paramsSection.get(key);
            }
        }
        if (list == null) {
            return returnList;
        }
        try {
            for (int x = 0; x < list.length(); x++) {
                returnList.add(list.getString(x));
            }
        } catch (Throwable th) {
        }
        return returnList;
    }

    /**
     * Only the text true or false, in any letter case, counts; anything else, such as 1 or yes,
     * returns defaultValue. A stored JSON boolean works because its toString is true or false.
     */
    public boolean getBool(Object key, boolean defaultValue) {
        Object result;
        synchronized (this.paramsLock) {
            if (this.paramsSection == null) {
                return defaultValue;
            }
            result = null;
            if (this.country != null) {
                if (this.appVersion != null) {
                    result = this.paramsSection.get(key + "-" + this.country + "-" + this.appVersion);
                }
                if (result == null) {
                    result = this.paramsSection.get(key + "-" + this.country);
                }
            }
            if (result == null && this.groupKey != null) {
                if (this.appVersion != null) {
                    result = this.paramsSection.get(key + "-" + this.groupKey + "-" + this.appVersion);
                }
                if (result == null) {
                    result = this.paramsSection.get(key + "-" + this.groupKey);
                }
            }
            if (result == null) {
                if (this.appVersion != null) {
                    result = this.paramsSection.get(key + "-" + this.appVersion);
                }
                if (result == null) {
                    result = this.paramsSection.get(key);
                }
            }
        }
        if (result == null) {
            return defaultValue;
        }
        if (result.toString().equalsIgnoreCase("true")) {
            return true;
        }
        if (result.toString().equalsIgnoreCase("false")) {
            return false;
        }
        return defaultValue;
    }

    /**
     * Parses the found value's text, so 15 and "15" both give 15. A value of 15.5, a number beyond
     * int range, or non-numeric text returns defaultValue.
     */
    public int getInt(Object key, int defaultValue) {
        Object result;
        synchronized (this.paramsLock) {
            if (this.paramsSection == null) {
                return defaultValue;
            }
            result = null;
            if (this.country != null) {
                if (this.appVersion != null) {
                    result = this.paramsSection.get(key + "-" + this.country + "-" + this.appVersion);
                }
                if (result == null) {
                    result = this.paramsSection.get(key + "-" + this.country);
                }
            }
            if (result == null && this.groupKey != null) {
                if (this.appVersion != null) {
                    result = this.paramsSection.get(key + "-" + this.groupKey + "-" + this.appVersion);
                }
                if (result == null) {
                    result = this.paramsSection.get(key + "-" + this.groupKey);
                }
            }
            if (result == null) {
                if (this.appVersion != null) {
                    result = this.paramsSection.get(key + "-" + this.appVersion);
                }
                if (result == null) {
                    result = this.paramsSection.get(key);
                }
            }
        }
        if (result == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(result.toString());
        } catch (Throwable th) {
            return defaultValue;
        }
    }

    /**
     * Runs one load pass; a call less than 5000 ms after the previous pass is ignored.
     */
    public void onResume() {
        boolean notify = false;
        Log.e("AdParams2", "onResume");
        long lastResume = this.lastOnResumeTime;
        if (lastResume != 0 && System.currentTimeMillis() - this.lastOnResumeTime < 5000) {
            Log.e("AdParams2", "onResume called too soon");
            return;
        }
        this.lastOnResumeTime = System.currentTimeMillis();
        // On the first pass the map is empty, so the cache file is read before the network and
        // lookups from other threads have values while the download runs. Listeners are then
        // notified at the end even if every source fails.
        if (this.paramsSection.isEmpty()) {
            if (readFromCachedFile()) {
                this.status = "Cache";
                getGroupKey();
            }
            notify = true;
        }
        // Fallback order: a fresh download (or an asset file), then the cache file, then
        // adparams.json from the app's private files. Apart from the first pass, only a successful
        // read from the first source triggers a notification.
        if (!readFromWeb()) {
            if (!readFromCachedFile()) {
                readFromLocalFile(DEFAULT_FILE_NAME);
            } else {
                this.status = "Cache";
            }
        } else {
            notify = true;
        }
        // Recomputed after every load because the G1 to G5 lists may have changed.
        getGroupKey();
        if (notify) {
            notifyListeners();
        }
        this.ready = true;
    }

    private boolean readFromWeb() {
        try {
            if (getAppName().startsWith(ASSETS)) {
                return readFromAssets(getAppName().substring(ASSETS.length()));
            }
            if (!downloadFromURL((getAppName().startsWith("http://") || getAppName().startsWith("https://")) ? getAppName() : WEB_ADDR + getAppName() + ".json", FILE_NAME)) {
                return false;
            }
            this.status = "Web";
        } catch (Throwable th) {
        }
        return readFromCachedFile();
    }

    /**
     * deleteFile also returns false when no cache file exists, and that case only logs.
     */
    public static void clearCache(Context context) {
        try {
            boolean deleted = context.deleteFile(FILE_NAME);
            if (!deleted) {
                Log.e("AdParams2", "unable to clear cache");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The map is cleared before parsing, and a parse error stops before processParams runs, so a
     * failed parse leaves the map empty.
     */
    private boolean readFromCachedFile() {
        try {
            InputStream in = this.con.openFileInput(FILE_NAME);
            synchronized (this.paramsLock) {
                this.paramsSection.clear();
                parseResult(in);
                // A cached file that fails to parse is deleted so later loads don't reuse it, and
                // the read fails, so the next source in the fallback order is read.
                if (this.parseError) {
                    clearCache(this.con);
                }
            }
            this.cacheReady = true;
            in.close();
            Log.e("AdParams2", "Cached file read successfully");
            return !this.parseError;
        } catch (Throwable error) {
            this.cacheReady = false;
            Log.e("AdParams2", "Exception with cached file");
            // A missing file is the normal case before the first download, so status changes to
            // Exception only for other errors.
            if (!(error instanceof FileNotFoundException)) {
                this.status = "Exception";
            }
            return false;
        }
    }

    /**
     * Sets status Local even when parsing fails; the return value is what reports the failure.
     */
    private boolean readFromAssets(String fileName) {
        try {
            InputStream in = this.con.getAssets().open(fileName);
            synchronized (this.paramsLock) {
                this.paramsSection.clear();
                parseResult(in);
            }
            this.status = "Local";
            in.close();
            Log.e("AdParams2", "Asset file read successfully: " + fileName);
            return !this.parseError;
        } catch (Throwable e) {
            Log.e("AdParams2", "Exception with asset file: " + fileName);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens fileName from app file storage, not from the assets, and sets status Local once it has
     * been opened and parsed, even if parsing reported an error.
     */
    private boolean readFromLocalFile(String fileName) {
        try {
            InputStream in = this.con.openFileInput(fileName);
            synchronized (this.paramsLock) {
                this.paramsSection.clear();
                parseResult(in);
            }
            this.status = "Local";
            in.close();
            Log.e("AdParams2", "Local file read successfully");
        } catch (Throwable th) {
            Log.e("AdParams2", "Exception with local file: " + fileName);
        }
        return false;
    }

    /**
     * Reads the whole body into memory before opening the output file, so a download that fails
     * partway leaves the previous cache file as it was. setUseCaches(false) skips any cached HTTP
     * response. Any error returns false.
     */
    private boolean downloadFromURL(String urlString, String fileName) {
        try {
            URL url = new URL(urlString);
            long startTime = System.currentTimeMillis();
            Log.e("AdParams2", "download url:" + url);
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            if (userAgent != null) {
                connection.setRequestProperty("X-AdControl", userAgent);
            }
            InputStream is = connection.getInputStream();
            BufferedInputStream in = new BufferedInputStream(is);
            // Bytes are appended one at a time as they are read.
            MWByteArrayBuffer buffer = new MWByteArrayBuffer(1024);
            while (true) {
                int current = in.read();
                if (current == -1) {
                    break;
                }
                buffer.append((byte) current);
            }
            // Private mode replaces any existing file.
            FileOutputStream out = this.con.openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(buffer.toByteArray());
            out.close();
            Log.e("AdParams2", "downloaded in " + (System.currentTimeMillis() - startTime) + " milliseconds");
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    private String getAppName() {
        return this.appName;
    }

    /**
     * Starts with a 3072-byte array and grows it by 1024 bytes each time it fills. Example: a
     * 4000-byte stream fills 3072 bytes, grows to 4096, reads the last 928 and then stops at -1.
     * Fewer than 3 bytes or any read error returns null. The bytes become text in the platform
     * default charset.
     */
    public static String getJSONString(InputStream in) {
        try {
            byte[] data = new byte[3072];
            int len = 0;
            int cnt = 0;
            while (len != -1) {
                len = in.read(data, cnt, data.length - cnt);
                if (len != -1) {
                    cnt += len;
                    if (cnt >= data.length) {
                        byte[] newData = new byte[data.length + 1024];
                        System.arraycopy(data, 0, newData, 0, data.length);
                        data = newData;
                    }
                }
            }
            if (cnt < 3) {
                return null;
            }
            return new String(data, 0, cnt);
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Set in the constructor; used for file, asset and system-service access.
     */
    protected Context con;

    /**
     * Clears groupKey first so getArray's lookups for G1 to G5 don't use the old group suffix.
     * Checks G1 through G5 in order and takes the first list that holds the country, ignoring
     * case. Example: G2 = ["fr"] and G4 = ["FR","BE"] with country FR gives G2. With no match it
     * returns null.
     */
    public String getGroupKey() {
        this.groupKey = null;
        for (int i = 1; i < 6; i++) {
            ArrayList<String> countries = getArray("G" + i);
            if (countries != null && countries.size() != 0) {
                Iterator<String> it = countries.iterator();
                while (it.hasNext()) {
                    String x = it.next();
                    if (x.equalsIgnoreCase(this.country)) {
                        this.groupKey = "G" + i;
                        Log.e("AdParams", "groupKey=" + this.groupKey);
                        return this.groupKey;
                    }
                }
            }
        }
        return this.groupKey;
    }

    // SIM country first, then network country (not on CDMA phones), then the default locale.
    private String getUserCountry(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso();
            // Only two-letter codes are accepted; upper-casing with Locale.US turns us into US
            // whatever the device language.
            if (simCountry != null && simCountry.length() == 2) {
                return simCountry.toUpperCase(Locale.US);
            }
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    return networkCountry.toUpperCase(Locale.US);
                }
            }
        } catch (Throwable th) {
        }
        String localeCountry = Locale.getDefault().getCountry();
        if (localeCountry != null) {
            return localeCountry.toUpperCase(Locale.US);
        }
        return null;
    }

    /**
     * Copies each top-level key of the Params object into paramsSection without clearing it, so
     * callers clear first. The key iterator is advanced params.length() times, once per key. Other
     * top-level sections stay reachable only through getSectionObject and getSectionArray.
     */
    private void processParams() {
        try {
            JSONObject params = getSectionObject("Params");
            if (params != null) {
                Iterator i = params.keys();
                if (i != null) {
                    for (int x = 0; x < params.length(); x++) {
                        Object obj = i.next();
                        String name = obj.toString();
                        this.paramsSection.put(name, params.get(name));
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets parseError before each parse; a null stream leaves both the flag and json as they
     * were. json is replaced only when the new text parses.
     */
    private void parseResult(InputStream in) {
        if (in != null) {
            try {
                this.parseError = false;
                String jsonString = getJSONString(in);
                this.json = new JSONObject(jsonString);
                processParams();
            } catch (Throwable th) {
                Log.e("AdParams2", "Parse error occured with JSON Object");
                this.parseError = true;
            }
        }
    }

    /**
     * Runs the first load, then blocks in wait(). Each notify on this object, or an interrupt,
     * triggers another onResume pass, which is still subject to its five-second guard.
     */
    @Override
    public void run() {
        while (true) {
            onResume();
            try {
                synchronized (this) {
                    wait();
                }
            } catch (InterruptedException e) {
                Log.d("AdParams", "InterruptException");
            } catch (Throwable e2) {
                Log.d("AdParams", "Other exception", e2);
            }
        }
    }
}
