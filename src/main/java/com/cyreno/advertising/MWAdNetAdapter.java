/*
 * Base class for one ad-network source. It turns that source's JSON config into limits and filters
 * that can mark the source unusable, and gives subclasses hooks to override, such as request,
 * display and isAdReady. preRequest and preDisplay wrap those hooks and arm a dead-man timer on
 * the controller's handler. If no callback arrives before the timer fires, the request is treated
 * as failed. The requestSuccess, requestError and adRewarded callbacks may arrive on any thread
 * and are reposted to the UI thread before the controller is told. Attempt, session and
 * daily-display counters decide when disableAdapter takes the source out of service.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWAdNetAdapter {
	protected final String TAG = "MWAdNetAdapter";

	protected boolean testMode;

	protected JSONObject adapterParams;
	protected String netName;
	protected String netID;
	protected String zoneID;
	protected String sourceName;
	/**
	 * Failed requests still allowed, read from "attempts" (default 2). requestError lowers it
	 * outside test mode and disables the adapter once it drops below 1.
	 */
	protected int attempts;
	protected boolean wifi;
	protected boolean tablet;
	protected boolean phone;
	/**
	 * A value of 0 means no daily cap. A positive cap is checked against savedDailyDisplays plus
	 * this session's displays.
	 */
	protected int dailyCap;
	/**
	 * Displays already made today by earlier runs, loaded from SharedPreferences in verifyAdapter.
	 */
	protected int savedDailyDisplays;
	protected int sessionCap;
	protected int adType;
	protected boolean banners;
	/**
	 * Set by processInGeo whenever a country is known; an exgeo list is then rejected as a config
	 * error.
	 */
	protected boolean inGeo;
	protected boolean inDevice;
	protected MWAdNetController controller;
	protected Activity activity;
	/**
	 * Set by preRequest and cleared by the success and error callbacks. While it is set, a second
	 * preRequest is refused.
	 */
	protected boolean requestInProgress;
	protected boolean rewarded;
	/**
	 * True only while request() runs inside preRequest. A requestError arriving on the main thread
	 * in that window is delayed by 500 ms so preRequest can finish its own bookkeeping first.
	 */
	protected boolean inPrerequest;
	protected int displays;
	protected int requests;
	protected int fills;
	protected int requiredLevel;
	protected long requestStartTime;
	protected long responseTime;
	protected long displayTime;
	protected long dismissTime;
	protected boolean clicked;
	protected boolean dismissed;
	protected boolean errorReceived;
	/**
	 * preRequest, preDisplay and the callbacks all do nothing useful while this is false.
	 */
	public boolean enabled;
	/**
	 * Set by the config filters and by verifyAdapter; init stops before adapterInit once it is
	 * true.
	 */
	public boolean unusable;
	/**
	 * Cleared at each preRequest. When a subclass sets it, it is appended to the last-ad-net
	 * record on request and on display.
	 */
	protected String adID;
	protected boolean backup;
	/**
	 * Parsed from the "pricefloor" string; a missing or unparsable value leaves it at 0.
	 */
	protected double priceFloor;
	protected boolean bidder;
	protected boolean nativeAds;
	protected String keywords;

	protected String requestErrorMsg;

	/**
	 * Default for getSupportedLevel; a config "level" above the supported level makes the source
	 * unusable.
	 */
	private static final int MAXLEVEL = 15;

	protected MWAdNetTier activeTier;

	protected static boolean amazonConfigured;

	/**
	 * Created on first addTier.
	 */
	protected ArrayList<MWAdNetTier> tiers;

	public boolean isInGeo() {
		return inGeo;
	}

	// override these methods in the subclass
	public String getSDKVersion() {
		return "unknown";
	}

	public int getSupportedLevel() {
		return MAXLEVEL; 
	}

	public void addInfoToEvent(HashMap<String, Object> eventMap) { // can be used to add specific fields to an event

	}
	
	public boolean shouldCheckNetID() { return true; }

	public void adapterInit(JSONObject adapterParams) {

	}

	public boolean request() { // return false if the request cannot be made, otherwise should return true and immediately attempt to initialize the ad host
		return false;
	}

	public boolean startNet() { // return false if the network cannot be initialized; return true otherwise
		return false;
	}

	public boolean preemptDeadman() { // return false unless there is a reason not to shut down the net when the dead man timer expires
		return false;
	}

	public boolean supportsBanners() {
		return false;
	}

	public boolean supportsBidder() {
		return false;
	}

	public boolean supportsNative() {
		return false;
	}

	public void nativeDisplayFinished(ACNativeAdRequest nativeReq) {

	}

	public boolean getNative(ACNativeAdRequest bidderReq) {
		return false;
	}

	public View getBanner(Activity activity) {
		return null;
	}

	public void clearBanner() {

	}

	public boolean display() {
		return false;
	}

	public boolean onBackPressed() {
		return false;
	}

	public boolean doesNotifyOfReward() {
		return false;
	}

	/**
	 * Reports the floor only when it is positive and an ad is ready. For example, a floor of 1.5
	 * with a ready ad gives 1.5; anything else gives 0.
	 */
	public double getAdPrice() {
		if (priceFloor > 0.0d && isAdReady()) {
			return priceFloor;
		}
		return 0.0d;
	}

	public boolean isAdReady() {
		return false;
	}

	public String getAdResponseInfo() {
		return null;
	}

	public void revokeConsent() {
		
	}
	
	public void onStart() {
		
	}
	
	public void onStop() {
		
	}

	public void onPause() {

	}

	public void onResume() {
		
	}

	public String getSupportInfo() {
		return netName;
	}

	/**
	 * Duplicates, judged by equals, are not added twice.
	 */
	protected void addTier(MWAdNetTier tier) {
		if (tiers == null) {
			tiers = new ArrayList<MWAdNetTier>();
		}
		if (tiers.contains(tier) == false) {
			tiers.add(tier);
		}
	}

	protected void removeTier(MWAdNetTier tier) {
		if (tiers != null) {
			tiers.remove(tier);
		}
	}

	/**
	 * Value is in minutes; 0 or less means startExpirationTimer arms no timer.
	 */
	public int getAdExpirationTime() {
		return 0;
	}

	protected void clearAdExpiredTimer() {
		if (controller != null) {
			try {
				if (controller.getHandler() != null) {
					controller.getHandler().removeCallbacks(ExpireAdTask);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * adapterInit runs after processParams and before verifyAdapter, so the subclass hook sees the
	 * parsed fields. Anything verifyAdapter checks, such as netName, can still be filled in by the
	 * hook.
	 */
	protected final void init(MWAdNetController controller, Activity activity, JSONObject adapterParams, boolean testMode) {
		this.controller = controller;
		this.activity = activity;
		this.testMode = testMode;
		this.adapterParams = adapterParams;

		processParams(adapterParams);

		// A missing netid makes the source unusable unless the subclass turns off this check.
		if (netID == null && shouldCheckNetID()) {
			unusable = true;
			controller.logConfigError("netid is missing source=" + sourceName);
			return;
		}

		// Any filter in processParams may have set unusable; adapterInit is then never called.
		if (unusable == true) {
			return;
		}

		adapterInit(adapterParams);

		if (netID != null) log("   netid=" + netID);

		verifyAdapter();

		// Default text logged by requestError. A subclass may replace it to log a more specific
		// cause.
		requestErrorMsg = "No Ad";
	}

	/**
	 * Uses error level so the lines show up under the default log filters, but only when the
	 * controller's logging flag is on.
	 */
	protected final void log(String str) {
		if (MWAdNetController.logging) {
			if (netName != null) {
				Log.e(TAG, netName + ":" + sourceName + ": " + str);
			} else {
				Log.e(TAG, sourceName + ": " + str);
			}
		}
	}

	protected final void clearDeadMan() {
		log("clearDeadman");

		if (controller != null) {
			try {
				if (controller.getHandler() != null) {
					controller.getHandler().removeCallbacks(DeadManTask);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Backup sources get twice the base timeout. For example, deadmanTime 10000 gives 20000 ms for
	 * a backup and 10000 ms otherwise.
	 */
	protected final void setDeadMan() {
		log("setDeadMan");

		if (controller != null && controller.getHandler() != null) {
			if (backup) {
				controller.getHandler().postDelayed(DeadManTask, controller.deadmanTime * 2);
			} else {
				controller.getHandler().postDelayed(DeadManTask, controller.deadmanTime);
			}
		}
	}
	
	/**
	 * Replaces any pending timer with half the base time counted from now, whether or not the
	 * source is a backup. For example, 10000 gives 5000 ms.
	 */
	protected final void extendDeadMan() {
		log("extendDeadMan");
		
		clearDeadMan();
		
		if (controller != null && controller.getHandler() != null) {
			controller.getHandler().postDelayed(DeadManTask, controller.deadmanTime / 2);
		}
	}

	/**
	 * Checks run in order, and the first failure marks the source unusable and stops the rest.
	 */
	protected final void verifyAdapter() {
		if (sourceName == null || netName == null) {
			unusable = true;
			controller.logConfigError("Adapter missing source or net name");
			return;
		}

		if (controller.isNetDisabled(netName)) {
			unusable = true;
			log("Disabled by Disable param");
			return;
		}

		// The config flags say whether the source may run on each device class; the controller's
		// static flag says which class this device is.
		if (tablet == false && MWAdNetController.tablet == true) {
			unusable = true;
			log("disabled on tablet");
			return;
		}

		if (phone == false && MWAdNetController.tablet == false) {
			unusable = true;
			log("disabled on phone");
			return;
		}

		// The daily cap is skipped in test mode. On a new day the stored count is reset to 0;
		// otherwise it is loaded. If preferences fail, the previous in-memory value is kept.
		if (dailyCap > 0 && testMode == false) {
			try {
				SharedPreferences preferences = activity.getSharedPreferences("MWAds2", Context.MODE_PRIVATE);

				if (controller.getNewDay()) {
					savedDailyDisplays = 0;
					SharedPreferences.Editor editor = preferences.edit();
					// This key must match the one written by updateDailyDisplays.
					editor.putInt(sourceName + "ADailyDisplays", 0);
					editor.commit();
				} else {
					savedDailyDisplays = preferences.getInt(sourceName + "ADailyDisplays", 0);
				}
			} catch (Throwable t) {

			}

			// For example, dailyCap 3 with 3 saved displays makes the source unusable for the rest
			// of the day.
			if (savedDailyDisplays >= dailyCap) {
				unusable = true;
				log("daily cap met");
				return;
			}
		}
	}

	/**
	 * Marks the source unusable only when both the controller's unity flag and
	 * alwaysFinishActivitiesOptionEnabled are set.
	 */
	protected void checkUnity() {
		if (controller.unity && controller.alwaysFinishActivitiesOptionEnabled) {
			log("disabled, Unity and don't keep activities");
			unusable = true;
		}
	}

	/**
	 * Removes its own pending post first, then runs expireAd. Any exception is swallowed so the
	 * handler thread is not disturbed.
	 */
	private Runnable ExpireAdTask = new Runnable() {
		@Override
		public void run() {
			try {
				controller.getHandler().removeCallbacks(ExpireAdTask);
				expireAd();
			} catch (Throwable e) {

			}
		}
	};

	/**
	 * Fires when the network has given no answer within the dead-man time. Unless preemptDeadman
	 * vetoes it, the task reports a request error, zeroes responseTime and takes the source out of
	 * service. It then logs a critical error and a DeadNet event.
	 */
	private Runnable DeadManTask = new Runnable() {
		@Override
		public void run() {
			try {
				controller.getHandler().removeCallbacks(DeadManTask);
			} catch (Throwable t) {
				// do nothing
			}

			if (preemptDeadman()) {
				return;
			}

			requestError();
			responseTime = 0;
			disableAdapter();

			controller.logCriticalError("Dead man timer expired source: " + sourceName, null);

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("Net", netName);
			controller.logEvent("DeadNet", map);
		}
	};

	/**
	 * Stores the full count for today. For example, 2 saved plus 1 display this session stores 3.
	 */
	private void updateDailyDisplays() {

		try {
			SharedPreferences preferences = activity.getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(sourceName + "ADailyDisplays", savedDailyDisplays + displays);
			editor.commit();
		} catch (Throwable t) {

		}
	}

	/**
	 * A missing or non-integer value gives the default. A negative value is logged as a config
	 * error but is still returned.
	 */
	protected int getPositiveIntParam(JSONObject jobj, String name, int defaultValue) {
		int result;

		try {
			result = jobj.getInt(name);

			if (result < 0) {
				controller.logConfigError("negative value for " + name + " Source:" + sourceName);
			}
		} catch (Throwable t) {
			result = defaultValue;
		}

		return result;
	}

	/**
	 * Runs after processInGeo in processParams. When an ingeo list is present, the exgeo list is
	 * ignored. With no known country, nothing is filtered.
	 */
	protected final void processExGeo(JSONArray array) {
		String localCountry = controller.getAdParams().getCountry();

		if (localCountry == null) {
			return;
		}

		if (inGeo == true) {
			controller.logConfigError("cannot have exgeo with ingeo Source: " + sourceName);
			return;
		}

		for (int i = 0; i < array.length(); i++) {
			try {
				String country = array.getString(i);
				if (country.equalsIgnoreCase(localCountry)) {
					unusable = true;
					log("exgeo: unusable in current country: " + localCountry);
					return;
				}
			} catch (Throwable t) {

			}
		}
	}

	/**
	 * Starts unusable and becomes usable only on a case-insensitive country match. An empty list
	 * leaves the source unusable.
	 */
	protected final void processInGeo(JSONArray array) {
		String localCountry = controller.getAdParams().getCountry();

		if (localCountry == null) {
			return;
		} else {
			// unusable until we find a match
			inGeo = true;
			unusable = true;
		}

		if (array.length() == 0) {
			controller.logConfigError("ingeo contains no countries Source:" + sourceName);
			return;
		}

		for (int i = 0; i < array.length(); i++) {
			try {
				String country = array.getString(i);

				if (country.equalsIgnoreCase(localCountry)) {
					unusable = false;
					return;
				}
			} catch (Throwable t) {

			}
		}

		log("ingeo: not useable in current country: " + localCountry);
	}

	/**
	 * Matches Build.MODEL case-insensitively; it is skipped when an indevice list has already been
	 * applied.
	 */
	protected final void processExDevice(JSONArray array) {
		String localDevice = Build.MODEL;

		if (localDevice == null) {
			return;
		}

		if (inDevice == true) {
			controller.logConfigError("cannot have exdevice with indevice Source: " + sourceName);
			return;
		}

		for (int i = 0; i < array.length(); i++) {
			try {
				String device = array.getString(i);
				if (device.equalsIgnoreCase(localDevice)) {
					unusable = true;
					log("exdevice: unusable: " + localDevice);
					return;
				}
			} catch (Throwable t) {

			}
		}
	}

	/**
	 * Same scheme as processInGeo, but against Build.MODEL. For example, list ["Pixel 7"] leaves
	 * the source usable only when the model equals "Pixel 7", ignoring case.
	 */
	protected final void processInDevice(JSONArray array) {
		String localDevice = Build.MODEL;

		if (localDevice == null) {
			return;
		} else {
			// unusable until we find a match
			inDevice = true;
			unusable = true;
		}

		if (array.length() == 0) {
			controller.logConfigError("indevice contains no devices Source:" + sourceName);
			return;
		}

		for (int i = 0; i < array.length(); i++) {
			try {
				String device = array.getString(i);
				if (device.equalsIgnoreCase(localDevice)) {
					unusable = false;
					return;
				}
			} catch (Throwable t) {

			}
		}

		log("indevice: not useable: " + localDevice);
	}

	/**
	 * An empty list means no restriction. An unknown user gender disables the source. Entries
	 * other than M or F are logged but do not stop the search.
	 */
	protected final void processGender(JSONArray array) {
		if (array.length() == 0) {
			return;
		}

		String gender = controller.mwGender;

		if (gender == null) {
			unusable = true;
			log("disabled, user gender unknown");
			return;
		}

		for (int i = 0; i < array.length(); i++) {
			try {
				String config = array.getString(i);
				if (config.equalsIgnoreCase(gender)) {
					return;
				} else if (!config.equalsIgnoreCase("M") && !config.equalsIgnoreCase("F")) {
					controller.logConfigError(sourceName + ": invalid gender value");
				}
			} catch (Throwable t) {

			}
		}

		unusable = true;
		log("disabled, gender does not match");
	}

	/**
	 * An empty list means no restriction; only the four listed bucket strings are treated as valid
	 * config.
	 */
	protected final void processAgeRange(JSONArray array) {
		if (array.length() == 0) {
			return;
		}

		String range = controller.mwAgeRange;

		if (range == null) {
			unusable = true;
			log("disabled, user age range unknown");
			return;
		}

		for (int i = 0; i < array.length(); i++) {
			try {
				String config = array.getString(i);
				if (config.equalsIgnoreCase(range)) {
					return;
				} else if (!config.equalsIgnoreCase("18-34") && !config.equalsIgnoreCase("35-44") && !config.equalsIgnoreCase("45-55") && !config.equalsIgnoreCase("56+")) {
					controller.logConfigError(sourceName + ": invalid agerange value");
				}
			} catch (Throwable t) {

			}
		}

		unusable = true;
		log("disabled, age range does not match");
	}

	/**
	 * Compares against the default locale's language code, such as "en", ignoring case. An empty
	 * list means no restriction.
	 */
	protected final void processLanguage(JSONArray array) {
		Locale.getDefault();

		if (array.length() == 0) {
			return;
		}

		String language = null;
		try {
			language = Locale.getDefault().getLanguage();
		} catch (Throwable t) {
			// do nothing
		}

		if (language == null) {
			unusable = true;
			log("disabled, language unknown");
			return;
		}

		for (int i = 0; i < array.length(); i++) {
			try {
				String config = array.getString(i);
				if (config.equalsIgnoreCase(language)) {
					return;
				}
			} catch (Throwable t) {

			}

		}

		unusable = true;
		log("disabled, language does not match");
	}

	/**
	 * Only logs config errors; a badly formed netid does not by itself make the source unusable.
	 */
	private void checkNetID() {
		if (netID == null) {
			return;
		}

		if (netID.length() < 2) {
			controller.logConfigError("netid is less than 2 charcters source: " + sourceName);
			return;
		}

		if (netID.charAt(0) == ' ') {
			controller.logConfigError("netid has a leading space source: " + sourceName);
		}

		if (netID.charAt(netID.length() - 1) == ' ') {
			controller.logConfigError("netid has a trailing space source: " + sourceName);
		}
	}

	private void checkZoneID() {
		if (zoneID == null) {
			return;
		}

		if (zoneID.length() < 2) {
			controller.logConfigError("zoneid is less than 2 charcters source: " + sourceName);
			return;
		}

		if (zoneID.charAt(0) == ' ') {
			controller.logConfigError("zoneid has a leading space source: " + sourceName);
		}

		if (zoneID.charAt(zoneID.length() - 1) == ' ') {
			controller.logConfigError("zoneid has a trailing space source: " + sourceName);
		}
	}

	/**
	 * Needs an exact, case-sensitive match with getSDKVersion to disable the source.
	 */
	protected final void processDisableSDK(JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			try {
				String sdkVersion = array.getString(i);
				if (sdkVersion.equals(getSDKVersion())) {
					unusable = true;
					log("disable sdk for version " + sdkVersion);
					return;
				}
			} catch (Throwable t) {

			}
		}
	}

	/**
	 * Returns null if the package info cannot be read, which makes parseKeywords drop the av
	 * token.
	 */
	private String getAppVersion() {
		try {
			String packageName = activity.getPackageName();
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
			return pInfo.versionName;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Splits on commas; StringTokenizer skips empty tokens. Known placeholder tokens are replaced
	 * with live device values, and other tokens are copied unchanged. idfa and av are dropped when
	 * no value is available. For example, "h:%d,foo" on a 1920-pixel-high screen gives
	 * "h:1920,foo".
	 */
	private String parseKeywords(String str) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		StringTokenizer st = new StringTokenizer(str, ",");
		StringBuffer sb = new StringBuffer();

		while (st.hasMoreTokens()) {
			String token = st.nextToken();

			if (token.startsWith("h:%d")) {
				if (sb.length() > 0) {
					sb.append(",");
				}

				sb.append("h:" + dm.heightPixels);
			} else if (token.startsWith("w:%d")) {
				if (sb.length() > 0) {
					sb.append(",");
				}

				sb.append("w:" + dm.widthPixels);
			} else if (token.startsWith("bundle:%s")) {
				if (sb.length() > 0) {
					sb.append(",");
				}

				sb.append("bundle:" + activity.getPackageName());
			} else if (token.startsWith("idfa:%s")) {
				if (controller.deviceAdvertisingID != null) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append("idfa:" + controller.deviceAdvertisingID);
				}
			} else if (token.startsWith("osv:%s")) {
				if (sb.length() > 0) {
					sb.append(",");
				}

				sb.append("osv:" + android.os.Build.VERSION.RELEASE);
			} else if (token.startsWith("sdk:%s")) {
				if (sb.length() > 0) {
					sb.append(",");
				}

				sb.append("sdk:" + getSDKVersion());
			} else if (token.startsWith("av:%s")) {
				String av = getAppVersion();

				if (av != null) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append("av:" + av);
				}
			} else if (token.startsWith("ac2:%s")) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append("ac2:" + controller.version);
			} else {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(token);
			}
		}

		// Results of 3 characters or fewer are treated as empty and give null.
		if (sb.length() > 3) {
			return sb.toString();
		} else {
			return null;
		}
	}

	/**
	 * Reads the config in a fixed order. A bad name, too high a level, both device classes off,
	 * limited ad tracking or a failed androidgo rule each return early. From the geo lists on,
	 * every filter runs even after an earlier one has set unusable.
	 */
	protected final void processParams(JSONObject params) {
		try {
			sourceName = params.getString("name");
		} catch (Throwable t) {
			controller.logConfigError("Problem with Source name attribute");
			unusable = true;
			return;
		}

		if (sourceName == null || sourceName.length() == 0) {
			controller.logConfigError("Source missing name attribute");
			unusable = true;
			return;
		}

		try {
			netID = params.getString("netid");
		} catch (Throwable t) {
			netID = null;
		}

		checkNetID();

		try {
			zoneID = params.getString("zoneid");
		} catch (Throwable t) {
			zoneID = null;
		}

		checkZoneID();

		// For example, "level" 16 against the default supported level of 15 makes the source
		// unusable.
		requiredLevel = getPositiveIntParam(params, "level", 1);

		if (requiredLevel > getSupportedLevel()) {
			unusable = true;
			log("adapter not usable: required level too high");
			return;
		}

		attempts = getPositiveIntParam(params, "attempts", 2);
		sessionCap = getPositiveIntParam(params, "sessioncap", 0);
		dailyCap = getPositiveIntParam(params, "dailycap", 0);
		adType = getPositiveIntParam(params, "adtype", 2);

		// Only the exact value 1 turns these flags on. For wifi any other value means false; for
		// tablet and phone a missing value defaults to 1.
		if (getPositiveIntParam(params, "wifi", 0) == 1) {
			wifi = true;
		} else {
			wifi = false;
		}

		if (getPositiveIntParam(params, "tablet", 1) == 1) {
			tablet = true;
		} else {
			tablet = false;
		}

		if (getPositiveIntParam(params, "phone", 1) == 1) {
			phone = true;
		} else {
			phone = false;
		}

		if (phone == false && tablet == false) {
			controller.logConfigError("phone and tablet both zero Source:" + sourceName);
			unusable = true;
			return;
		}

		// disable if user has limited ad tracking
		if (controller.limitAdTracking && getPositiveIntParam(params, "limit", 0) == 1) {
			unusable = true;
			log("adapter not usable: ad tracking limited");
			return;
		}

		// check android go enables/disables
		int androidgo = getPositiveIntParam(params, "androidgo", 0);

		// 0 means off on Android Go, 1 means only on Android Go, and 2 means everywhere. Any other
		// value is logged and allowed.
		switch (androidgo) {
			case 0:
				// on by default; unless this is android go
				if (MWAdNetController.AndroidGo) {
					unusable = true;
					log("adapter not usable on Android Go");
					return;
				}
				break;
			case 1:
				// only use on Android Go
				if (MWAdNetController.AndroidGo == false) {
					unusable = true;
					log("adapter only usable on Android Go");
					return;
				}
				break;
			case 2:
				// on regardless of what type of device
				break;
			default:
				controller.logConfigError("androidgo invalid value:" + androidgo + " Source:" + sourceName);
				break;
		}

		// process geo-related params
		JSONArray array = null;
		try {
			array = params.getJSONArray("ingeo");
		} catch (Throwable t) {
			array = null;
		}

		if (array != null) {
			processInGeo(array);
		}

		array = null;
		try {
			array = params.getJSONArray("exgeo");
		} catch (Throwable t) {
			array = null;
		}
		if (array != null) {
			processExGeo(array);
		}

		array = null;
		try {
			array = params.getJSONArray("indevice");
		} catch (Throwable t) {
			array = null;
		}
		if (array != null) {
			processInDevice(array);
		}

		array = null;
		try {
			array = params.getJSONArray("exdevice");
		} catch (Throwable t) {
			array = null;
		}
		if (array != null) {
			processExDevice(array);
		}

		// process gender params
		array = null;
		try {
			array = params.getJSONArray("gender");
		} catch (Throwable t) {
			array = null;
		}
		if (array != null) {
			processGender(array);
		}

		// process agerange params
		array = null;
		try {
			array = params.getJSONArray("agerange");
		} catch (Throwable t) {
			array = null;
		}
		if (array != null) {
			processAgeRange(array);
		}

		// process language params
		array = null;
		try {
			array = params.getJSONArray("language");
		} catch (Throwable t) {
			array = null;
		}
		if (array != null) {
			processLanguage(array);
		}

		// process disable sdk params
		array = null;
		try {
			array = params.getJSONArray("disablesdk");
		} catch (Throwable t) {
			array = null;
		}
		if (array != null) {
			processDisableSDK(array);
		}

		// get price floor if it exists
		priceFloor = 0.0d;
		try {
			String pf = params.getString("pricefloor");
			if (pf != null) {
				priceFloor = Double.parseDouble(pf);
			}
		} catch (Throwable t) {
			// do nothing
		}

		// get keywords
		try {
			String req = params.getString("keywords");
			// Keyword strings of 3 characters or fewer are ignored, and keywords keeps its earlier
			// value.
			if (req != null && req.length() > 3) {
				keywords = parseKeywords(req);
			}
		} catch (Throwable t) {
			keywords = null;
		}
	}

	/**
	 * Compares thread ids with the main looper's thread. If the check itself throws, it answers
	 * true, so callers run the work inline.
	 */
	public boolean isFromMainThread() {
		boolean result = true;
		try {
			if (Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
				result = false;
			}
		} catch (Throwable t) {
			return true;
		}

		return result;
	}

	/**
	 * The guards run first. State and the dead-man timer are set before request() so that
	 * callbacks fired during the call see a request in progress. An exception disables the
	 * adapter. A false result clears the progress flag and the timer.
	 */
	public final boolean preRequest(MWAdNetTier tier) {
		log("preRequest");
		clearAdExpiredTimer();

		if (enabled == false) {
			log("adapter not enabled, cannot request");
			return false;
		}

		// check for already in progress
		if (requestInProgress) {
			log("* * * WARNING, request already in progress * * *");
			return false;
		}

		// check wifi
		if (wifi && !controller.isWifiAvail()) {
			log("request not done, no wifi");
			return false;
		}

		adID = null;
		errorReceived = false;
		requestInProgress = true;
		inPrerequest = true;
		activeTier = tier;

		boolean result;

		try {
			setDeadMan();
			controller.mwActivity.setCrashString("req", netName);
			requestStartTime = System.currentTimeMillis();
			result = request();
		} catch (Throwable t) {
			controller.logCriticalError("* exception in request for " + netName, t);
			requestInProgress = false;
			clearDeadMan();
			disableAdapter();
			inPrerequest = false;
			return false;
		}

		// Counted for both true and false results, but not when request() throws.
		requests++;

		if (result) {
			// If the adapter was disabled or an error was recorded while request() ran, false is
			// returned without clearing requestInProgress or the timer.
			if (errorReceived || enabled == false) {
				inPrerequest = false;
				return false;
			}
		} else {
			requestInProgress = false;
			clearDeadMan();
		}

		inPrerequest = false;

		return result;
	}

	/**
	 * Resets the per-display click and dismiss flags so that adDismissed acts once for this
	 * display.
	 */
	public final boolean preDisplay(MWAdNetTier tier) {
		boolean result;

		log("preDisplay");
		clearAdExpiredTimer();

		if (enabled == false) {
			log("adapter not enabled, cannot display");
			return false;
		}

		clicked = false;
		dismissed = false;
		activeTier = tier;

		try {
			controller.mwActivity.setCrashString("disp", netName);
			result = display();
		} catch (Throwable t) {
			controller.logCriticalError("", t);
			disableAdapter();
			return false;
		}

		// A successful display records the time, writes the last-ad-net entry with mark "D" and
		// counts the display. The daily count is saved at once so a restart still respects the
		// cap.
		if (result == true) {
			displayTime = System.currentTimeMillis();
			if (controller != null) {
				if (adID != null) {
					controller.storeLastAdNet(getSupportInfo() + " " + adID, "D");
				} else {
					controller.storeLastAdNet(getSupportInfo(), "D");
				}
			}
			displays += 1;

			if (dailyCap > 0) {
				updateDailyDisplays();
			}
		}

		return result;
	}

	public void expireAd() {
		adExpired();
	}

	/**
	 * Converts minutes to milliseconds and replaces any pending expiry. For example, 30 minutes
	 * gives 1,800,000 ms.
	 */
	protected void startExpirationTimer() {
		int expirationTime = getAdExpirationTime();

		if (expirationTime > 0) {
			long timeoutVal = (long) expirationTime * 60l * 1000l;
			clearAdExpiredTimer();

			if (controller != null && controller.getHandler() != null) {
				controller.getHandler().postDelayed(ExpireAdTask, timeoutVal);
			}
		}
	}

	/**
	 * Clears the expiry timer and the enabled flag before the controller removes the source, so
	 * later callbacks find it disabled.
	 */
	public final void disableAdapter() {
		log("disableAdapter");
		clearAdExpiredTimer();
		enabled = false;
		if (controller != null) {
			controller.takeSourceOutOfService(this);
		}
	}

	/**
	 * Acts only once per display. Rewarded ads whose network gives no reward callback are rewarded
	 * on dismissal. Caps are checked outside test mode; for example, sessionCap 2 disables the
	 * source after the second dismissal.
	 */
	public void adDismissed() {
		if (dismissed) {
			return;
		} else {
			log("adDismissed");
		}

		dismissed = true;
		dismissTime = System.currentTimeMillis();

		controller.adDismissed(this, false);

		if (rewarded == true && doesNotifyOfReward() == false) {
			adRewarded();
		}

		// check session and daily caps
		if (testMode == false) {
			if (sessionCap > 0 && displays >= sessionCap) {
				log("session cap reached");
				disableAdapter();
			}

			if (dailyCap > 0 && (displays + savedDailyDisplays >= dailyCap)) {
				log("daily cap reached");
				disableAdapter();
			}
		}

	}

	protected final void reportClick() {
		log("reportClick");
		controller.reportClick(this);
		clicked = true;
	}

	private Runnable adRewardedTask = new Runnable() {
		@Override
		public void run() {
			log("adRewardedTask");

			try {
				controller.getHandler().removeCallbacks(adRewardedTask);
			} catch (Throwable t) {
				t.printStackTrace();
			}

			adRewarded();
		}
	};

	/**
	 * Reposts itself to the UI thread when called from another thread, so the controller only
	 * hears of rewards on the main thread.
	 */
	protected final void adRewarded() {
		if (!isFromMainThread()) {
			log("adRewarded not on main thread");

			try {
				activity.runOnUiThread(adRewardedTask);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			return;
		}

		controller.adRewarded(this);
	}

	private Runnable requestSuccessTask = new Runnable() {
		@Override
		public void run() {
			log("requestSuccessTask");

			try {
				controller.getHandler().removeCallbacks(requestSuccessTask);
			} catch (Throwable t) {
				t.printStackTrace();
			}

			requestSuccess();
		}
	};

	/**
	 * responseTime is measured before the thread hop, so it reflects when the callback arrived. A
	 * success after the dead-man task already cleared requestInProgress is logged as a critical
	 * error and ignored.
	 */
	public void requestSuccess() {

		// may be called from any thread; work is moved to the main thread
		
		responseTime = System.currentTimeMillis() - requestStartTime;

		if (!isFromMainThread()) {
			log("requestSuccess not on main thread");

			try {
				activity.runOnUiThread(requestSuccessTask);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			return;
		}

		log("requestSuccess");

		clearDeadMan();

		if (requestInProgress == false) {
			controller.logCriticalError("requestSuccess: request not in progress source=" + sourceName, null);
			return;
		}

		requestInProgress = false;

		// The last-ad-net entry is written even when the adapter has since been disabled. Fills
		// and the expiry timer only count for an enabled adapter.
		if (controller != null) {
			if (adID != null) {
				controller.storeLastAdNet(netName + " " + adID, "R");
			} else {
				controller.storeLastAdNet(netName, "R");
			}
		}

		if (enabled == false) {
			log("adapter not enabled, requestSuccess not done");
			return;
		}

		fills++;

		if (controller != null) {
			startExpirationTimer();
			controller.requestSuccess(this);
		}
	}

	private Runnable requestErrorTask = new Runnable() {
		@Override
		public void run() {
			log("requestErrorTask");
			try {
				controller.getHandler().removeCallbacks(requestErrorTask);
			} catch (Throwable t) {
				t.printStackTrace();
			}

			requestError();
		}
	};

	/**
	 * Defers itself by 500 ms while preRequest is still inside request(), then checks again.
	 * Outside test mode each error costs one attempt. For example, with attempts 2 the second
	 * error leaves 0, so enabled is cleared before the controller is told and the source is then
	 * taken out of service.
	 */
	public final void requestError() {

		// may be called from any thread; work is moved to the main thread
		
		responseTime = System.currentTimeMillis() - requestStartTime;

		if (!isFromMainThread()) {
			log("requestError not on main thread");

			try {
				activity.runOnUiThread(requestErrorTask);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			return;
		}

		if (inPrerequest) {
			log("inPrerequest is true");
			try {
				controller.getHandler().postDelayed(requestErrorTask, 500l);
			} catch (Throwable t) {
				t.printStackTrace();
			}

			return;
		}

		errorReceived = true;

		if (requestErrorMsg != null) {
			log("requestError: " + requestErrorMsg);
		} else {
			log("requestError");
		}

		clearDeadMan();

		if (requestInProgress == false) {
			controller.logCriticalError("requestError: request not in progress source=" + sourceName, null);
			return;
		}

		requestInProgress = false;

		if (enabled == false) {
			log("adapter not enabled, requestError not done");
			return;
		}

		if (testMode == false) {
			attempts--;

			if (attempts < 1) {
				enabled = false;
			}
		}

		if (controller != null) {
			controller.requestError(this);
		}

		if (testMode == false && attempts < 1) {
			disableAdapter();
		}
	}

	/**
	 * Ignored once the adapter is disabled. Otherwise the tier that last used this adapter is told
	 * before the controller.
	 */
	public void adExpired() {
		log("adExpired");

		clearAdExpiredTimer();

		if (enabled == false) {
			return;
		}

		if (activeTier != null) {
			activeTier.adExpired(this);
		}

		controller.adExpired(this);
	}
}
