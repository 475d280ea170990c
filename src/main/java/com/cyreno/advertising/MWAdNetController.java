/*
 * Coordinates several ad sources for one host activity: it loads a parameter document, builds
 * adapters and ordered tiers from it, starts them, and then chooses which source shows an
 * interstitial, rewarded, banner or native ad. Parameters reach paramsChanged either through the
 * listener or through the delayed ParamTask; paramsChanged runs processParams (options, disable
 * rules, sources, tiers, backup) and then activateSources on the UI thread. A display request goes
 * through displayAd and privateDisplayAd, which try the priced tiers, then the backup source, then
 * bundled internal ads. Adapters report back through requestSuccess, requestError, adDismissed and
 * adExpired, which schedule the next requests on the shared handler. Application lifecycle
 * callbacks forward the host activity's start, stop, pause and resume to every source. Consent
 * time, crash flag, recent nets, demographic ask counts and the rapid-ad backup configuration
 * persist in shared preferences and a private file.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PagerSnapHelper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the parameter listener and as application-wide activity and component callbacks, so it
 * learns of parameter arrival, of the lifecycle of every activity in the process and of
 * configuration changes without the host forwarding them.
 */
public class MWAdNetController implements ParamListener, Application.ActivityLifecycleCallbacks, ComponentCallbacks {
    protected MWActivity mwActivity;
    private Activity activity;
    public Activity currentActivity;
    private ArrayList<MWAdNetAdapter> sources;
    private HashMap<String, MWAdNetAdapter> sourcesByName;
    protected ArrayList<MWAdNetTier> tiers;
    protected MWAdNetTier rewardedTier, bannerTier, nativeTier;
    protected MWAdNetBidderTier bidderTier;
    /**
     * Set at the end of activateSources, or by ActivateTask in verify mode; requestBackup rotates
     * through the backup list only once this is true.
     */
    public boolean ready;
    /**
     * Counts every displayed ad, internal ones included; zero means no ad has been shown since
     * construction or reinitialize, which the first-ad paths test.
     */
    public int adsShown;
    /**
     * Counts only ads shown by network sources through tiers, the backup or a test display.
     */
    private int realAds;
    private int internalAdNbr, internalAdCount;
    /**
     * Both hold SystemClock.uptimeMillis values; isTimeForAd measures gaps from them, and the
     * rewarded one is set only by rewarded dismissals and reward callbacks.
     */
    protected long lastAdTime, lastAdTimeReward;
    private long internalDisplayTime;
    private boolean displayAdCalled;
    protected boolean internalAdShowing;
    protected long consentDate;
    private int currentInternalImageID;
    public String currentInternalURL, backupInternalURL, currentInternalKochavaURL;
    private ArrayList<String> newInternalCreatives, newInternalClickURL, newInternalAltClickURL, newInternalKochavaURL;
    private boolean newStyleInternalAd;
    private int displayInternalCalled;
    public String deviceAdvertisingID;
    /**
     * Newest-first history of "action:net time" strings, restored from and saved to the preference
     * keys LastNet0 to LastNet7.
     */
    private ArrayList<String> lastAdNet;
    protected boolean subjectToGDPR, consentObtained, testMode;
    private boolean verifyMode;
    protected boolean supportV4, supportV7, supportV7Recycler;
    private int genderAskCount, ageAskCount;
    private int demoAd;
    protected String mwGender, mwAgeRange;
    private long stopTime, reinitializePeriod;

    /**
     * Usable backup sources in configuration order; backupIdx selects the current one and
     * requestBackup wraps it back to 0 past the end.
     */
    protected ArrayList<MWAdNetAdapter> backups;
    protected MWAdNetAdapter backupSource;
    protected int backupIdx;
    private boolean rapidAdInit, rapidAdInProgress;
    /**
     * Milliseconds DisplayTask waits while the backup is still loading for the first ad; 0 turns
     * rapid display off.
     */
    public int rapidAdDelay;
    private long startTime;

    protected ArrayList<MWAdNetAdapter> sourcesOutOfService;
    public StringBuffer configError, criticalError;
    private AdParams2 adParams;
    private String paramsName;
    private String prevDispAdInfo;
    private boolean alertOnErrors;
    private boolean adNetInit;
    protected boolean gotParams;
    protected boolean alwaysFinishActivitiesOptionEnabled;
    private boolean allowDemoAds;
    private boolean volumeSilenced, musicPaused, localMusic;
    protected boolean sounds;
    private int prevVolume;
    private Object audioListener;
    protected AudioManager audio;
    /**
     * Only the keys matter: a net ID present here came from a matching Disable rule and makes
     * isNetDisabled return true.
     */
    protected HashMap<String, String> disabledNets;
    private boolean adWasDismissed;
    private int allowedDemoAsks;
    protected boolean adWasDisplayed;
    private boolean internalClick;
    private boolean onStartSeen;
    private boolean needSave;
    protected boolean noSupportAlert;
    private boolean adBlockCalled, adBlock;
    /**
     * adStopStart is set by setNoStartStop before an internal ad activity opens, so the pause,
     * stop, start and resume that it causes in the host are swallowed instead of reaching the
     * sources; newDay is true when the stored day of year differed at load time.
     */
    private boolean adStopStart, newDay;
    private boolean retriedTiers;
    protected boolean limitAdTracking;
    protected String carrierName;
    String appName, appURL;
    protected boolean analytics;
    protected String placement;
    private boolean activityActive;
    protected Random rand;
    protected String version;

    protected boolean MoPubMOAT, MoPubAVID;

    protected boolean unity;
    private int minAdTime, minAdTimeReward;
    private boolean internalAds;
    /**
     * The options give unityDisplayTimeout and deadmanTime in seconds and they are stored here in
     * milliseconds; adDelayTime is passed to postDelayed exactly as configured.
     */
    protected int unityDisplayTimeout, adDelayTime, deadmanTime;
    public static boolean AndroidGo;

    private Class Flurry;
    private Method FlurryLog, FlurryLogParam;

    private static final String RapidAdInfoFile = "MWRapidAdInfo";
    /**
     * Most recently constructed controller; the static internal-ad callbacks forward to it.
     */
    private static MWAdNetController _instance;

    /**
     * Package names checked by isAdBLocking after the hosts file yields no match; any one of them
     * installed counts as ad blocking.
     */
    private static final String[] ADBLOCKEAPPS = { "de.ub0r.android.adBlock",
            "org.adblockplus.android",
            "com.bigtincan.android.adfree",
            "org.adaway",
            "org.czzsunset.adblock",
            "com.pasvante.adblocker",
            "com.perlapps.MyInternetSecurity",
            "net.xdevelop.adblocker_t", "net.xdevelop.adblocker",
            "com.jrummy.apps.ad.blocker",
            "com.atejapps.advanishlite",
            "com.atejapps.advanish",
            "com.atejapps.norootadremover",
            "com.atejapps.litenorootadremover",
            "pl.adblocker.free",
            "de.resolution.blockit",
            "com.adblock.android",
            "org.blokada" };

    protected static boolean tablet;
    protected static String CyrenoID = "";

    /**
     * Order matters: testMode and logging follow from the listener before anything logs, the crash
     * flag is read before rapid ads may start, and adParams gets this listener before ParamTask is
     * posted. Either path may then call paramsChanged, whose gotParams guard lets only the first
     * call through.
     */
    public MWAdNetController(MWActivity mwActivity, String paramsName, AdTestListener2 listener, boolean consentObtained, boolean subjectToGDPR) {
        _instance = this;
        startTime = System.currentTimeMillis();
        alertOnErrors = false;

        this.testListener = listener;
        this.consentObtained = consentObtained;
        this.subjectToGDPR = subjectToGDPR;

        supportV4 = true;
        supportV7 = true;
        supportV7Recycler = true;

        if (testListener != null)
            testMode = true;
        if (testMode)
            logging = true;
        verifyMode = false;
        allowDemoAds = false;

        this.paramsName = paramsName;

        this.mwActivity = mwActivity;
        activity = this.mwActivity.getActivity();
        activityActive = true;
        currentActivity = activity;
        // An invalid activity is only recorded as a critical error; construction carries on.
        if (activity == null || !(activity instanceof Activity))
            logCriticalError("getActivity returned an invalid Activity object", null);

        // With consent already given, the first consent time is read, or stored if there is none.
        if (consentObtained)
            initConsentDate();
        // Runs the lookup on a background thread; limitAdTracking stays false until it finishes.
        checkLimitAdTracking();
        // Default gap between ads until processOptions replaces it with the configured value,
        // which is then at least 6000 ms.
        minAdTime = 15000;
        internalAds = true;
        tablet = isTablet();
        handler = new Handler();
        MWAdNetAdapter.amazonConfigured = false;
        alwaysFinishActivitiesOptionEnabled = isAlwaysFinishActivitiesOptionEnabled();

        // When the stored flag is already 1, the previous run set it and never reached
        // paramsChanged, so rapid ads are not started from the saved backup this time.
        if (getCrashFlag() == 0) {
            // no crash detected; the flag is cleared again once params arrive
            setCrashFlag(1);
            initRapidAds();
        }

        AdParams2.userAgent = "2.6.2";

        adParams = new AdParams2(activity, paramsName);
        adParams.addListener(this);
        // Usable stored parameters are processed after 100 ms; otherwise processing waits 5 s for
        // a download, after which whatever AdParams2 holds is used.
        if (adParams.ready)
            handler.postDelayed(ParamTask, 100);
        else
            handler.postDelayed(ParamTask, 5000);

        requestDeviceAdvertisingID();
        getCarrierName(activity);

        lastAdNet = new ArrayList<String>();
        // lastAdNet must exist before loadLastAdNets appends to it.
        loadLastAdNets();

        loadDemoData();
        setupFlurry();

        setupLifecycleCallbacks();
        initNewStyleInternalAds();
    }

    // constructor for verifying ad information
    public MWAdNetController(MWActivity mwActivity, String paramsName, Boolean tablet, AdParams2 adParams) {
        // Verification variant: always in test and verify mode, takes the tablet flag from the
        // caller and may reuse an existing AdParams2. It registers no lifecycle callbacks and
        // reads neither the crash flag nor the rapid-ad file. Its ActivateTask only marks the
        // controller ready and starts no source.
        _instance = this;
        startTime = System.currentTimeMillis();
        alertOnErrors = false;

        testMode = true;
        verifyMode = true;
        supportV4 = true;
        supportV7 = true;
        supportV7Recycler = true;

        MWAdNetController.tablet = tablet;

        this.mwActivity = mwActivity;
        activity = this.mwActivity.getActivity();
        activityActive = true;

        handler = new Handler();
        MWAdNetAdapter.amazonConfigured = false;

        if (adParams == null)
            this.adParams = new AdParams2(activity, paramsName);
        else
            this.adParams = adParams;
        this.adParams.addListener(this);
        if (this.adParams.ready)
            handler.postDelayed(ParamTask, 100);
        else
            handler.postDelayed(ParamTask, 5000);
    }

    /**
     * Clears consent in memory and in the MWAds preferences, then asks every source to revoke
     * consent. Each source whose call did not throw is taken out of service; sources that throw
     * stay in their tiers. The sources are collected in a list first and taken out after the loop.
     */
    protected void revokeConsent() {
        log("revokeConsent");

        try {
            SharedPreferences sprefs = activity.getSharedPreferences("MWAds",
                    Context.MODE_PRIVATE);
            if (sprefs == null)
                return;

            allowDemoAds = false;
            consentObtained = false;
            consentDate = 0;
            SharedPreferences.Editor editor = sprefs.edit();
            editor.putLong("MWAC2ConsentTime", consentDate);
            editor.commit();

            MWAdNetAdapter source;
            if (sources != null) {
                ArrayList<MWAdNetAdapter> outOfService = new ArrayList<MWAdNetAdapter>();
                for (int i = 0; i < sources.size(); i++) {
                    try {
                        source = sources.get(i);
                        source.revokeConsent();
                        outOfService.add(source);
                    } catch (Throwable ignore) {
                    }
                }

                for (MWAdNetAdapter sourceOOS : outOfService)
                    takeSourceOutOfService(sourceOOS);
            }
        } catch (Throwable t) {
            logCriticalError("exception with revokeConsent", t);
        }
    }

    /**
     * Keeps the first consent time: a stored non-zero value stays, and only a missing one (0) is
     * replaced with the current time and committed.
     */
    private void initConsentDate() {
        try {
            SharedPreferences sprefs = activity.getSharedPreferences("MWAds",
                    Context.MODE_PRIVATE);
            if (sprefs == null)
                return;

            consentDate = sprefs.getLong("MWAC2ConsentTime", 0);
            if (consentDate == 0) {
                consentDate = System.currentTimeMillis();
                SharedPreferences.Editor editor = sprefs.edit();
                editor.putLong("MWAC2ConsentTime", consentDate);
                editor.commit();
            }
        } catch (Throwable e) {
            logCriticalError("exception with consentDate", e);
        }
    }

    /**
     * Uses the SIM operator name and falls back to the network operator when that is null or
     * empty; on failure carrierName keeps its previous value and may stay null.
     */
    private void getCarrierName(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = telephonyManager.getSimOperatorName();
            if (carrierName == null || carrierName.length() == 0)
                carrierName = telephonyManager.getNetworkOperatorName();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Calling into the v4 library forces its classes to load, so a missing library throws here.
     * That turns supportV4 off and shows an alert unless nosupportalert is set or
     * AdControl2.BuildType is 1.
     */
    private void testForSupportV4() {
        try {
            LocalBroadcastManager.getInstance(activity);
            supportV4 = true;
        } catch (Throwable t) {
            logCriticalError(
                    "*** android support v4 is missing",
                    t);
            supportV4 = false;
            if (!noSupportAlert && AdControl2.BuildType != 1)
                errorAlert("The Android support V4 library is missing");
        }
    }

    /**
     * Constructing a PagerSnapHelper fails when the recyclerview library is absent or too old to
     * contain that class; the instance itself is discarded.
     */
    private void testForSupportV7Recycler() {
        try {
            PagerSnapHelper sh = new PagerSnapHelper();

            supportV7Recycler = true;
        } catch (Throwable t) {
            logCriticalError(
                    "*** android support recyclerview is missing or too low of a version",
                    t);
            supportV7Recycler = false;
            if (!noSupportAlert && AdControl2.BuildType != 1)
                errorAlert("The Android support recyclerview library is missing or not version 25.1.0 or later");
        }
    }

    /**
     * Reads the Play services version from the app's manifest meta-data and logs a warning below
     * the threshold. A missing key reads as 0 and logs the warning; a missing meta-data bundle
     * throws and only prints the trace.
     */
    private void playServicesVersionTest() {
        try {
            ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            int version = bundle.getInt("com.google.android.gms.version");
            if (version < 11400000)
                logError("Google Play Services should be upgraded to 11.4.0 or later");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Two separate probes: creating an AdvertisingIdClient.Info needs the identifier classes, and
     * the availability call needs the base library; each missing part gives its own alert.
     */
    private void testForPlayServices() {
        try {
            AdvertisingIdClient.Info info = new AdvertisingIdClient.Info("", false);
            playServicesVersionTest();
        } catch (Throwable t) {
            if (!noSupportAlert && AdControl2.BuildType != 1)
                errorAlert("Play services is not included in this app");
        }

        try {
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        } catch (Throwable t) {
            if (!noSupportAlert && AdControl2.BuildType != 1)
                errorAlert("com.google.android.gms:play-services-base is not included in this app");
        }
    }

    /**
     * Demographic asks are allowed unless GDPR applies and consent is missing; displayInternalDemo
     * checks this flag first.
     */
    protected void allowDemographicAds() {
        if (subjectToGDPR && !consentObtained) {
            allowDemoAds = false;
            return;
        }
        allowDemoAds = true;
    }

    /**
     * Reads the bundled mwinternalads.json asset. Each entry of its ads array must have creative,
     * clickurl and altclickurl. Only the fourth key is optional, and an empty string takes its
     * place, so the four lists stay the same length and share one index. Any other failure,
     * including a missing asset, leaves the layout-based internal ads in use.
     */
    private void initNewStyleInternalAds() {
        newStyleInternalAd = false;

        try {
            InputStream input = activity.getAssets().open(
                    "mwinternalads.json");
            if (input == null)
                return;
            String jsonString = AdParams2.getJSONString(input);

            JSONObject obj = new JSONObject(jsonString);
            input.close();
            JSONArray jsonArray = obj.getJSONArray("ads");
            if (jsonArray == null) {
                log("cannot find ads element in mwinternalads.json");
                return;
            }

            newInternalCreatives = new ArrayList<String>();
            newInternalClickURL = new ArrayList<String>();
            newInternalAltClickURL = new ArrayList<String>();
            newInternalKochavaURL = new ArrayList<String>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject arrayObj = jsonArray.getJSONObject(i);
                newInternalCreatives.add(arrayObj.getString("creative"));
                newInternalClickURL.add(arrayObj.getString("clickurl"));
                newInternalAltClickURL.add(arrayObj.getString("altclickurl"));
                try {
                    newInternalKochavaURL.add(arrayObj.getString("kochavaurl"));
                } catch (JSONException je) {
                    newInternalKochavaURL.add("");
                }
            }
            newStyleInternalAd = true;
        } catch (Throwable t) {
            newStyleInternalAd = false;
        }
    }

    private void checkLimitAdTracking() {
        try {
            new Thread(TrackingEnabledTask).start();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Starts the backup adapter that saveRapidAdInfo stored on the previous run, before parameters
     * arrive, so a first ad can be shown early. It becomes the whole sources list and the
     * backupSource; processSources later keeps it, because it only creates those collections when
     * they are null. A missing file is the normal first-run case and is ignored. Other failures
     * clear backupSource and rapidAdDelay.
     */
    private void initRapidAds() {
        try {
            if (testMode) {
                // do not auto run rapid ads during testing
                return;
            }

            InputStream input = activity.openFileInput(RapidAdInfoFile);
            String jsonString = AdParams2.getJSONString(input);
            input.close();

            JSONObject obj = new JSONObject(jsonString);
            log("initRapidAds: " + obj.toString());
            // The saved JSON names the adapter class within this package and also serves as its
            // init parameters.
            MWAdNetAdapter source = (MWAdNetAdapter) Class.forName("com.cyreno.advertising." + obj.getString("class")).newInstance();
            source.init(this, activity, obj, false);

            if (!source.unusable) {
                try {
                    SharedPreferences sprefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
                    rapidAdDelay = sprefs.getInt("rapidaddelay", 0);
                } catch (Throwable ignore) {
                }
                log("rapidAdDelay=" + rapidAdDelay);

                backupSource = source;
                backupSource.backup = true;
                sources = new ArrayList<MWAdNetAdapter>();
                sourcesByName = new HashMap<String, MWAdNetAdapter>();
                sourcesByName.put(source.sourceName, source);

                if (source.startNet()) {
                    sources.add(source);
                    source.enabled = true;
                    // deadmanTime is set here in milliseconds because processOptions, which
                    // normally sets it, has not run yet.
                    deadmanTime = 65000 - 3000;

                    rapidAdInit = true;
                    requestBackup();
                }
            }
        } catch (FileNotFoundException fnf) {
        } catch (Throwable t) {
            t.printStackTrace();
            backupSource = null;
            rapidAdDelay = 0;
        }
    }

    public void setAlertOnErrors(boolean state) {
        alertOnErrors = state;
    }

    /**
     * Runs on a worker thread because the identifier lookup blocks; deviceAdvertisingID stays null
     * until it finishes or if it fails, and events built before then carry no idfa fields.
     */
    private void requestDeviceAdvertisingID() {
        Thread adIDThread = new Thread(new Runnable() {
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient
                            .getAdvertisingIdInfo(activity);
                    MWAdNetController.this.deviceAdvertisingID = info.getId();
                    log("deviceAdvertisingID=" + deviceAdvertisingID);
                } catch (Throwable t) {
                }
            }
        });

        adIDThread.start();
    }

    /**
     * Worker-thread body for checkLimitAdTracking; if the lookup fails, limitAdTracking keeps its
     * previous value.
     */
    private Runnable TrackingEnabledTask = new Runnable() {
        public void run() {
            AdvertisingIdClient.Info info = null;
            try {
                info = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                limitAdTracking = info.isLimitAdTrackingEnabled();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    /**
     * Registering on the Application delivers callbacks for every activity; onActivityDestroyed
     * removes both registrations when the host activity goes away.
     */
    private void setupLifecycleCallbacks() {
        try {
            Application app = activity.getApplication();
            app.registerActivityLifecycleCallbacks(this);
            app.registerComponentCallbacks(this);
        } catch (Throwable t) {
            logCriticalError("setupLifecycleCallbacks", t);
        }
    }

    /**
     * currentActivity follows whichever activity started last, while the start handling runs only
     * for the host activity.
     */
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
        if (activity == this.activity) {
            activityActive = true;
            onStart();
        }
    }

    /**
     * Unregisters before adcDestroy, so no later callback reaches this controller once its host is
     * gone; adcDestroy then saves the recent nets if they changed.
     */
    public void onActivityDestroyed(Activity activity) {
        if (activity == this.activity) {
            try {
                Application app = this.activity.getApplication();
                app.unregisterActivityLifecycleCallbacks(this);
                app.unregisterComponentCallbacks(this);
            } catch (Throwable ignore) {
            }

            adcDestroy(this.activity);
        }
    }

    public void onActivityStopped(Activity activity) {
        if (activity == this.activity) {
            activityActive = false;
            onStop();
        }
    }

    public void onActivityPaused(Activity activity) {
        if (activity == this.activity) {
            activityActive = false;
            adcPause();
        }
    }

    public void onActivityResumed(Activity activity) {
        if (activity == this.activity) {
            activityActive = true;
            adcResume();
        }
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onLowMemory() {
    }

    /**
     * Only used to turn the internal ad layout between horizontal and vertical while it is
     * visible.
     */
    public void onConfigurationChanged(final Configuration config) {
        switchOrientation(config.orientation);
    }

    Handler getHandler() {
        return handler;
    }

    public static boolean logging;
    protected Handler handler;

    /**
     * Removes any other pending copy of itself before processing; paramsChanged ignores every call
     * after the first, so a late run after the listener has fired does nothing.
     */
    private Runnable ParamTask = new Runnable() {
        public void run() {
            try {
                handler.removeCallbacks(ParamTask);
            } catch (Throwable ignore) {
            }
            paramsChanged();
        }
    };

    /**
     * Posted to the UI thread by paramsChanged, so sources are started on the main thread.
     */
    private Runnable ActivateTask = new Runnable() {
        public void run() {
            if (verifyMode)
                ready = true;
            else
                activateSources();
        }
    };

    /**
     * This task and the tier tasks below first drop any pending copy of themselves, so repeated
     * scheduling collapses into a single run.
     */
    private Runnable RequestBackupTask = new Runnable() {
        public void run() {
            try {
                handler.removeCallbacks(RequestBackupTask);
            } catch (Throwable ignore) {
            }
            requestBackup();
        }
    };

    private Runnable StartTierTask = new Runnable() {
        public void run() {
            try {
                handler.removeCallbacks(StartTierTask);
            } catch (Throwable ignore) {
            }
            startTierProcessing();
        }
    };

    private Runnable StartRewardTierTask = new Runnable() {
        public void run() {
            try {
                handler.removeCallbacks(StartRewardTierTask);
            } catch (Throwable ignore) {
            }
            if (rewardedTier != null)
                rewardedTier.startRequests();
        }
    };

    private Runnable StartBidderTierTask = new Runnable() {
        public void run() {
            try {
                handler.removeCallbacks(StartBidderTierTask);
            } catch (Throwable ignore) {
            }
            if (bidderTier != null)
                bidderTier.startRequests();
        }
    };

    /**
     * Delayed display used for adDelayTime, rapid ads and cached parameters; unlike the immediate
     * path in displayAd, it lets privateDisplayAd fall back to internal ads.
     */
    private Runnable DisplayTask = new Runnable() {
        public void run() {
            try {
                handler.removeCallbacks(DisplayTask);
            } catch (Throwable ignore) {
            }
            // On failure displayFailed is true. Only the dismissal callback, the volume restore
            // and the crash-string reset run. No analytics event is sent and no new request cycle
            // is scheduled.
            if (privateDisplayAd(true)) {
                adWasDisplayed = true;
                mwActivity.adWasDisplayed();
            } else {
                adWasDisplayed = false;
                adDismissed(null, true);
            }
        }
    };

    private void showAlert(String message) {
        try {
            (new AlertDialog.Builder(activity)).setMessage(message).setTitle(
                    "AdControl").setCancelable(true).setNeutralButton(
                    android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                        }
                    }).create().show();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Dialogs must be built on the main thread, so calls from other threads are posted with
     * runOnUiThread; any failure is ignored.
     */
    protected void errorAlert(final String message) {
        try {
            if (Looper.getMainLooper().getThread() == Thread.currentThread())
                showAlert(message);
            else
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        showAlert(message);
                    }
                });
        } catch (Throwable ignore) {
        }
    }

    /**
     * Configuration errors accumulate one per line in configError and always go to the error log,
     * whatever logging is set to.
     */
    protected void logConfigError(String message) {
        if (configError == null)
            configError = new StringBuffer(message);
        else
            configError.append("\n" + message);

        Log.e("CONFIGURATION ERROR", message);
    }

    protected void logError(String message) {
        Log.e("MWAdNetController", message);
        if (alertOnErrors)
            errorAlert(message);
    }

    /**
     * Logged three times, accumulated in criticalError, and shown as an alert only in test mode or
     * after setAlertOnErrors(true); the stack trace is printed in both branches.
     */
    protected void logCriticalError(String message, Throwable e) {
        for (int i = 0; i < 3; i++)
            Log.e("MWAdNetController", "*CRITICAL ERROR:" + message);
        if (criticalError == null)
            criticalError = new StringBuffer(message);
        else
            criticalError.append("\n" + message);

        if (testMode || alertOnErrors) {
            if (e != null)
                e.printStackTrace();
            errorAlert(message);
        } else {
            if (e != null)
                e.printStackTrace();
        }
    }

    /**
     * Writes at error level and only while the static logging flag is set, which the main
     * constructor turns on in test mode.
     */
    protected void log(String message) {
        if (logging)
            Log.e("MWAdNetController", message);
    }

    /**
     * True only when a matching Disable rule listed this net ID; the stored values are ignored.
     */
    protected boolean isNetDisabled(String netID) {
        if (disabledNets == null)
            return false;
        String disable = disabledNets.get(netID);
        if (disable == null)
            return false;
        else
            return true;
    }

    /**
     * On API 17 and later returns the longer side of the real screen in pixels, so the result does
     * not change on rotation. Earlier versions call getRawHeight through reflection. Any failure
     * returns 0.
     */
    public int getRawScreenHeight() {
        try {
            Display display = activity.getWindowManager()
                    .getDefaultDisplay();
            int rawH = 0;
            if (Build.VERSION.SDK_INT >= 17) {
                Point realSize = new Point();
                display.getRealSize(realSize);
                if (realSize.x > realSize.y)
                    rawH = realSize.x;
                else
                    rawH = realSize.y;
            } else
                rawH = (Integer) Display.class.getMethod("getRawHeight")
                        .invoke(display);

            return rawH;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return 0;
    }

    /**
     * Counterpart that returns the shorter side on API 17 and later, so width and height from
     * these two never swap on rotation; 0 on failure.
     */
    public int getRawScreenWidth() {
        try {
            Display display = activity.getWindowManager()
                    .getDefaultDisplay();

            int rawW = 0;
            if (Build.VERSION.SDK_INT >= 17) {
                Point realSize = new Point();
                display.getRealSize(realSize);
                if (realSize.x < realSize.y)
                    rawW = realSize.x;
                else
                    rawW = realSize.y;
            } else
                rawW = (Integer) Display.class.getMethod("getRawWidth")
                        .invoke(display);

            return rawW;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return 0;
    }

    /**
     * Uses the metrics height only when the raw height comes back as 0; returns 0 if the display
     * cannot be read.
     */
    public int calculateHeight() {
        int botEdge = 0;
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            botEdge = metrics.heightPixels;
            if (Build.VERSION.SDK_INT >= 11) {
                int bottom = getRawScreenHeight();
                if (bottom > 0)
                    botEdge = bottom;
            }
            return botEdge;
        } catch (Throwable t) {
            return 0;
        }
    }

    public int calculateWidth() {
        int rightEdge = 0;
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            rightEdge = metrics.widthPixels;
            if (Build.VERSION.SDK_INT >= 11) {
                int right = getRawScreenWidth();
                if (right > 0)
                    rightEdge = right;
            }
            return rightEdge;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Diagonal in inches from pixels and densityDpi: for 1200x1920 at 240 dpi, sqrt(1200²+1920²)
     * is about 2264 px, and dividing by 240 gives about 9.4. Returns -1 on failure.
     */
    public double calculateScreenDiagonal() {
        int density, w, h;
        double diag;

        try {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            density = metrics.densityDpi;

            w = calculateWidth();
            h = calculateHeight();
            diag = Math.sqrt(w * w + h * h);
            diag /= density;
            return diag;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Tablet means a diagonal of at least 7 inches, a shorter side of at least 768 px and a longer
     * side of at least 1024 px. The 1200x1920 screen of 9.4 inches qualifies, while a 720x1280
     * screen of 7.9 inches fails on its 720 px side. A failed diagonal (-1) gives false.
     */
    public boolean isTablet() {
        if (calculateScreenDiagonal() < 7)
            return false;
        int width = calculateWidth();
        int height = calculateHeight();
        int swapWH;
        if (width > height) {
            swapWH = height;
            height = width;
            width = swapWH;
        }
        if (width < 768)
            return false;
        return height >= 1024;
    }

    /**
     * A source starts only if it is usable and has a role: an active tier, at least one tier,
     * being the current backup, or being in the backup list. In test mode every usable source
     * starts. Null gives false.
     */
    private boolean shouldStartSource(MWAdNetAdapter source) {
        if (source == null)
            return false;

        if (source.unusable)
            return false;

        if (source.activeTier != null)
            return true;

        if (source.tiers != null && source.tiers.size() > 0)
            // belongs to a normal tier
            return true;

        if (source == backupSource)
            return true;

        if (backups != null && backups.contains(source))
            return true;

        if (testMode)
            return true;

        return false;
    }

    /**
     * Runs once per parameter load on the UI thread. Each source that fails or throws in startNet
     * is taken out of service after the loop. Outside test mode, requests then start in this
     * order: bidder tier, normal tiers, backup. The rewarded tier follows after 5 s when a normal
     * tier started, or after 100 ms otherwise. ready is set even when nothing started.
     */
    public void activateSources() {
        log("activateSources");

        // With no source list there is nothing to start, but ready is still set.
        if (sources == null) {
            ready = true;
            return;
        }

        boolean started;
        ArrayList<MWAdNetAdapter> outOfService = null;
        MWAdNetAdapter source;

        testForPlayServices();

        for (int i = 0; i < sources.size(); i++) {
            source = null;
            try {
                source = sources.get(i);
            } catch (Throwable ignore) {
            }
            if (shouldStartSource(source)) {
                started = false;
                try {
                    // The continue inside the try also skips the started bookkeeping, so sources
                    // already running, such as the rapid-ad backup, are neither restarted nor
                    // taken out.
                    if (source.enabled)
                        continue;
                    started = source.startNet();
                } catch (Throwable t) {
                    t.printStackTrace();
                    logCriticalError("startNet exception", t);
                }

                if (started)
                    source.enabled = true;
                else {
                    if (outOfService == null)
                        outOfService = new ArrayList<MWAdNetAdapter>();
                    if (source != null)
                        outOfService.add(source);
                }
            }
        }

        // remove error sources from Tiers
        if (outOfService != null)
            for (MWAdNetAdapter soos : outOfService)
                takeSourceOutOfService(soos);

        if (!testMode) {
            if (bidderTier != null)
                bidderTier.startRequests();

            boolean normalTiersStarted = startTierProcessing();

            requestBackup();

            if (rewardedTier != null) {
                if (normalTiersStarted)
                    handler.postDelayed(StartRewardTierTask, 5000);
                else
                    handler.postDelayed(StartRewardTierTask, 100);
            }
        }
        ready = true;

        // The AdLimit event is sent only when tracking is limited, and only if the background
        // lookup has finished by this point.
        if (analytics) {
            try {
                if (limitAdTracking) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    if (adParams.getCountry() != null)
                        map.put("Country", adParams.getCountry());
                    else
                        map.put("Country", "99");
                    map.put("OS", Build.VERSION.RELEASE);
                    map.put("Device", Build.MODEL);
                    logEvent("AdLimit", map);
                }
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Keeps one backup ad loaded. A current backup that is enabled and already holds an ad or is
     * loading is left alone. Otherwise, once ready, the source at backupIdx (wrapped to 0 past the
     * end) becomes the backup and is asked to load. Before ready, only a backup set by
     * initRapidAds can be requested.
     */
    private void requestBackup() {
        if (testMode)
            return; // not run during testing

        log("requestBackup");

        if (backupSource != null && backupSource.enabled
                && (backupSource.isAdReady() || backupSource.requestInProgress))
            return;

        if (ready && backups != null && backups.size() > 0) {
            if (backupIdx >= backups.size())
                backupIdx = 0;
            backupSource = backups.get(backupIdx);
        }

        if (backupSource != null && backupSource.enabled) {
            if (backupSource.isAdReady() || backupSource.requestInProgress)
                return;

            backupSource.preRequest(null);
        }
    }

    /**
     * Starts the first normal tier, in priority order, whose startRequests accepts. When none
     * does, one retry is scheduled after 5 s. retriedTiers is cleared only by reinitialize, so
     * later failures get no retry.
     */
    private boolean startTierProcessing() {
        log("startTierProcessing");

        if (tiers != null && tiers.size() > 0) {
            for (MWAdNetTier tier : tiers) {
                if (tier.startRequests())
                    return true;
            }
        }

        log("startTierProcessing: unable to startRequests on any Tier");

        if (!retriedTiers) {
            // retry once later
            retriedTiers = true;
            handler.postDelayed(StartTierTask, 5000);
        }

        return false;
    }

    /**
     * Moves to the next normal tier in a ring after one finishes. With three tiers and index 1
     * finished, tiers 2, 0 and 1 are tried in that order, stopping at the first that starts, so
     * each tier gets at most one try per call.
     */
    protected void tierFinished(MWAdNetTier finishedTier) {
        log("tierFinished: " + finishedTier.name);

        if (tiers == null || tiers.size() == 0)
            return;

        // Special tiers run on their own schedules and never hand over to the normal ring.
        if (finishedTier == bidderTier || finishedTier == rewardedTier
                || finishedTier == bannerTier || finishedTier == nativeTier)
            return;

        MWAdNetTier activeTier = finishedTier;
        for (int i = 0; i < tiers.size(); i++) {
            if (activeTier.index + 1 >= tiers.size()) {
                log("reset to 1st Tier");
                activeTier = tiers.get(0);
            } else {
                activeTier = tiers.get(activeTier.index + 1);
            }

            if (activeTier.startRequests())
                return;
        }

        log("tierFinished: unable to startRequests on any Tier");
    }

    /**
     * Disables the source and records it, then calls removeAdapter on the first tier in its list,
     * once for each tier it had at the start. It also drops the source from the backup list and
     * from backupSource. It stays in sources and sourcesByName.
     */
    protected void takeSourceOutOfService(MWAdNetAdapter source) {
        try {
            log("takeSourceOutOfService: " + source.sourceName);
            source.enabled = false;

            if (sourcesOutOfService == null)
                sourcesOutOfService = new ArrayList<MWAdNetAdapter>();
            sourcesOutOfService.add(source);

            int count;
            if (source.tiers != null) {
                count = source.tiers.size();
                for (int i = 0; i < count; i++)
                    if (source.tiers.size() > 0)
                        source.tiers.get(0).removeAdapter(source);
            }

            if (backups != null)
                backups.remove(source);
            if (backupSource == source)
                backupSource = null;
        } catch (Throwable t) {
            logCriticalError("Exception in takeSourceOutOfService", t);
        }
    }

    /**
     * Matches by netName across the sources list; false when no list exists yet.
     */
    protected boolean isSourceConfiguredForNetwork(String netName) {
        if (sources == null)
            return false;

        for (int i = 0; i < sources.size(); i++) {
            if (sources.get(i).netName.equals(netName))
                return true;
        }
        return false;
    }

    /**
     * Runs at most once per load, because gotParams blocks later calls until reinitialize clears
     * it. The crash flag is reset first, then the day marker is updated and parameters are parsed
     * on the calling thread. Sources are then started on the UI thread, and adNetInit tells
     * displayAd that initialization has happened.
     */
    public void paramsChanged() {
        if (gotParams)
            return;
        setCrashFlag(0);

        gotParams = true;

        initNewDay();
        processParams();
        activity.runOnUiThread(ActivateTask);
        adNetInit = true;
    }

    /**
     * Like the getters after it, looks the source up in sourcesByName and returns a fixed
     * placeholder when the name is absent.
     */
    public String getAdResponseInfoFromSource(String sourceName) {
        MWAdNetAdapter source = sourcesByName.get(sourceName);
        if (source != null)
            return source.getAdResponseInfo();
        return null;
    }

    public long getResponseTimeFromSource(String sourceName) {
        MWAdNetAdapter source = sourcesByName.get(sourceName);
        if (source != null)
            return source.responseTime;
        return 0;
    }

    public String getSDKVersionFromSource(String sourceName) {
        MWAdNetAdapter source = sourcesByName.get(sourceName);
        if (source != null)
            return source.getSDKVersion();
        return "Unavailable";
    }

    public String getNetIDFromSource(String sourceName) {
        MWAdNetAdapter source = sourcesByName.get(sourceName);
        if (source != null)
            return source.netID;
        return "(None)";
    }

    /**
     * Pretty-prints the adapter's JSON parameters with a two-space indent.
     */
    public String getExtInfoFromSource(String sourceName) {
        MWAdNetAdapter source = sourcesByName.get(sourceName);
        if (source != null) {
            try {
                JSONObject extInfo = source.adapterParams;
                if (extInfo != null)
                    return extInfo.toString(2);
            } catch (Throwable ignore) {
            }
        }
        return "(None)";
    }

    public String getNetName(String sourceName) {
        MWAdNetAdapter source = sourcesByName.get(sourceName);
        if (source != null)
            return source.netName;
        return "(None)";
    }

    /**
     * Saves the recent-net history only when storeLastAdNet changed it since the last save.
     */
    protected void adcDestroy(Activity callingActivity) {
        log("onDestroy");

        if (needSave)
            saveLastAdNets();
    }

    /**
     * Skipped while an internal ad activity is opening. Otherwise every source gets onPause, and
     * any source that throws is taken out of service after the loop.
     */
    protected void adcPause() {
        if (adStopStart) {
            log("onPause early exit");
            return;
        }

        log("onPause");

        if (sources == null)
            return;

        ArrayList<MWAdNetAdapter> outOfService = null;
        MWAdNetAdapter source;
        for (int i = 0; i < sources.size(); i++) {
            source = null;
            try {
                source = sources.get(i);
                source.onPause();
            } catch (Throwable t) {
                logCriticalError("onPause exception", t);
                if (outOfService == null)
                    outOfService = new ArrayList<MWAdNetAdapter>();
                if (source != null)
                    outOfService.add(source);
            }
        }

        // remove error sources from Tiers
        if (outOfService != null)
            for (MWAdNetAdapter soos : outOfService)
                takeSourceOutOfService(soos);
    }

    /**
     * The resume that follows an internal ad clears adStopStart and onStartSeen and is not passed
     * on; later resumes reach every source.
     */
    protected void adcResume() {
        if (adStopStart) {
            log("onResume early exit");
            adStopStart = false;
            onStartSeen = false;
            return;
        }

        log("onResume");

        if (sources == null)
            return;

        ArrayList<MWAdNetAdapter> outOfService = null;
        MWAdNetAdapter source;
        for (int i = 0; i < sources.size(); i++) {
            source = null;
            try {
                source = sources.get(i);
                source.onResume();
            } catch (Throwable t) {
                logCriticalError("onResume exception", t);
                if (outOfService == null)
                    outOfService = new ArrayList<MWAdNetAdapter>();
                if (source != null)
                    outOfService.add(source);
            }
        }

        // remove error sources from Tiers
        if (outOfService != null)
            for (MWAdNetAdapter soos : outOfService)
                takeSourceOutOfService(soos);
    }

    /**
     * True when the host stayed stopped longer than the configured period. With a 5 minute setting
     * (300000 ms), a stop at time T followed by a start at T+400000 ms triggers reinitialize. A
     * zero stopTime or period never does.
     */
    private boolean shouldReinitialize() {
        if (stopTime == 0)
            return false;
        if (reinitializePeriod == 0)
            return false;
        long now = System.currentTimeMillis();
        return (now - stopTime) > reinitializePeriod;
    }

    /**
     * Discards all runtime state and starts a fresh load. Pending handler work is cancelled first,
     * so no old task runs against cleared fields. Rapid ads start again without the crash-flag
     * check. The new AdParams2 takes the listeners and timeout of the old one; only when there is
     * no old one is this controller added directly.
     */
    private void reinitialize() {
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable ignore) {
        }
        startTime = System.currentTimeMillis();
        configError = null;
        criticalError = null;
        sources = null;
        sourcesByName = null;
        tiers = null;
        sourcesOutOfService = null;
        disabledNets = null;
        backupSource = null;
        rewardedTier = null;
        bannerTier = null;
        nativeTier = null;
        bidderTier = null;
        gotParams = false;
        ready = false;
        rapidAdDelay = 0;
        displayInternalCalled = 0;
        adsShown = realAds = 0;
        retriedTiers = false;
        MWAdNetAdapter.amazonConfigured = false;

        initRapidAds();

        AdParams2 oldParams = adParams;
        adParams = new AdParams2(activity, paramsName);

        if (oldParams != null) {
            adParams.setListeners(oldParams.getListeners());
            if (oldParams.listenerTimeoutValue > 0)
                adParams.setListenerTimeout(oldParams.listenerTimeoutValue);
        } else
            adParams.addListener(this);

        if (adParams.ready)
            handler.postDelayed(ParamTask, 100);
        else
            handler.postDelayed(ParamTask, 5000);
    }

    /**
     * On a normal start, a stop that lasted longer than the reinitialize period restarts
     * everything, including the limit-ad-tracking lookup, instead of notifying sources. The early
     * exit while an internal ad is opening only records that the start was seen.
     */
    private void onStart() {
        if (adStopStart) {
            log("onStart early exit");
            onStartSeen = true;
            return;
        }

        log("onStart");

        if (sources == null)
            return;

        if (shouldReinitialize()) {
            log("need to reinitialize");
            checkLimitAdTracking();
            reinitialize();
            return;
        }

        ArrayList<MWAdNetAdapter> outOfService = null;
        MWAdNetAdapter source;
        for (int i = 0; i < sources.size(); i++) {
            source = null;
            try {
                source = sources.get(i);
                source.onStart();
            } catch (Throwable t) {
                logCriticalError("onStart exception", t);
                if (outOfService == null)
                    outOfService = new ArrayList<MWAdNetAdapter>();
                if (source != null)
                    outOfService.add(source);
            }
        }

        // remove error sources from Tiers
        if (outOfService != null)
            for (MWAdNetAdapter soos : outOfService)
                takeSourceOutOfService(soos);
    }

    /**
     * stopTime is recorded even on the early exit, so time spent behind an internal ad counts
     * toward reinitialize. A stop during an internal ad with no start seen yet is swallowed. Once
     * a start has been seen, the flags are cleared and this stop is handled normally. Recent nets
     * are saved before sources are told.
     */
    private void onStop() {
        stopTime = System.currentTimeMillis();

        if (adStopStart) {
            if (!onStartSeen) {
                log("onStop early exit");
                return;
            }
            adStopStart = false;
            onStartSeen = false;
        }

        log("onStop");

        saveLastAdNets();
        if (sources == null)
            return;

        ArrayList<MWAdNetAdapter> outOfService = null;
        MWAdNetAdapter source;
        for (int i = 0; i < sources.size(); i++) {
            source = null;
            try {
                source = sources.get(i);
                source.onStop();
            } catch (Throwable t) {
                logCriticalError("onStop exception", t);
                if (outOfService == null)
                    outOfService = new ArrayList<MWAdNetAdapter>();
                if (source != null)
                    outOfService.add(source);
            }
        }

        // remove error sources from Tiers
        if (outOfService != null)
            for (MWAdNetAdapter soos : outOfService)
                takeSourceOutOfService(soos);
    }

    /**
     * Offers the back press to each source in order and stops at the first that consumes it.
     * Sources that threw are taken out only when no later source consumed the press, because the
     * early return skips the cleanup.
     */
    protected boolean onBackPressed() {
        if (sources == null)
            return false;

        ArrayList<MWAdNetAdapter> outOfService = null;
        boolean back = false;
        MWAdNetAdapter source;
        for (int i = 0; i < sources.size(); i++) {
            source = null;
            try {
                source = sources.get(i);
                back = source.onBackPressed();
                if (back)
                    return true;
            } catch (Throwable t) {
                logCriticalError("onBackPressed exception", t);
                if (outOfService == null)
                    outOfService = new ArrayList<MWAdNetAdapter>();
                if (source != null)
                    outOfService.add(source);
            }
        }

        // remove error sources from Tiers
        if (outOfService != null)
            for (MWAdNetAdapter soos : outOfService)
                takeSourceOutOfService(soos);

        return back;
    }

    /**
     * Writes at most the newest eight entries to LastNet0 to LastNet7 and clears needSave only
     * after the commit.
     */
    protected void saveLastAdNets() {
        try {
            int max;
            SharedPreferences sprefs;
            SharedPreferences.Editor editor;

            if (!needSave)
                return;

            if (lastAdNet == null)
                return;

            max = lastAdNet.size();
            if (max > 8)
                max = 8;

            sprefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            editor = sprefs.edit();
            for (int i = 0; i < max; i++)
                editor.putString("LastNet" + i, lastAdNet.get(i));
            editor.commit();
            needSave = false;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Reads keys 0 to 7 in order, so the list keeps its newest-first order; missing keys are
     * skipped.
     */
    private void loadLastAdNets() {
        try {
            SharedPreferences sprefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (sprefs == null)
                return;

            String data;
            for (int i = 0; i < 8; i++) {
                data = sprefs.getString("LastNet" + i, null);
                if (data != null)
                    lastAdNet.add(data);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Committed synchronously, so the flag is on disk before the method returns.
     */
    private void setCrashFlag(int flag) {
        try {
            SharedPreferences sprefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sprefs.edit();
            editor.putInt("CrashFlag", flag);
            editor.commit();
        } catch (Throwable ignore) {
        }
    }

    private int getCrashFlag() {
        try {
            SharedPreferences sprefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (sprefs == null)
                return 0;

            return sprefs.getInt("CrashFlag", 0);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Looks up the analytics agent class and its two logEvent overloads by reflection, so the
     * agent is optional; when absent both methods stay null and events go only to the host.
     */
    private void setupFlurry() {
        try {
            Flurry = Class.forName("com.flurry.android.FlurryAgent");
            FlurryLog = Flurry.getDeclaredMethod("logEvent", String.class);
            FlurryLogParam = Flurry.getDeclaredMethod("logEvent", String.class, Map.class);
        } catch (Throwable t) {
            Flurry = null;
            FlurryLog = null;
            FlurryLogParam = null;
        }
    }

    /**
     * Sends to the reflected agent only when analytics is on, and the first failed invocation
     * nulls the method so later events skip it. The host receives the event, with an empty map,
     * whenever it implements MWAdEvents.
     */
    protected void logEvent(String id) {
        if (analytics) {
            try {
                if (FlurryLog != null)
                    FlurryLog.invoke(null, id);
            } catch (Throwable t) {
                FlurryLog = null;
            }
        }

        try {
            if (mwActivity instanceof MWAdEvents)
                ((MWAdEvents) mwActivity).logAdEvent(id, new HashMap<String, Object>());
        } catch (Throwable ignore) {
        }
    }

    protected void logEvent(String id, HashMap timedEventParams) {
        if (analytics) {
            try {
                if (FlurryLogParam != null)
                    FlurryLogParam.invoke(null, id, timedEventParams);
            } catch (Throwable t) {
                FlurryLogParam = null;
            }
        }

        try {
            if (mwActivity instanceof MWAdEvents)
                ((MWAdEvents) mwActivity).logAdEvent(id, timedEventParams);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Formats epoch milliseconds in GMT with a numeric zone offset.
     */
    private String formatDate(long dateTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(new Date(dateTime));
    }

    /**
     * Values already set in memory are kept, while the ask counters are always reloaded;
     * adDismissed calls this again after a demographic ask so values written to the preferences
     * meanwhile are picked up.
     */
    private void loadDemoData() {
        try {
            SharedPreferences sprefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            if (mwGender == null)
                mwGender = sprefs.getString("MWGender", null);

            if (mwAgeRange == null)
                mwAgeRange = sprefs.getString("MWAgeRange", null);

            genderAskCount = sprefs.getInt("MWGenderAskCount", 0);
            ageAskCount = sprefs.getInt("MWAgeAskCount", 0);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Lists only sources holding a ready ad, as "source=... ad id=... response info=...;" entries;
     * an exception, for example from a missing sources list, returns an error text instead.
     */
    protected String getCachedAdInfo() {
        boolean ready;
        String response;
        MWAdNetAdapter source;
        StringBuilder msg = new StringBuilder();

        try {
            for (int i = 0; i < sources.size(); i++) {
                source = sources.get(i);
                ready = source.isAdReady();
                if (ready) {
                    msg.append("source=" + source.sourceName);
                    if (source.adID != null) {
                        msg.append(" ad id=" + source.adID);
                    }
                    response = source.getAdResponseInfo();
                    if (response != null)
                        msg.append(" response info=" + response);
                    msg.append("; ");
                }
            }

        } catch (Throwable t) {
            return "Exception getting cache info:" + t.getLocalizedMessage();
        }
        return msg.toString();
    }

    /**
     * Builds the per-ad record for the host's logAdData after a dismissal. Network ads report
     * network, source, timing, click, tier and tier selection (U when none). Internal ads instead
     * report click, slot, display and dismissal times, any demographic ask, network availability
     * and ad-block state. Hosts that do not implement MWAdEvents get nothing.
     */
    protected void adDisplayEvent(MWAdNetAdapter source) {
        try {
            if (!(mwActivity instanceof MWAdEvents))
                return;

            HashMap<String, Object> params = new HashMap<String, Object>();

            if (source != null && source.banners)
                params.put("td_session_event", "Banner");
            else if (source != null && source.nativeAds)
                params.put("td_session_event", "NativeAd");
            else
                params.put("td_session_event", "Ad");

            if (deviceAdvertisingID != null) {
                params.put("idfa", deviceAdvertisingID);
                if (limitAdTracking)
                    params.put("limittracking", "1");
                else
                    params.put("limittracking", "0");
            }

            if (isWifiAvail())
                params.put("wifi", "Y");
            else
                params.put("wifi", "N");

            params.put("displayed", "Y");

            if (adParams.getCountry() == null)
                params.put("country", "99");
            else
                params.put("country", adParams.getCountry());

            if (carrierName != null && carrierName.length() > 0)
                params.put("carrier", carrierName);

            // Banners and native ads carry no slot; interstitials use adsShown, which already
            // includes this ad.
            if (source != null && !source.banners && !source.nativeAds)
                params.put("slot", String.valueOf(adsShown));

            if (source != null) {
                params.put("network", source.netName);
                params.put("source", source.sourceName);
                params.put("response_time", source.responseTime);
                if (source.clicked)
                    params.put("clicked", "Y");
                else
                    params.put("clicked", "N");
                params.put("dismiss_Time", formatDate(source.dismissTime));
                params.put("display_Time", formatDate(source.displayTime));
                if (source.adID != null)
                    params.put("adid", source.adID);

                // The backup check comes first, so a backup that also has an active tier is still
                // logged as BACKUP.
                if (backupSource == source)
                    params.put("tier", "BACKUP");
                else if (source.activeTier != null) {
                    params.put("tier", source.activeTier.name);
                    if (source.activeTier.select == null)
                        params.put("tierselect", "U");
                    else
                        params.put("tierselect", source.activeTier.select);
                } else
                    params.put("tier", "Unknown");

                source.addInfoToEvent(params);
            } else {
                if (internalClick)
                    params.put("clicked", "Y");
                else
                    params.put("clicked", "N");

                params.put("slot", String.valueOf(adsShown));
                params.put("network", "Internal");
                params.put("source", "Internal");
                params.put("display_Time", formatDate(internalDisplayTime));
                params.put("dismiss_Time", formatDate(lastAdTime));
                if (demoAd == 1)
                    params.put("advertiser", "Gender");
                else if (demoAd == 2)
                    params.put("advertiser", "Age");

                if (isNetAvail())
                    params.put("netavail", "Y");
                else
                    params.put("netavail", "N");

                if (isAdBLocking())
                    params.put("adblock", "Y");
                else
                    params.put("adblock", "N");
            }

            if (placement != null)
                params.put("placement", placement);

            ((MWAdEvents) mwActivity).logAdData(params);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Clears the current-ad crash string after a dismissal and keeps the last displayed net under
     * prev.
     */
    private void clearCrashData() {
        mwActivity.setCrashString("ad", "");
        if (prevDispAdInfo != null)
            mwActivity.setCrashString("prev", prevDispAdInfo);
    }

    /**
     * Adds an "action:net MM/dd/yy HH:mm" entry in GMT at the front. The last entry is dropped
     * once more than eight are held, so up to nine stay in memory and eight are saved. Action D
     * also records the net as the current-ad crash string. With analytics on, it also sends an
     * AdImp event named after the first word of lastNet.
     */
    public void storeLastAdNet(String lastNet, String action) {
        needSave = true;
        StringTokenizer tokens;

        try {
            if (lastAdNet.size() > 8)
                lastAdNet.remove(lastAdNet.size() - 1);

            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy HH:mm");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date d = new Date();
            lastAdNet.add(0, action + ":" + lastNet + " " + formatter.format(d));

            if (action.equals("D")) {
                mwActivity.setCrashString("ad", lastNet);
                prevDispAdInfo = lastNet;
            }
        } catch (Throwable t) {
        }

        if (analytics && action.equals("D"))
            if (lastNet != null) {
                try {
                    HashMap<String, String> adImp = new HashMap<String, String>();
                    tokens = new StringTokenizer(lastNet);
                    adImp.put("Net", tokens.nextToken());
                    if (placement != null)
                        adImp.put("Placement", placement);
                    logEvent("AdImp", adImp);
                } catch (Throwable ignore) {
                }
            }
    }

    /**
     * Joins the newest eight entries with commas, or returns No ad when there are none.
     */
    public String getLastAdNets() {
        int max;

        if (lastAdNet == null || lastAdNet.size() == 0)
            return "No ad";

        StringBuilder nets = new StringBuilder();
        max = lastAdNet.size();
        if (max > 8)
            max = 8;
        for (int i = 0; i < max; i++) {
            if (i > 0)
                nets.append(", ");
            nets.append(lastAdNet.get(i));
        }
        return nets.toString();
    }

    /**
     * A negative value is logged as a configuration error but still returned; a missing or
     * non-integer value gives the default.
     */
    private int getPositiveIntParam(JSONObject obj, String param, int defaultValue) {
        try {
            int value = obj.getInt(param);
            if (value < 0)
                logConfigError("negative value for " + param);
            return value;
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /**
     * Compares the day of year with the one stored in MWAds2, and the first load on a different
     * day stores today. Test mode always reports a new day. Only the day number is stored, so the
     * same day a year later counts as the same day.
     */
    private void initNewDay() {
        if (testMode) {
            newDay = true;
            return;
        }

        try {
            int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            SharedPreferences sprefs = activity.getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
            int last = sprefs.getInt("LastAdDay", 0);
            if (last == today)
                newDay = false;
            else {
                newDay = true;
                SharedPreferences.Editor editor = sprefs.edit();
                editor.putInt("LastAdDay", today);
                editor.commit();
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Instantiates each source by class name within this package and initializes it with its JSON.
     * The v4 and recyclerview checks run first, so supportV4 and supportV7Recycler are set before
     * any adapter is initialized. A source whose class is missing is skipped with a configuration
     * error. A repeated name is skipped too, without an error when it matches the rapid-ad backup
     * already created. Unusable sources are kept in sourcesByName but not in sources.
     */
    private void processSources(JSONArray array) {
        MWAdNetAdapter source;
        JSONObject obj;
        String className;
        String name;
        Throwable error;

        log("processSources");

        testForSupportV4();
        testForSupportV7Recycler();

        try {
            if (sources == null)
                sources = new ArrayList<MWAdNetAdapter>();
            if (sourcesByName == null)
                sourcesByName = new HashMap<String, MWAdNetAdapter>();

            for (int i = 0; i < array.length(); i++) {
                source = null;
                obj = array.optJSONObject(i);
                className = null;

                try {
                    className = obj.getString("class");
                    source = (MWAdNetAdapter) Class.forName("com.cyreno.advertising." + className).newInstance();
                } catch (Throwable t) {
                    error = t;
                    if (className == null) {
                        logConfigError("Source with no class");
                        continue;
                    }

                    // A missing class for this adapter gets its own alert naming the dependency,
                    // in addition to the configuration error.
                    if (className.equals("MWFANAdapter")) {
                        if (error instanceof NoClassDefFoundError || error instanceof ClassNotFoundException) {
                            if (!noSupportAlert && AdControl2.BuildType != 1)
                                errorAlert("Missing AudienceNetwork dependency");
                        }
                    }
                    logConfigError("class not found, com.cyreno.advertising." + className);
                    continue;
                }

                name = obj.getString("name");
                if (name != null && sourcesByName.get(name) != null) {
                    // allow for duplicate source name for
                    // backup
                    if (backupSource == null
                            || backupSource.sourceName == null
                            || !backupSource.sourceName.equals(name))
                        logConfigError("Duplicate source name: " + name);
                } else {

                    source.init(this, activity, obj, testMode);
                    if (!source.unusable)
                        sources.add(source);
                    sourcesByName.put(source.sourceName, source);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            logConfigError("Exception processSources");
        }
    }

    /**
     * Reads the developer option that finishes activities once they leave the screen; when it is
     * on, processOptions enforces a display delay of at least 250 ms.
     */
    private boolean isAlwaysFinishActivitiesOptionEnabled() {
        int alwaysFinishActivitiesInt = 0;
        try {
            if (Build.VERSION.SDK_INT >= 17)
                alwaysFinishActivitiesInt = Settings.System.getInt(activity.getApplicationContext().getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
            else
                alwaysFinishActivitiesInt = Settings.System.getInt(activity.getApplicationContext().getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
        } catch (Throwable ignore) {
        }
        return alwaysFinishActivitiesInt == 1;
    }

    /**
     * Reads the Options section with defaults: minadtime 20 s (raised to at least 6 s),
     * minadtimereward 0 and deadman 62 s, each turned into milliseconds. For example, minadtime 4
     * becomes 4000 and then 6000.
     */
    private void processOptions(JSONObject obj) {
        log("processOptions");

        try {
            minAdTime = getPositiveIntParam(obj, "minadtime", 20);
            minAdTime = minAdTime * 1000; // convert to milliseconds
            if (minAdTime < 6000) {
                log("minadtime cannot be < 6");
                minAdTime = 6000;
            }

            minAdTimeReward = getPositiveIntParam(obj, "minadtimereward", 0);
            minAdTimeReward = minAdTimeReward * 1000; // convert to milliseconds

            deadmanTime = getPositiveIntParam(obj, "deadman", 62);
            deadmanTime = deadmanTime * 1000; // convert to milliseconds

            // analytics is only ever turned on here, so any value other than 1 leaves the previous
            // setting.
            if (getPositiveIntParam(obj, "analytics", 1) == 1)
                analytics = true;

            internalAds = true;
            if (getPositiveIntParam(obj, "internalads", 1) == 0)
                internalAds = false;

            adDelayTime = getPositiveIntParam(obj, "addelaytime", 0);

            // enforce a minimum delay when
            // always finish activities is enabled
            if (adDelayTime < 250 && alwaysFinishActivitiesOptionEnabled) {
                adDelayTime = 250;
                log("adDelayTime override");
            }

            log("addelaytime=" + adDelayTime);

            // Minutes with a 5 minute floor: 3 becomes 5 and then 300000 ms; 0 disables
            // reinitialize.
            reinitializePeriod = getPositiveIntParam(obj, "reinitialize", 0);
            if (reinitializePeriod > 0) {
                if (reinitializePeriod < 5)
                    reinitializePeriod = 5;
                reinitializePeriod *= 60000;
                log("reinitializePeriod=" + reinitializePeriod);
            }

            unityDisplayTimeout = getPositiveIntParam(obj, "displaytimeout", 0);
            if (unityDisplayTimeout > 0) {
                unityDisplayTimeout = unityDisplayTimeout * 1000;
                log("unityDisplayTimeout=" + unityDisplayTimeout);
            }

            if (getPositiveIntParam(obj, "trackmopub", 0) == 1)
                MWAdTrackMoPub.TrackMoPub = true;
            else
                MWAdTrackMoPub.TrackMoPub = false;

            MoPubMOAT = true;
            if (getPositiveIntParam(obj, "mopubmoat", 1) == 0)
                MoPubMOAT = false;

            MoPubAVID = true;
            if (getPositiveIntParam(obj, "mopubavid", 1) == 0)
                MoPubAVID = false;

            if (getPositiveIntParam(obj, "nosupportalert", 0) == 1)
                noSupportAlert = true;
            else
                noSupportAlert = false;

            allowedDemoAsks = adParams.getInt("alloweddemoasks", 0);
            // A changed delay is persisted so that initRapidAds on the next start can use it
            // before parameters arrive.
            int newRapidAdDelay = getPositiveIntParam(obj, "rapidaddelay", 0);
            if (rapidAdDelay != newRapidAdDelay) {
                try {
                    SharedPreferences sprefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sprefs.edit();
                    editor.putInt("rapidaddelay", newRapidAdDelay);
                    editor.commit();
                } catch (Throwable ignore) {
                }
                rapidAdDelay = newRapidAdDelay;
            }
            log("rapidaddelay=" + rapidAdDelay);

            try {
                appName = obj.getString("appname");
            } catch (Throwable t) {
                appName = null;
            }

            if (appName == null) {
                logConfigError("Missing appname");
                appName = "";
            }

            try {
                appURL = obj.getString("appurl");
            } catch (Throwable t) {
                appURL = null;
            }

            // A store URL for another platform only raises a warning; an absent appname or appurl
            // becomes an empty string.
            if (appURL != null && appURL.indexOf("itunes.apple.com") != -1)
                logConfigError("Warning: These AdParams may not be for Android");

            if (appURL == null)
                appURL = "";
        } catch (Throwable t) {
            t.printStackTrace();
            logConfigError("Exception processOptions");
        }
    }

    /**
     * Puts the banner, rewarded, native and bidder tiers into single slots and every other tier
     * into the ordered normal list; a second tier of a special kind is reported and dropped.
     * Normal tiers are expected in rising priority. For priorities 1, 3, 2 the third logs an error
     * but is still added, and lastPriority stays 3. index records each normal tier's list position
     * for tierFinished.
     */
    private void processTiers(JSONArray array) {
        MWAdNetTier tier;
        JSONObject obj;

        log("processTiers");

        try {
            tiers = new ArrayList<MWAdNetTier>();
            int lastPriority = -1;

            for (int i = 0; i < array.length(); i++) {
                obj = array.optJSONObject(i);
                try {
                    tier = new MWAdNetTier(this, obj);

                    if (!tier.unusable) {
                        if (tier.banners) {
                            if (bannerTier != null)
                                logConfigError("Only one banner Tier allowed");
                            else
                                bannerTier = tier;
                        } else if (tier.rewarded) {
                            if (rewardedTier != null)
                                logConfigError("Only one rewarded Tier allowed");
                            else
                                rewardedTier = tier;
                        } else if (tier.nativeAds) {
                            if (nativeTier != null)
                                logConfigError("Only one native Tier allowed");
                            else
                                nativeTier = tier;
                        } else if (tier.bidder) {
                            if (bidderTier != null)
                                logConfigError("Only one bidder Tier allowed");
                            else {
                                // The bidder tier is rebuilt as an MWAdNetBidderTier from the
                                // parsed tier after cleanupAdapters and is kept only if the
                                // rebuilt tier is usable.
                                MWAdNetBidderTier.cleanupAdapters(tier);
                                tier = new MWAdNetBidderTier(tier);
                                if (!tier.unusable)
                                    bidderTier = (MWAdNetBidderTier) tier;
                            }
                        } else {
                            if (tier.priority < lastPriority)
                                logConfigError("Tiers are not in priority order");
                            else
                                lastPriority = tier.priority;

                            tiers.add(tier);
                            tier.index = tiers.size() - 1;
                        }
                    }
                } catch (Throwable t) {
                    logConfigError(t.getMessage());
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            logConfigError("Exception processTiers");
        }
    }

    /**
     * Replaces the rapid-ad file with the adapter's JSON parameters, which initRapidAds reads back
     * on the next start.
     */
    private void saveRapidAdInfo(MWAdNetAdapter source) {
        FileOutputStream out;

        deleteRapidAdInfo();

        try {
            out = activity.openFileOutput(RapidAdInfoFile, Context.MODE_PRIVATE);
            out.write(source.adapterParams.toString().getBytes());
            out.close();
            log("saved rapid ad info");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void deleteRapidAdInfo() {
        try {
            if (!activity.deleteFile(RapidAdInfoFile))
                log("unable to delete rapid ad info");
            else
                log("deleted rapid ad info");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Resolves backup names through sourcesByName and keeps usable sources that no tier owns. The
     * first kept source is saved for rapid ads when rapidAdDelay is positive; otherwise the file
     * is removed and the delay cleared. That source also becomes backupSource unless one, such as
     * the rapid-ad source, is already set. backupSource is cleared when a listed backup is owned
     * by a tier, or when the current backup turns out unusable.
     */
    private void processBackup(JSONArray array) {
        MWAdNetAdapter storeAdapter = null;
        MWAdNetAdapter source;
        String name;

        log("processBackup");

        backups = new ArrayList<MWAdNetAdapter>();
        backupIdx = 0;
        try {
            for (int i = 0; i < array.length(); i++) {
                name = array.getString(i);
                source = sourcesByName.get(name);
                if (source == null)
                    logConfigError("Backup source not found: " + name);
                else if (source.tiers != null && source.tiers.size() > 0) {
                    logConfigError("Backup source already owned by a Tier");
                    backupSource = null;
                } else if (source.unusable) {
                    if (backupSource == source)
                        backupSource = null;
                } else {
                    backups.add(source);
                    if (storeAdapter == null)
                        storeAdapter = source;
                }
            }
        } catch (Throwable t) {
            logConfigError("Exception processBackup");
        }

        if (storeAdapter != null && !storeAdapter.unusable
                && rapidAdDelay > 0)
            saveRapidAdInfo(storeAdapter);
        else {
            deleteRapidAdInfo();
            rapidAdDelay = 0;
        }

        if (backupSource == null)
            backupSource = storeAdapter;
        if (backupSource != null)
            backupSource.backup = true;
    }

    private String getAppVersion() {
        try {
            Context context = activity.getApplicationContext();
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (Throwable t) {
        }

        return "0";
    }

    /**
     * Each Disable rule names a target in version and a list of nets. The target matches the
     * device model, the manufacturer or the OS release, ignoring case. It also matches as appv.
     * plus the exact app versionName, or as acv. plus this library's version string. For example,
     * appv.1.3 matches an app whose versionName is 1.3. Matching rules add their nets to
     * disabledNets; a malformed rule is logged and skipped.
     */
    private void processDisable(JSONArray array) {
        JSONObject obj;
        JSONArray nets;
        String disable;

        String currentVersion = getAppVersion();
        for (int i = 0; i < array.length(); i++) {
            try {
                obj = array.getJSONObject(i);
                disable = obj.getString("version");

                Boolean appVersionMatch = false;
                Boolean acvMatch = false;
                if (disable.startsWith("appv.") && currentVersion.equals(disable.substring(5)))
                    appVersionMatch = true;
                if (disable.startsWith("acv.") && "2.6.2".equals(disable.substring(4)))
                    acvMatch = true;

                if (disable.equalsIgnoreCase(Build.MODEL) || disable.equalsIgnoreCase(Build.MANUFACTURER)
                        || disable.equalsIgnoreCase(Build.VERSION.RELEASE) || appVersionMatch || acvMatch) {
                    nets = obj.getJSONArray("nets");
                    if (disabledNets == null)
                        disabledNets = new HashMap<String, String>();
                    for (int k = 0; k < nets.length(); k++) {
                        disable = nets.getString(k);
                        disabledNets.put(disable, "");
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                logConfigError("Exception processDisable");
            }
        }
    }

    /**
     * Options come first, so nosupportalert is known before processSources runs its library
     * checks. Sources must come before Backup, which looks names up in sourcesByName. Without a
     * Sources section nothing after it is processed.
     */
    protected void processParams() {
        log("processParams");

        JSONObject params = adParams.getSectionObject("Options");
        if (params != null)
            processOptions(params);

        JSONArray array = adParams.getSectionArray("Disable");
        if (array != null)
            processDisable(array);

        array = adParams.getSectionArray("Sources");
        if (array == null) {
            logConfigError("No Sources found");
            return;
        }
        processSources(array);

        array = adParams.getSectionArray("Tiers");
        if (array == null)
            logConfigError("No Tiers found");
        else
            processTiers(array);

        array = adParams.getSectionArray("Backup");
        if (array == null)
            log("No Backup source found");
        else {
            processBackup(array);
            if (backupSource != null)
                log("Backup source=" + backupSource.sourceName);
        }
    }

    /**
     * Tries display in a fixed order. With no network, only an internal ad is tried. Otherwise
     * audio is silenced, then the tiers (with price overrides), the backup and, when allowed, an
     * internal ad are tried. lastAdTime is set at the start, so even a failed attempt restarts the
     * minimum gap.
     */
    private boolean privateDisplayAd(boolean allowInternal) {
        log("privateDisplayAd");

        lastAdTime = SystemClock.uptimeMillis();
        if (!isNetAvail()) {
            log("no network for displayAd");
            if (displayInternal()) {
                adsShown++;
                return true;
            } else
                return false;
        }

        silence();

        if (displayTiers()) {
            adsShown++;
            realAds++;
            return true;
        }

        if (displayBackup()) {
            adsShown++;
            realAds++;
            return true;
        }

        if (allowInternal) {
            if (displayInternal()) {
                adsShown++;
                return true;
            }
        }

        // Nothing was shown, so no dismissal will restore the volume.
        restoreVolume();
        return false;
    }

    /**
     * Both gaps must have passed. With minAdTime 20000 and the last ad at uptime 100000, a call at
     * 115000 gives false and one at 120000 gives true. The rewarded gap applies only when
     * minadtimereward is set.
     */
    public boolean isTimeForAd() {
        long elapsedTime;
        elapsedTime = SystemClock.uptimeMillis();
        if (elapsedTime - lastAdTime < minAdTime)
            return false;
        if (minAdTimeReward > 0)
            if (elapsedTime - lastAdTimeReward < minAdTimeReward)
                return false;
        return true;
    }

    /**
     * Shows the first ad from the backup before normal sources are ready. If the backup already
     * holds an ad it is shown now; if it is still loading, DisplayTask is posted after
     * rapidAdDelay ms, and requestSuccess shortens that wait when the load finishes. Returns false
     * when rapid ads are off, when the backup is missing, disabled or unusable, or when there is
     * no network.
     */
    private boolean rapidAd() {
        if (rapidAdDelay == 0)
            return false;
        if (backupSource == null)
            return false;
        if (!backupSource.enabled)
            return false;
        if (backupSource.unusable)
            return false;

        if (!isNetAvail())
            return false;

        if (backupSource.isAdReady()) {
            rapidAdInProgress = true;
            if (displayBackup()) {
                adWasDisplayed = true;
                mwActivity.adWasDisplayed();
                return true;
            }
        }

        if (backupSource.requestInProgress) {
            rapidAdInProgress = true;
            handler.postDelayed(DisplayTask, rapidAdDelay);
            return true;
        }

        return false;
    }

    /**
     * Entry point for interstitials; activityAdAllowed true enforces isTimeForAd. For the first ad
     * before any parameters are processed, a rapid ad is tried first; then cached parameters are
     * applied and the display is retried after 1 s. With no delay configured, the ad is shown now,
     * falling back to a rapid ad (first ad only) and then an internal ad. With a delay,
     * DisplayTask runs later and true only means the display was scheduled.
     */
    public boolean displayAd(Boolean activityAdAllowed) {
        log("displayAd");

        adWasDisplayed = false;
        adWasDismissed = false;
        rapidAdInProgress = false;
        if (activityAdAllowed) {
            if (!isTimeForAd()) {
                log("displayad: not time for ad");
                return false;
            }
        }
        lastAdTime = SystemClock.uptimeMillis();

        // The audio manager is fetched on first use; without it silence and restoreVolume do
        // nothing.
        if (audio == null)
            try {
                audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            } catch (Throwable t) {
            }

        displayAdCalled = true;
        log("adsShown=" + adsShown + " adParams.ready=" + adParams.ready + " adNetInit=" + adNetInit);

        if (adsShown == 0 && !adParams.ready && !adNetInit) {
            log("first ad nets not ready");

            if (rapidAd())
                return true;

            if (adParams.cacheReady) {
                // use possible old adparams
                paramsChanged();
                handler.postDelayed(DisplayTask, 1000);
                return true;
            }
        }

        // adDelayTime comes from addelaytime in milliseconds and is at least 250 when the system
        // finishes activities once they leave the screen.
        if (adDelayTime <= 0) {
            if (!privateDisplayAd(false)) {
                if (adsShown == 0 && rapidAd())
                    return true;
                if (displayInternal()) {
                    adWasDisplayed = true;
                    mwActivity.adWasDisplayed();
                    adsShown++;
                    return true;
                } else {
                    adWasDisplayed = false;
                    return false;
                }
            }
            adWasDisplayed = true;
            mwActivity.adWasDisplayed();
        } else
            handler.postDelayed(DisplayTask, adDelayTime);

        return true;
    }

    /**
     * Only the rewarded tier can show these, and only with a network; displayAdCalled lets the
     * later adDismissed pass its guard.
     */
    protected boolean displayRewardedAd() {
        adWasDisplayed = false;
        adWasDismissed = false;

        if (rewardedTier == null)
            return false;

        if (!isNetAvail()) {
            log("no network unable to display rewarded");
            return false;
        }

        displayAdCalled = true;

        adWasDisplayed = rewardedTier.displayRewardedAd();
        return adWasDisplayed;
    }

    protected String getLastRewardedAdNetworkName() {
        if (rewardedTier == null
                || rewardedTier.lastSourceDisplayed == null)
            return "(None)";
        return rewardedTier.lastSourceDisplayed.netName;
    }

    protected String getLastRewardedAdSourceName() {
        if (rewardedTier == null
                || rewardedTier.lastSourceDisplayed == null)
            return "(None)";
        return rewardedTier.lastSourceDisplayed.sourceName;
    }

    protected boolean getLastRewardedAdClicked() {
        if (rewardedTier == null
                || rewardedTier.lastSourceDisplayed == null)
            return false;
        return rewardedTier.lastSourceDisplayed.clicked;
    }

    protected boolean isRewardedAdAvailable() {
        if (rewardedTier == null)
            return false;

        if (!isNetAvail())
            return false;

        return rewardedTier.isRewardedAdAvailable();
    }

    /**
     * An ad counts as on screen after a successful display and before its dismissal, when an
     * internal ad is showing or the host activity is not active.
     */
    protected boolean isAdDisplaying() {
        if (!adWasDisplayed)
            return false;
        if (adWasDismissed)
            return false;
        if (internalAdShowing)
            return true;

        return !activityActive;
    }

    /**
     * Reports online when the active network is connected; if the check itself throws, it reports
     * online.
     */
    protected boolean isNetAvail() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null
                    && activeNetworkInfo.isConnected()) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Reports wifi unless the active network is mobile, so other network types and no active
     * network at all give true; a failure gives false.
     */
    protected boolean isWifiAvail() {
        try {
            ConnectivityManager conn = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conn.getActiveNetworkInfo();
            if (info != null)
                if (info.getType() == ConnectivityManager.TYPE_MOBILE)
                    return false;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Undoes silence. Music paused by broadcast is resumed only if nothing else has started
     * playing; otherwise the transient audio focus is given back. The stream volume is restored
     * only while the host's sound is off.
     */
    private void restoreVolume() {
        if (audio == null)
            return;

        if (musicPaused) {
            try {
                if (localMusic && !audio.isMusicActive()) {
                    Intent intentPlay = new Intent("com.android.music.musicservicecommand");
                    intentPlay.putExtra("command", "play");
                    sendOrderedAudioBroadcast(intentPlay, true);
                } else if (audioListener != null)
                    audio.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) audioListener);
                musicPaused = false;
            } catch (Throwable ignore) {
            }
        }

        if (volumeSilenced) {
            if (!mwActivity.isSoundOn()) {
                try {
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
                } catch (Throwable ignore) {
                }
                volumeSilenced = false;
            }
        }
    }

    /**
     * Acts only when the host's sound is off, and saves prevVolume first so restoreVolume can put
     * it back. Playing music is asked to pause by broadcast, and after a 500 ms sleep on the
     * calling thread a stopped player counts as paused. If it keeps playing, transient focus is
     * requested instead. Without music playing, or with unity set, the music stream is muted.
     */
    private void silence() {
        if (audio == null)
            return;

        try {
            prevVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (Throwable ignore) {
        }

        sounds = mwActivity.isSoundOn();
        if (sounds) {
            musicPaused = false;
            volumeSilenced = false;
            return;
        }

        try {
            if (!unity && audio.isMusicActive()) {
                localMusic = false;
                musicPaused = false;
                Intent intentPause = new Intent("com.android.music.musicservicecommand");
                intentPause.putExtra("command", "pause");
                sendOrderedAudioBroadcast(intentPause, false);
                Thread.sleep(500);
                if (!audio.isMusicActive()) {
                    localMusic = true;
                    musicPaused = true;
                    return;
                }

                audioListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int i) {
                    }
                };

                if (audio.requestAudioFocus((AudioManager.OnAudioFocusChangeListener) audioListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    musicPaused = true;
            } else {
                try {
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                } catch (Throwable ignore) {
                }

                volumeSilenced = true;
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * An ordered broadcast is used only for resuming; the pause uses a normal broadcast.
     */
    private void sendOrderedAudioBroadcast(Intent intent, boolean waitResult) {
        if (waitResult) {
            activity.sendOrderedBroadcast(intent, null);
        } else {
            activity.sendBroadcast(intent);
        }
    }

    protected void reportClick(MWAdNetAdapter source) {
        try {
            if (mwActivity instanceof MWAdEvents) {
                if (source == null)
                    ((MWAdEvents) mwActivity).adClick("Internal", "Internal", placement);
                else
                    ((MWAdEvents) mwActivity).adClick(source.netName, source.sourceName, placement);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Only an expired backup ad triggers a reload, after 1 s.
     */
    protected void adExpired(MWAdNetAdapter source) {
        if (testMode)
            return; // not run during testing

        if (source == backupSource)
            // cached backup expired
            handler.postDelayed(RequestBackupTask, 1000);
    }

    /**
     * Adapters call this when an ad closes, internal ads call it with a null source, and
     * DisplayTask calls it with displayFailed when nothing could be shown. The matching timestamp
     * is set even for unexpected calls; a call without a pending display is then logged and
     * ignored. After the host callback and analytics, the next request is scheduled. The backup,
     * the bidder tier and the normal tiers wait minAdTime minus 5 s (15 s for the default 20 s);
     * the rewarded tier waits 3 s.
     */
    protected void adDismissed(MWAdNetAdapter source, boolean displayFailed) {
        if (source == null)
            lastAdTime = SystemClock.uptimeMillis();
        else {
            if (source.rewarded)
                lastAdTimeReward = SystemClock.uptimeMillis();
            else
                lastAdTime = SystemClock.uptimeMillis();
        }

        if (!displayAdCalled) {
            if (source == null)
                logCriticalError("adDismissed without previous display call", null);
            else
                logCriticalError("adDismissed without previous display call source=" + source.sourceName, null);
            return;
        }
        displayAdCalled = false;
        restoreVolume();

        // do callback only for mwActivity display calls
        adWasDismissed = true;
        mwActivity.adDismissed();
        clearCrashData();

        if (displayFailed)
            return;

        // The answer to a demographic ask may have been stored meanwhile, so the preferences are
        // reread; demoAd is cleared only after the event has reported which ask it was.
        if (demoAd > 0)
            loadDemoData();
        adDisplayEvent(source);
        demoAd = 0;

        if (testMode)
            return; // not run during testing

        if (source == null)
            return;

        if (source == backupSource) {
            // failover request
            handler.postDelayed(RequestBackupTask, minAdTime - 5000);
        } else if (source.rewarded && source.activeTier == rewardedTier) {
            // start next rewarded Tier
            handler.postDelayed(StartRewardTierTask, 3000);
        } else if (source.bidder && source.activeTier == bidderTier) {
            // start next bidder Tier
            handler.postDelayed(StartBidderTierTask, minAdTime - 5000);
        } else {
            if (source.tiers != null && source.tiers.size() > 1) {
                // clear out previous state of the adapter in every Tier using it
                for (MWAdNetTier t : source.tiers)
                    t.clearAdapterState(source);
            }

            handler.postDelayed(StartTierTask, minAdTime - 5000);
        }
    }

    protected void adRewarded(MWAdNetAdapter source) {
        lastAdTimeReward = SystemClock.uptimeMillis();
        mwActivity.adRewarded();
    }

    /**
     * In test mode failures go only to the test listener. A failing backup moves to the next one
     * after 2 s when several exist, or retries the same one after 15 s. Other failures go to the
     * source's active tier.
     */
    protected void requestError(MWAdNetAdapter source) {
        if (testMode) {
            if (testListener != null)
                testListener.requestFailed(source.sourceName, source.requestErrorMsg);
            return;
        }

        if (source == backupSource) {
            log("backup request error");
            rapidAdInProgress = false;
            if (backups != null && backups.size() > 1) {
                // multiple backups
                backupIdx++;
                handler.postDelayed(RequestBackupTask, 2000);
            } else
                // try again using timer
                handler.postDelayed(RequestBackupTask, 15000);
        } else {
            if (source.activeTier != null)
                source.activeTier.requestError(source);
            else
                log("activeTier is null adapter: " + source.sourceName);
        }
    }

    /**
     * When the backup finishes loading while the first rapid ad is pending, the scheduled
     * DisplayTask is replaced by one 10 ms away so the ad shows at once. If an internal ad was
     * already shown meanwhile, a RapidAdMiss event reports whole seconds since start, for example
     * 7 for 7400 ms.
     */
    protected void requestSuccess(MWAdNetAdapter source) {
        if (testMode) {
            if (testListener != null)
                testListener.requestSuccessfull(source.sourceName);
            return;
        }

        if (source == backupSource) {
            log("backup request success");

            if (adsShown == 0 && rapidAdInProgress && rapidAdDelay > 0) {
                log("RapidAd display now");

                try {
                    handler.removeCallbacks(DisplayTask);
                } catch (Throwable ignore) {
                }
                handler.postDelayed(DisplayTask, 10);
            } else if (displayInternalCalled > 0 && rapidAdInProgress) {
                HashMap<String, String> map = new HashMap<String, String>();
                long milli = System.currentTimeMillis() - startTime;
                log("RapidAd milliseconds=" + milli);
                map.put("Seconds", String.valueOf(milli / 1000));
                if (adParams.getCountry() != null)
                    map.put("Country", adParams.getCountry());
                else
                    map.put("Country", "99");
                log("RapidAdMiss Event: " + map.toString());
                logEvent("RapidAdMiss", map);
            }

            rapidAdInProgress = false;
        } else {
            if (source.activeTier != null)
                source.activeTier.requestSuccess(source);
            else
                log("activeTier is null adapter: " + source.sourceName);
        }
    }

    protected AdTestListener2 testListener;

    /**
     * Outside test mode, or before sources exist, only InternalAd is listed. In test mode the list
     * holds enabled, usable sources that are neither banner nor native. InternalAd is added unless
     * a rewarded tier exists and the normal tier list is empty.
     */
    public ArrayList<String> getSourceNames() {
        ArrayList<String> names = null;
        MWAdNetAdapter source;
        if (sources == null || !testMode) {
            names = new ArrayList<String>();
            names.add("InternalAd");
            return names;
        } else {
            names = new ArrayList<String>();
            for (int i = 0; i < sources.size(); i++) {
                source = sources.get(i);
                if (!source.unusable && source.enabled && !source.banners && !source.nativeAds)
                    names.add(source.sourceName);
            }

            if (rewardedTier != null && tiers.size() == 0)
                // no regular Tiers
                return names;

            names.add("InternalAd");
            return names;
        }
    }

    /**
     * Test-only load request; InternalAd needs no loading and reports success at once when
     * internal ads are enabled.
     */
    public boolean requestAdFromSource(String sourceName) {
        if (!testMode)
            return false;

        log("test request: " + sourceName);

        MWAdNetAdapter source;
        if (sourceName.equals("InternalAd")) {
            if (!internalAds)
                return false;
            if (testListener != null)
                testListener.requestSuccessfull("InternalAd");
            return true;
        }

        source = sourcesByName.get(sourceName);
        if (source == null) {
            log("cannot find source");
            return false;
        }
        return source.preRequest(null);
    }

    /**
     * Test-only display that bypasses tiers, timing and the backup; displayAdCalled and the Test
     * placement are set first so the later dismissal is accepted and logged.
     */
    public boolean displayAdFromSource(String sourceName) {
        if (!testMode)
            return false;

        log("test display: " + sourceName);

        adWasDismissed = adWasDisplayed = false;
        placement = "Test";
        displayAdCalled = true;
        if (sourceName.equals("InternalAd")) {
            boolean result = displayInternal();
            if (result) {
                adsShown++;
                adWasDisplayed = true;
            }
            return result;
        }

        MWAdNetAdapter source;
        source = sourcesByName.get(sourceName);
        if (source == null) {
            log("cannot find source");
            return false;
        }

        silence();
        if (source.preDisplay(null)) {
            adsShown++;
            realAds++;
            adWasDisplayed = true;
            return true;
        }
        restoreVolume();
        return false;
    }

    /**
     * Shows the backup's cached ad. A RapidAd event, with seconds since start, is logged with
     * Method 1 when rapidAdInProgress is set, or with Method 2 when this is the first ad after a
     * rapid start.
     */
    private boolean displayBackup() {
        if (backupSource != null) {
            if (this.backupSource.preDisplay(null)) {
                if (rapidAdInProgress
                        || (rapidAdInit && adsShown == 0)) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    long milli = System.currentTimeMillis() - startTime;
                    log("RapidAd milliseconds=" + milli);
                    map.put("Seconds", String.valueOf(milli / 1000));
                    if (adParams.getCountry() != null)
                        map.put("Country", adParams.getCountry());
                    else
                        map.put("Country", "99");
                    if (rapidAdInProgress)
                        map.put("Method", "1");
                    else
                        map.put("Method", "2");
                    log("RapidAd Event: " + map.toString());
                    logEvent("RapidAd", map);
                }
                rapidAdInProgress = false;
                return true;
            }
        }
        return false;
    }

    protected double getBidPrice() {
        if (bidderTier == null)
            return 0;
        return bidderTier.getAdPrice();
    }

    /**
     * Lets a better-paying backup or bidder ad take the place of a tier. The higher of the two
     * prices wins, and a tie goes to the backup. For example, backup 2.0, bidder 3.5 and tier 3.0
     * shows the bidder, while backup 4.0 and bidder 3.5 tries the backup. There is no override
     * when both prices are 0, when the tier's price is 0 or when the best price is not higher.
     */
    private boolean overrideOnPrice(MWAdNetTier tier) {
        double highPrice = 0, tierPrice, backPrice = 0, bidderPrice = 0;

        if (backupSource != null)
            backPrice = backupSource.getAdPrice();

        if (bidderTier != null)
            bidderPrice = bidderTier.getAdPrice();

        if (backPrice == 0 && bidderPrice == 0)
            return false;

        if (bidderPrice > backPrice)
            highPrice = bidderPrice;
        else {
            highPrice = backPrice;
            bidderPrice = 0;
        }

        tierPrice = tier.getAdPrice();
        log("overrideOnPrice tierPrice=" + tierPrice + " highPrice="
                + highPrice);
        if (highPrice == 0 || tierPrice == 0)
            return false;

        if (highPrice > tierPrice) {
            if (bidderPrice > 0) {
                log("overrideOnPrice try bidder");
                return bidderTier.display();
            } else if (backPrice > 0) {
                log("overrideOnPrice try backup");
                return displayBackup();
            }
        }

        return false;
    }

    /**
     * Walks the normal tiers in priority order, checking the price override before each tier's own
     * display, and stops at the first success.
     */
    private boolean displayTiers() {
        if (tiers != null) {
            for (MWAdNetTier tier : tiers) {
                if (overrideOnPrice(tier))
                    return true;

                if (tier.display())
                    return true;
            }
        }
        return false;
    }

    //*********************************
    // INTERNAL ADS
    //***********************************

    private void switchOrientation(int orientation) {
        // Landscape lays the internal ad layout's children side by side and portrait stacks them;
        // this acts only while an internal ad is showing and the layout is found.
        try {
            if (internalAdShowing) {
                LinearLayout view = (LinearLayout) activity.findViewById(mwActivity.getInternalAdLayoutId());
                if (view != null) {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                        view.setOrientation(LinearLayout.HORIZONTAL);
                    else
                        view.setOrientation(LinearLayout.VERTICAL);
                }
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Scans the full installed package list for an exact name; any failure counts as not
     * installed.
     */
    private boolean isInstalled(String appName) {
        try {
            List<PackageInfo> apps = activity.getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < apps.size(); i++) {
                PackageInfo info = apps.get(i);
                if (info.packageName != null && info.packageName.equals(appName))
                    return true;
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Computed once and cached. True when any /etc/hosts line contains either of two ad-server
     * substrings, or when any listed blocker package is installed. A read error falls through to
     * the package check.
     */
    private boolean isAdBLocking() {
        if (adBlockCalled)
            return adBlock;

        try {
            adBlockCalled = true;
            String tRead;
            BufferedReader buffReader = new BufferedReader(
                    new InputStreamReader(new FileInputStream("/etc/hosts")));
            while (true) {
                tRead = buffReader.readLine();
                if (tRead == null)
                    break;
                if (tRead.contains("admob") || tRead.contains("mopub")) {
                    adBlock = true;
                    buffReader.close();
                    return adBlock;
                }
            }
            buffReader.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            for (String pack : ADBLOCKEAPPS) {
                if (isInstalled(pack)) {
                    adBlock = true;
                    return adBlock;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        adBlock = false;
        return adBlock;
    }

    /**
     * Slot is adsShown + 1 because callers count the internal ad only after this runs. Before any
     * ad has been shown, the seconds since start are reported instead of RealAds.
     */
    private void addEventParams(HashMap<String, String> params) {
        params.put("Slot", String.valueOf(adsShown + 1));
        if (adParams.getCountry() != null)
            params.put("Country", adParams.getCountry());
        else
            params.put("Country", "99");
        if (adsShown > 0)
            // real ads shown
            params.put("RealAds", String.valueOf(realAds));
        else
            params.put("Seconds", String.valueOf((System
                    .currentTimeMillis() - startTime) / 1000));
        params.put("AdBlock", String.valueOf(isAdBLocking()));
        params.put("Android", Build.VERSION.RELEASE);
        params.put("AdParams", adParams.status);
    }

    /**
     * Layout-based internal ads come from the host as string lists of at least four entries: image
     * resource ID, click URL, a third URL and a backup URL. internalAdNbr cycles from 0 to
     * getMaxInternalAds() - 1. A short list or an unparsable ID resets it to 0 and fails.
     */
    protected boolean getInternalInfo() {
        int imageID;
        ArrayList<String> imageInfo;

        if (internalAdNbr >= mwActivity.getMaxInternalAds())
            internalAdNbr = 0;

        imageInfo = mwActivity.getInternalAdInfo(internalAdNbr);
        if (imageInfo == null || imageInfo.size() < 4) {
            internalAdNbr = 0;
            return false;
        }

        internalAdNbr++;
        try {
            imageID = Integer.parseInt(imageInfo.get(0));
        } catch (Throwable t) {
            internalAdNbr = 0;
            return false;
        }

        currentInternalImageID = imageID;
        currentInternalURL = imageInfo.get(1);
        currentInternalKochavaURL = imageInfo.get(2);
        backupInternalURL = imageInfo.get(3);
        return true;
    }

    /**
     * Picks the next creative, skipping those whose click URL is a market details link for an app
     * already installed. The scan runs only to the end of the list. With three creatives, where
     * the app of index 1 is installed and that of index 2 is not, creative 2 is shown and the
     * index becomes 3, which wraps to 0 on the next call. If all remaining apps are installed,
     * nothing is shown this time.
     */
    private boolean displayNewStyleInternalAd() {
        try {
            demoAd = 0;

            String clickURL = null;
            if (internalAdNbr >= newInternalCreatives.size())
                internalAdNbr = 0;

            // skip past apps that are already installed
            while (internalAdNbr < newInternalCreatives.size()) {
                clickURL = newInternalClickURL.get(internalAdNbr);
                currentInternalURL = clickURL;

                if (!clickURL.startsWith("market://details?id="))
                    break;
                String app = clickURL.substring(clickURL.indexOf("=") + 1);
                if (!isInstalled(app))
                    break;

                // Clearing lastAdTime lets the next ad request pass the time check if no creative
                // ends up shown.
                lastAdTime = 0;
                logEvent("IntAdHidden");
                log("internal ad not shown, app installed");
                internalAdNbr++;
            }

            if (clickURL == null || internalAdNbr >= newInternalCreatives.size()) {
                log("no click url for internal ad");
                return false;
            }

            internalDisplayTime = System.currentTimeMillis();

            setNoStartStop();
            Intent intent = new Intent(activity.getBaseContext(),
                    MWInternalAdActivity.class);
            intent.putExtra("creative", newInternalCreatives.get(internalAdNbr));
            intent.putExtra("clickurl", clickURL);
            intent.putExtra("altclickurl", newInternalAltClickURL
                    .get(internalAdNbr));
            intent.putExtra("kochavaurl", newInternalKochavaURL
                    .get(internalAdNbr));
            intent.putExtra("advertisingid", deviceAdvertisingID);
            intent.putExtra("demoad", demoAd);
            activity.startActivity(intent);
            internalAdShowing = true;
            internalAdNbr++;

            if (!isNetAvail()) {
                try {
                    logEvent("IntAdNoNet");
                } catch (Throwable t) {
                }
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                addEventParams(params);
                logEvent("IntAd", params);
            }

            lastAdTime = SystemClock.uptimeMillis();
            internalAdCount++;
            storeLastAdNet("Internal", "D");
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Opens the internal ad activity with only the demoAd extra and no creative; the counting,
     * logging and history entry match those of a normal internal ad.
     */
    private boolean showInternalDemo() {
        internalDisplayTime = System.currentTimeMillis();

        setNoStartStop();
        Intent intent = new Intent(activity.getBaseContext(),
                MWInternalAdActivity.class);
        intent.putExtra("demoad", demoAd);
        activity.startActivity(intent);
        internalAdShowing = true;
        internalAdNbr++;

        if (!isNetAvail()) {
            try {
                logEvent("IntAdNoNet");
            } catch (Throwable ignore) {
            }
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            addEventParams(params);
            logEvent("IntAd", params);
        }

        lastAdTime = SystemClock.uptimeMillis();
        internalAdCount++;
        storeLastAdNet("Internal", "D");
        return true;
    }

    /**
     * A demographic ask takes the place of an internal ad only when asks are allowed, at least one
     * ask is configured, an answer is still missing and the OS is below API 26. Gender is asked
     * before age, each at most alloweddemoasks times, and the raised count is committed before the
     * activity opens.
     */
    private boolean displayInternalDemo() {
        try {
            if (!allowDemoAds)
                return false;
            if (allowedDemoAsks < 1)
                return false;

            if (mwGender != null && mwAgeRange != null)
                // both values already completed by user
                return false;

            if (Build.VERSION.SDK_INT >= 26)
                return false;

            if (mwGender == null && genderAskCount < allowedDemoAsks) {
                demoAd = 1;
                genderAskCount++;
                SharedPreferences sprefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sprefs.edit();
                editor.putInt("MWGenderAskCount", genderAskCount);
                editor.commit();
                return showInternalDemo();
            }

            if (mwAgeRange == null && ageAskCount < allowedDemoAsks) {
                demoAd = 2;
                ageAskCount++;
                SharedPreferences sprefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sprefs.edit();
                editor.putInt("MWAgeAskCount", ageAskCount);
                editor.commit();
                return showInternalDemo();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    /**
     * Entry point for internal ads; displayInternalCalled counts every attempt, and requestSuccess
     * uses it to detect a missed rapid ad. The order is demographic ask, then the JSON-based
     * creatives, then the host-supplied layout. The layout path replaces the host's content view
     * with the internal ad layout and skips an ad whose market-link app is installed. If anything
     * throws, the host's skip action is invoked.
     */
    protected boolean displayInternal() {
        try {
            log("displayInternal");

            demoAd = 0;
            internalClick = false;

            displayInternalCalled++;
            if (!internalAds)
                return false;

            if (displayInternalDemo())
                return true;

            if (newStyleInternalAd)
                return displayNewStyleInternalAd();

            if (!getInternalInfo())
                return false;

            if (currentInternalURL.startsWith("market://details?id=")) {
                String app = currentInternalURL.substring(currentInternalURL.indexOf("=") + 1);
                if (isInstalled(app)) {
                    lastAdTime = 0;
                    logEvent("IntAdHidden");
                    log("internal ad not shown, app is installed");
                    return false;
                }
            }

            internalDisplayTime = System.currentTimeMillis();

            internalAdShowing = true;
            activity.setContentView(mwActivity.getInternalAdLayout());
            ImageButton button = (ImageButton) activity
                    .findViewById(mwActivity.getInternalAdButton());
            if (button != null)
                button.setImageResource(currentInternalImageID);

            switchOrientation(activity.getResources().getConfiguration().orientation);

            if (!isNetAvail()) {
                try {
                    logEvent("IntAdNoNet");
                } catch (Throwable t) {
                }
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                addEventParams(params);
                logEvent("IntAd", params);
            }

            lastAdTime = SystemClock.uptimeMillis();
            internalAdCount++;
            storeLastAdNet("Internal", "D");
            return true;
        } catch (Throwable t) {
            try {
                mwActivity.internalAdSkipAction(null);
            } catch (Throwable t1) {
                t1.printStackTrace();
            }
        }
        return false;
    }

    //******************************
    // BANNER DISPLAY
    //*********************************

    protected View getBanner(Activity callingActivity) {
        // Banner and native requests go straight to their single tier; without one they return
        // null or false, and exceptions become critical errors.
        try {
            if (bannerTier == null)
                return null;
            return bannerTier.getBanner(callingActivity);
        } catch (Throwable t) {
            logCriticalError("Exception in getBanner", t);
            return null;
        }
    }

    protected void clearBanner() {
        try {
            if (bannerTier != null)
                bannerTier.clearBanner();
        } catch (Throwable t) {
            logCriticalError("Exception in clearBanner", t);

        }
    }

    //***************************
    // NATIVE AD CALL
    //*************************

    public boolean getNative(Activity activity, ACNativeAdRequest request) {
        try {
            if (nativeTier == null)
                return false;

            return nativeTier.getNative(activity, request);
        } catch (Throwable t) {
            logCriticalError("Exception in getNative", t);
            return false;
        }
    }

    //************************
    // STATIC CALLBACKS FOR INTERNAL
    //********************************

    protected static void internalDismissed() {
        // Forward to the most recently constructed controller; nothing happens before one exists.
        if (_instance != null)
            _instance.internalAdDismiss();
    }

    protected static void internalAdClicked() {
        if (_instance != null)
            _instance.internalAdClick();
    }

    public void internalAdClick() {
        internalClick = true;
        reportClick(null);
    }

    /**
     * Clears internalAdShowing before the shared dismissal handling, which logs the internal ad
     * and schedules nothing because the source is null.
     */
    public void internalAdDismiss() {
        internalAdShowing = false;
        adDismissed(null, false);
    }

    /**
     * Returns the live map itself, not a copy.
     */
    public HashMap<String, MWAdNetAdapter> getSourcesByName() {
        return sourcesByName;
    }

    public Activity getActivity() {
        return activity;
    }

    public Boolean getNewDay() {
        return newDay;
    }

    public AdParams2 getAdParams() {
        return adParams;
    }

    public ArrayList<MWAdNetAdapter> getSources() {
        return sources;
    }

    public int getAdsShown() {
        return adsShown;
    }

    public int getRealAds() {
        return realAds;
    }

    public int getMinAdTime() {
        return minAdTime;
    }

    /**
     * Must run before an internal ad activity is started, so the pause and stop that follow are
     * ignored here; the host is told through its own setNoStartStop.
     */
    protected void setNoStartStop() {
        adStopStart = true;
        // inform MWActivity that an ad activity is about to show
        mwActivity.setNoStartStop();
    }

}
