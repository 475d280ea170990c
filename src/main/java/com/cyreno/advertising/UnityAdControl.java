/*
 * Connects a Unity game to the ad controller AdControl2. The constructor stores the activity and
 * listener, then builds the controller on the UI thread. The public methods pass display, banner,
 * native-ad and ad-parameter calls through to that controller, and the controller's callbacks
 * (dismiss, reward, click, logging, request results) go back to the listener. Both a delayed check
 * and paramsChanged report to the listener when ad parameters are ready. displayAd and
 * displayRewardedAd start a two-stage timeout that reports adDisplayTimeout if no ad is showing. A
 * native ad moves through request, image download on a background thread, polling, display and
 * finish, all held in the nativeAdRequest field.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.mopub.common.util.Drawables;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.StaticNativeAd;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityAdControl implements MWActivity, ParamListener, MWAdEvents, AdTestListener2
{
	private Activity activity;
	private boolean sounds;
	/**
	 * Set to the most recently constructed object; the constructor's UI-thread setup reads it when
	 * that runnable runs, not when it was posted.
	 */
	protected static UnityAdControl instance;
	/**
	 * Set only by notifyUnityReady and only when a listener exists; adparamsReadyCheck reads it so
	 * the delayed check does not report readiness a second time.
	 */
	private boolean adparamsReadyCalled;
	private UnityAdControlListener unityListener;
	/**
	 * logging and demoAds are remembered so that settings made before the UI-thread setup creates
	 * adControl are still applied to it there.
	 */
	private boolean logging;
	private boolean demoAds;
	private AdControl2 adControl;

	private View banner;
	private PopupWindow bannerPopup;
	private RelativeLayout bannerLayout;
	/**
	 * A value from 0 to 6 set by showBanner and turned into gravity by setBannerGravity; any other
	 * value falls back to top-left.
	 */
	private int bannerPosition;

	/**
	 * Leaves activity, listener and adControl unset and sounds false, so most methods here cannot
	 * be used on an object built this way.
	 */
	@SuppressWarnings("unused")
	public UnityAdControl()
	{
	}

	/**
	 * Only stores fields before returning; adControl is created later on the UI thread, so until
	 * then the methods that check for null return their defaults.
	 */
	public UnityAdControl(Activity activity, UnityAdControlListener listener, final String key, final boolean test, final boolean consentObtained, final boolean subjectToGDPR)
	{
		this.activity = activity;
		unityListener = listener;
		instance = this;
		sounds = true;

		activity.runOnUiThread(() ->
		{
			adparamsReadyCalled = false;
			// This object is passed as the third argument only in test mode; otherwise that
			// argument is null.
			if (test) adControl = new AdControl2(instance, key, instance, consentObtained, subjectToGDPR);
			else adControl = new AdControl2(instance, key, null, consentObtained, subjectToGDPR);
			adControl.setUnity(true);
			if (logging) adControl.setLogging(true);
			if (demoAds) adControl.allowDemographicAds();
			adControl.getAdParams().addListener(instance);
			// A single readiness check is posted 250 ms later on the controller's handler, after
			// this object is registered as a params listener.
			adControl.getController().handler.postDelayed(adparamsReadyCheck, 250);
			adControl.setAudioManager((AudioManager)UnityAdControl.this.activity.getSystemService(Context.AUDIO_SERVICE));
		});
	}

	public void revokeConsent()
	{
		if (adControl != null) adControl.revokeConsent();
	}

	public static void setCyreNoID(String id)
	{
		AdControl2.setCyreNoID(id);
	}

	/**
	 * Reads the static UnityPlayer.currentActivity by reflection and only logs when it differs
	 * from the stored activity; nothing is changed, and any failure, such as the Unity class being
	 * absent, is printed and swallowed.
	 */
	public void verifyActivity()
	{
		try
		{
			Log.e("UnityAdControl", "verifyActivity");
			Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
			Field field = cls.getField("currentActivity");
			Activity a = (Activity)field.get(cls);
			if (a != activity)
			{
				Log.e("UnityAdControl", "current activity is different than saved activity");
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * When there is no listener nothing happens and adparamsReadyCalled stays false, so the
	 * delayed check may still report later.
	 */
	void notifyUnityReady()
	{
		if (unityListener != null)
		{
			adparamsReadyCalled = true;
			unityListener.adParamsReady();
		}
	}

	/**
	 * Runs once: it removes any other pending copies of itself and, if the params are ready and
	 * not yet reported, posts the notification to the UI thread; it never reposts itself when
	 * params are not ready yet.
	 */
	private Runnable adparamsReadyCheck = new Runnable()
	{
		public void run()
		{
			try
			{
				adControl.getController().handler.removeCallbacks(adparamsReadyCheck);
				if (adControl.getAdParams().ready && !adparamsReadyCalled)
				{
					activity.runOnUiThread(() ->
					{
						try
						{
							notifyUnityReady();
						}
						catch(Throwable t)
						{
							t.printStackTrace();
						}
					});
				}
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		}
	};

	/**
	 * Reports readiness on every params change without checking adparamsReadyCalled, so the
	 * listener can receive adParamsReady more than once.
	 */
	@Override
	public void paramsChanged()
	{
		activity.runOnUiThread(() -> notifyUnityReady());
	}

	/**
	 * Has no effect if called before the UI-thread setup has created adControl.
	 */
	@SuppressWarnings("unused")
	public void setListenerTimeout(int max)
	{
		if (adControl != null)
		{
			AdParams2 adparams = adControl.getAdParams();
			if (adparams != null) adparams.setListenerTimeout(max);
		}
	}

	@SuppressWarnings("unused")
	public void setLogging(boolean setting)
	{
		if (adControl != null) adControl.setLogging(setting);
		logging = setting;
	}

	public String getCachedAdInfo()
	{
		if (adControl != null) return adControl.getCachedAdInfo();
		return "AdControl not initialized";
	}

	@Override
	public void setNoStartStop()
	{
	}

	/**
	 * Removes both timeout stages; each removal has its own try so that a failure in the first
	 * does not skip the second.
	 */
	private void clearDisplayTimeout()
	{
		try
		{
			adControl.getController().handler.removeCallbacks(displayTimeoutTask1);
		}
		catch(Throwable ignored)
		{
		}

		try
		{
			adControl.getController().handler.removeCallbacks(displayTimeoutTask2);
		}
		catch(Throwable ignored)
		{
		}
	}

	/**
	 * Starts the first stage at half of unityDisplayTimeout; values under 1000 ms turn the check
	 * off. Example: 8000 posts stage one at 4000 ms, and stage two fires 4000 ms after that, about
	 * 8000 ms after the display call.
	 */
	private void setupDisplayTimeout()
	{
		if (unityListener == null) return;
		int timeout = adControl.getController().unityDisplayTimeout;
		if (timeout < 1000) return;

		try
		{
			adControl.getController().handler.postDelayed(displayTimeoutTask1, timeout / 2);
		}
		catch(Throwable ignored)
		{
		}
	}

	/**
	 * If an ad is displaying at the halfway point the chain stops here and no timeout is reported;
	 * otherwise the timeout is read again and the second half is posted.
	 */
	private Runnable displayTimeoutTask1 = new Runnable()
	{
		public void run()
		{
			clearDisplayTimeout();
			if (adControl.isAdDisplaying()) return;
			try
			{
				adControl.getController().handler.postDelayed(displayTimeoutTask2, adControl.getController().unityDisplayTimeout / 2);
			}
			catch(Throwable ignored)
			{
			}
		}
	};

	/**
	 * Final check: the listener hears adDisplayTimeout only if no ad is displaying by now.
	 * adDismissed and adRewarded cancel both stages earlier.
	 */
	private Runnable displayTimeoutTask2 = new Runnable()
	{
		public void run()
		{
			clearDisplayTimeout();
			if (unityListener == null) return;
			if (adControl.isAdDisplaying()) return;
			activity.runOnUiThread(() -> unityListener.adDisplayTimeout());
		}
	};

	/**
	 * 0–2 place the banner top-left, top-centre and top-right, 3 centres it, and 4–6 place it
	 * along the bottom in the same order; bannerLayout must already exist.
	 */
	private void setBannerGravity(int bannerPosition)
	{
		switch(bannerPosition)
		{
			case 0:
				bannerLayout.setGravity(Gravity.TOP | Gravity.LEFT);
				break;

			case 1:
				bannerLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				break;

			case 2:
				bannerLayout.setGravity(Gravity.TOP | Gravity.RIGHT);
				break;

			case 3:
				bannerLayout.setGravity(Gravity.CENTER);
				break;

			case 4:
				bannerLayout.setGravity(Gravity.BOTTOM | Gravity.LEFT);
				break;

			case 5:
				bannerLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				break;

			case 6:
				bannerLayout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
				break;

			default:
				bannerLayout.setGravity(Gravity.TOP | Gravity.LEFT);
				break;
		}
	}

	/**
	 * On the first call it gets the banner from adControl and wraps it in a RelativeLayout laid
	 * over the activity content, with gravity placing it. While banner is set, later calls only
	 * apply gravity for the new position. If getBanner returns null nothing is added and the next
	 * call tries again.
	 */
	private void showBannerOnUIThread()
	{
		activity.runOnUiThread(() ->
		{
			try
			{
				if (banner == null)
				{
					banner = adControl.getBanner(activity);
					if (banner != null)
					{
						bannerLayout = new RelativeLayout(getActivity());
						setBannerGravity(bannerPosition);
						bannerLayout.addView(banner);
						// MATCH_PARENT makes the wrapper cover the whole window, which lets its
						// gravity move the banner to any edge or to the centre.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						activity.addContentView(bannerLayout, params);
						bannerLayout.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					setBannerGravity(bannerPosition);
				}
			}
			catch (Throwable ignored)
			{
			}
		});
	}

	private void handleShowBanner()
	{
		try
		{
			showBannerOnUIThread();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * The position is stored before anything is posted. handleShowBanner posts a second time
	 * through showBannerOnUIThread, so the view is built two UI-loop turns after this call.
	 */
	public void showBanner(int position)
	{
		try
		{
			bannerPosition = position;
			activity.runOnUiThread(() -> handleShowBanner());
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	protected void onBannerFailed()
	{
	}

	/**
	 * The fields are nulled outside the try, so even when a removal step throws, the next
	 * showBanner builds a new banner and wrapper from scratch.
	 */
	private void handleClearBanner()
	{
		try
		{
			if (bannerPopup != null) bannerPopup.dismiss();
			adControl.clearBanner();
			if (bannerLayout != null)
			{
				if (banner != null) bannerLayout.removeView(banner);
				ViewGroup top = (ViewGroup)bannerLayout.getParent();
				if (top != null) top.removeView(bannerLayout);
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		bannerLayout = null;
		banner = null;
		bannerPopup = null;
	}

	public void clearBanner()
	{
		try
		{
			activity.runOnUiThread(() -> handleClearBanner());
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Density is the scale from dp to pixels, for example 2.0 on a 320 dpi screen.
	 */
	private float getScreenDensity()
	{
		DisplayMetrics outMetrics = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(outMetrics);
		return outMetrics.density;
	}

	/**
	 * Multiplies the ad's reported width and height by the screen density; for example, 320x50 at
	 * density 2.0 becomes 640x100 pixels. If banner is null or is not a MoPubView inside the
	 * RelativeLayout, the exception is swallowed and the size is left alone.
	 */
	private void onBannerLoadedOnUIThread()
	{
		activity.runOnUiThread(() ->
		{
			try
			{
				MoPubView mpv = (MoPubView)banner;
				int height = mpv.getAdHeight();
				int width = mpv.getAdWidth();
				float density = getScreenDensity();
				RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams)mpv.getLayoutParams();
				rparams.width = (int)(width * density);
				rparams.height = (int)(height * density);
				mpv.setLayoutParams(rparams);
			}
			catch(Throwable ignored)
			{
			}
		});
	}

	protected void onBannerLoaded()
	{
		onBannerLoadedOnUIThread();
	}

	public String getVersion()
	{
		return "2.6.2";
	}

	@Override
	public void adWasDisplayed()
	{
	}

	/**
	 * The display timeout starts only when the controller accepts the request.
	 */
	public boolean displayAd()
	{
		if (adControl == null) return false;
		boolean disp = adControl.displayAd();
		if (disp) setupDisplayTimeout();
		return disp;
	}

	public boolean displayRewardedAd()
	{
		if (adControl == null) return false;
		boolean disp = adControl.displayRewardedAd();
		if (disp) setupDisplayTimeout();
		return disp;
	}

	/**
	 * Like the getters below it, this returns an empty string or false instead of passing the call
	 * on when the controller does not exist yet.
	 */
	public String getLastRewardedAdNetworkName()
	{
		if (adControl == null) return "";
		return adControl.getLastRewardedAdNetworkName();
	}

	public String getLastRewardedAdSourceName()
	{
		if (adControl == null) return "";
		return adControl.getLastRewardedAdSourceName();
	}

	public boolean getLastRewardedAdClicked()
	{
		if (adControl == null) return false;
		return adControl.getLastRewardedAdClicked();
	}

	public boolean isRewardedAdAvailable()
	{
		if (adControl == null) return false;
		return adControl.isRewardedAdAvailable();
	}

	public boolean isAdDisplaying()
	{
		if (adControl == null) return false;
		return adControl.isAdDisplaying();
	}

	public boolean isTimeForAd()
	{
		if (adControl == null) return false;
		return adControl.isTimeForAd();
	}

	public String getLastAdNets()
	{
		if (adControl == null) return "";
		return adControl.getLastAdNets();
	}

	/**
	 * adControl must already exist; a null gender becomes an empty string.
	 */
	public String getGender()
	{
		String result = adControl.getGender();
		if (result == null) result = "";
		return result;
	}

	@SuppressWarnings("unused")
	public void allowDemographicAds()
	{
		if (adControl != null) adControl.allowDemographicAds();
		demoAds = true;
	}

	public String getAgeRange()
	{
		String result = adControl.getAgeRange();
		if (result == null) result = "";
		return result;
	}

	/**
	 * Gives "" when there are no sources; otherwise gives, for example, {"arraydata":["a","b"]}.
	 */
	public String getSourceNames()
	{
		ArrayList<String> sources = adControl.getController().getSourceNames();
		if ((sources == null) || (sources.size() == 0)) return "";
		return convertArrayToJSON(sources);
	}

	/**
	 * On the main thread the controller's real result is returned. From any other thread the
	 * request is posted and true is returned at once, and a failure then arrives later through
	 * requestError.
	 */
	public boolean requestAdFromSource(final String source)
	{
		if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId())
		{
			return adControl.getController().requestAdFromSource(source);
		}

		activity.runOnUiThread(() ->
		{
			boolean result = adControl.getController().requestAdFromSource(source);
			if (!result) unityListener.requestError();
		});

		return true;
	}

	/**
	 * Builds readable text: params status and country, a blank line, network, SDK version,
	 * response time, params, another blank line, then the extra response info, with null turned
	 * into an empty string.
	 */
	public String getAdSourceInfo(String source)
	{
		String netName = adControl.getController().getNetName(source);
		String sdkVer = adControl.getSDKVersionFromSource(source);
		String params = adControl.getController().getExtInfoFromSource(source);
		long requestTime = adControl.getController().getResponseTimeFromSource(source);
		String extinfo = adControl.getController().getAdResponseInfoFromSource(source);
		if (extinfo == null) extinfo = "";

		String result = "AdParams from " + adControl.getAdParams().status;
		result += "\nCountry: " + adControl.getAdParams().getCountry();

		result += "\n\nNetwork: " + netName;
		result += "\nSDK Version: " + sdkVer;
		result += "\nResponse time milliseconds: " + requestTime;
		result += "\nParams:\n" + params;
		result += "\n\n" + extinfo;

		return result;
	}

	/**
	 * Unlike displayAd, this path does not start the display timeout.
	 */
	public boolean displayAdFromSource(String source)
	{
		return adControl.getController().displayAdFromSource(source);
	}

	/**
	 * Joins up to three messages (parse error, config error, critical error) with blank lines
	 * between them; gives an empty string when there are none.
	 */
	public String getAdcontrolError()
	{
		StringBuilder sb = new StringBuilder();
		if (adControl.getAdParams().parseError)
		{
			sb.append("A JSON parsing error occured while parsing the adparams.");
		}

		if (adControl.getController().configError != null)
		{
			if (sb.length() > 0) sb.append("\n\n");
			sb.append(adControl.getController().configError);
		}

		if (adControl.getController().criticalError != null)
		{
			if (sb.length() > 0) sb.append("\n\n");
			sb.append(adControl.getController().criticalError);
		}

		if (sb.length() == 0) return "";
		return sb.toString();
	}

	/**
	 * These callbacks report that there are no internal ads: zero counts and ids, and null info.
	 */
	@Override
	public int getMaxInternalAds()
	{
		return 0;
	}

	@Override
	public int getInternalAdLayout()
	{
		return 0;
	}

	@Override
	public ArrayList<String> getInternalAdInfo(int networkAdNumber)
	{
		return null;
	}

	@Override
	public void internalAdSkipAction(View skip)
	{
	}

	@Override
	public int getInternalAdButton()
	{
		return 0;
	}

	@Override
	public int getInternalAdLayoutId()
	{
		return 0;
	}

	/**
	 * Reads the whole response one byte at a time through a buffered stream into an
	 * MWByteArrayBuffer. It runs on the image-loader thread; on any failure it returns null and
	 * flags the current native request as errored.
	 */
	private MWByteArrayBuffer downloadFromURL(String address)
	{
		try
		{
			URL url = new URL(address);
			URLConnection conn = url.openConnection();
			conn.setUseCaches(false);
			InputStream is = conn.getInputStream();

			BufferedInputStream bis = new BufferedInputStream (is);
			MWByteArrayBuffer baf = new MWByteArrayBuffer(1024);
			int current;

			while((current = bis.read()) != -1) baf.append((byte)current);
			try
			{
				bis.close();
				is.close();
			}
			catch(Throwable ignored)
			{
			}

			return baf;
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			// The request may already have been dropped by the time the download fails.
			ACNativeAdRequest request = nativeAdRequest;
			if (request != null) request.error = true;
		}

		return null;
	}

	/**
	 * Written by the loader thread and read by isNativeAdReady; while the icon is null the ad
	 * never counts as ready.
	 */
	private MWByteArrayBuffer nativeIconImage;
	private MWByteArrayBuffer nativePrivacyImage;

	/**
	 * Used when the ad gives no privacy icon URL; the bundled icon is encoded as PNG, a lossless
	 * format that ignores the quality argument.
	 */
	private void loadPrivacyFromDrawable()
	{
		Bitmap bm = Drawables.NATIVE_PRIVACY_INFORMATION_ICON.getBitmap();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
		nativePrivacyImage = new MWByteArrayBuffer (stream.toByteArray());
	}

	/**
	 * Reads both URLs on the calling thread, then a new thread downloads the privacy image first
	 * (or falls back to the bundled icon when its URL is empty) and then the icon; it does nothing
	 * without an active request.
	 */
	protected void loadNativeImages()
	{
		if (nativeAdRequest == null) return;

		final String iconURL = this.getNativeAdAttribute("IconImageUrl");
		final String privacyURL = this.getNativeAdAttribute("PrivacyInformationIconImageUrl");

		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				if ((privacyURL != null) && (privacyURL.length() > 0))
				{
					nativePrivacyImage = downloadFromURL(privacyURL);
				}
				else
				{
					loadPrivacyFromDrawable();
				}

				// getNativeAdAttribute gives an empty string rather than null, so a missing icon
				// URL still reaches downloadFromURL, fails there and marks the request as errored.
				if (iconURL != null) nativeIconImage = downloadFromURL(iconURL);
			}
		});

		t.start();
	}

	/**
	 * Not null from requestNativeAd until nativeDisplayAdFinished runs or isNativeAdError sees the
	 * error flag; only one request can be open at a time.
	 */
	private ACNativeAdRequest nativeAdRequest;

	/**
	 * Clears the previous images and opens a new request; if the controller refuses, the error is
	 * flagged so the next isNativeAdError call reports it and frees the slot.
	 */
	public void requestNativeAd()
	{
		try
		{
			if (nativeAdRequest != null)
			{
				Log.e("UnityAdControl", "requestNativeAd already in progress");
				return;
			}

			nativeIconImage = null;
			nativePrivacyImage = null;
			nativeAdRequest = new ACNativeAdRequest(0, 0, 0, 0, 0, 0, 0);

			if (adControl != null)
			{
				if (!adControl.getNative(activity, nativeAdRequest))
				{
					Log.e("UnityAdControl", "requestNativeAd getNative false");
					nativeAdRequest.error = true;
				}
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Needs both the request's ready flag and a downloaded icon.
	 */
	public boolean isNativeAdReady()
	{
		if (nativeAdRequest == null) return false;
		if (nativeIconImage == null) return false;
		return nativeAdRequest.ready;
	}

	/**
	 * No request counts as an error. Seeing the error flag also drops the request, so polling this
	 * is what frees the slot for a new requestNativeAd, and later calls keep returning true.
	 */
	public boolean isNativeAdError()
	{
		if (nativeAdRequest == null) return true;
		if (nativeAdRequest.error)
		{
			nativeAdRequest = null;
			return true;
		}

		return false;
	}

	public byte[] getNativeAdIconImage()
	{
		if (nativeIconImage == null) return null;

		return nativeIconImage.toByteArray();
	}

	public byte[] getNativeAdPrivacyImage()
	{
		if (nativePrivacyImage == null) return null;
		return nativePrivacyImage.toByteArray();
	}

	/**
	 * Every failure gives an empty string, never null: no request, no ad, no base ad, no such
	 * method, a result that is not a String (the cast failure is caught) or a null value. For
	 * example, "IconImageUrl" calls getIconImageUrl().
	 */
	public String getNativeAdAttribute(final String suffix)
	{
		if (nativeAdRequest == null) return "";
		if (nativeAdRequest.nativeAd == null) return "";
		BaseNativeAd bna = nativeAdRequest.nativeAd.getBaseNativeAd();
		if (bna == null) return "";

		try
		{
			// Calls the matching "get<suffix>" getter declared on the native ad's superclass
			@SuppressWarnings("rawtypes") Class c = bna.getClass().getSuperclass();
			Method m = c.getDeclaredMethod("get" + suffix);
			String stringValue = (String)m.invoke(bna);
			if (stringValue != null) return stringValue;
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}

		return "";
	}

	/**
	 * Stamps the adapter's display time and records an impression; an ad that is not a
	 * StaticNativeAd fails the cast, and that failure is printed.
	 */
	public void readyToDisplayNativeAd()
	{
		if (nativeAdRequest == null) return;
		if (nativeAdRequest.nativeAd == null) return;

		try
		{
			if (nativeAdRequest.nativeAdapter != null) nativeAdRequest.nativeAdapter.displayTime = System.currentTimeMillis();
			StaticNativeAd bna = (StaticNativeAd)nativeAdRequest.nativeAd.getBaseNativeAd();
			bna.recordImpression(null);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	@Override
	public Activity getActivity()
	{
		return activity;
	}

	@Override
	public boolean isSoundOn()
	{
		return sounds;
	}

	/**
	 * The listener receives extra first and crash second.
	 */
	@Override
	public void setCrashString(String crash, String extra)
	{
		if (unityListener != null) unityListener.adCrashData(extra, crash);
	}

	private void dismissOnUIThread()
	{
		activity.runOnUiThread(() -> unityListener.adDismissed());
	}

	/**
	 * The ad has ended, so any pending timeout is cancelled. The listener is called directly on
	 * the main thread and is posted to it from any other thread.
	 */
	@Override
	public void adDismissed()
	{
		clearDisplayTimeout();
		if (unityListener != null)
		{
			if (Looper.getMainLooper().getThread() == Thread.currentThread())
			{
				unityListener.adDismissed();
			}
			else
			{
				dismissOnUIThread();
			}
		}
	}

	private void rewardOnUIThread()
	{
		activity.runOnUiThread(() -> unityListener.adRewarded());
	}

	/**
	 * Same handling as adDismissed: the timeout is cancelled and the listener runs on the main
	 * thread.
	 */
	@Override
	public void adRewarded()
	{
		clearDisplayTimeout();
		if (unityListener != null)
		{
		    if (Looper.getMainLooper().getThread() == Thread.currentThread())
			{
				unityListener.adRewarded();
			}
			else
			{
				rewardOnUIThread();
			}
		}
	}

	/**
	 * A null data value becomes an empty string before it reaches the listener.
	 */
	@Override
	public void adClick(String network, String source, String data)
	{
		if (unityListener != null)
		{
			if (data == null) data = "";
			unityListener.adClick(network, source, data);
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public void logAdEvent(String event, HashMap map)
	{
		if (unityListener != null)
		{
			String ev = convertEventToJSON(map);
			unityListener.logEvent(event, ev);
		}
	}

	/**
	 * Example: the list [a, b] becomes {"arraydata":["a","b"]}.
	 */
	private String convertArrayToJSON(ArrayList array)
	{
		JSONObject result = new JSONObject();
		try
		{
			JSONArray jArray = new JSONArray();
			for(Object o : array)
			{
				jArray.put(o);
			}
			result.put("arraydata", jArray);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * Example: {net=x} becomes {"eventdata":[{"key":"net","value":"x"}]}. Entries follow the map's
	 * iteration order, and a null value leaves out the "value" field, because JSONObject.put with
	 * null removes the key.
	 */
	private String convertEventToJSON(Map<String, Object> event)
	{
		JSONObject result = new JSONObject();
		try
		{
			JSONArray jArray = new JSONArray();
			Set<String> keys = event.keySet();
			for(String key : keys)
			{
				JSONObject jevent = new JSONObject();
				jevent.put("key", key);
				jevent.put("value", event.get(key));
				jArray.put(jevent);
			}
			result.put("eventdata", jArray);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return result.toString();
	}

	@Override
	public void logAdData(Map<String, Object> event)
	{
		if (unityListener != null)
		{
			String ev = convertEventToJSON(event);
			unityListener.logAdData(ev);
		}
	}

	/**
	 * Frees the slot for a new request; the downloaded images stay until the next requestNativeAd
	 * clears them.
	 */
	public void nativeDisplayAdFinished()
	{
		if (nativeAdRequest == null) return;
		nativeAdRequest.displayFinished();
		nativeAdRequest = null;
	}

	/**
	 * nativeAdRequest is read when the posted task runs, so if the request was cleared in the
	 * meantime, the resulting exception is caught and printed.
	 */
	private void clickOnUIThread()
	{
		activity.runOnUiThread(() ->
		{
			try
			{
				StaticNativeAd bna = (StaticNativeAd)nativeAdRequest.nativeAd.getBaseNativeAd();
				bna.handleClick(null);
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		});
	}

	public void clickOnNativeAd()
	{
		if (nativeAdRequest == null || nativeAdRequest.nativeAd == null)
		{
			Log.e("UnityAdControl", "clickOnNativeAd exit");
			return;
		}

		try
		{
			clickOnUIThread();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Opens the privacy click-through URL with ACTION_VIEW; the flag clears the opened activity
	 * when the task is reset from the launcher.
	 */
	private void clickPrivacyOnUIThread()
	{
		activity.runOnUiThread(() ->
		{
			try
			{
				final String privacyURL = UnityAdControl.this.getNativeAdAttribute("PrivacyInformationIconClickThroughUrl");
				if (privacyURL == null) return;
				Uri uri = Uri.parse(privacyURL);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				activity.startActivity(intent);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		});
	}

	public void clickOnNativePrivacy()
	{
		if (nativeAdRequest == null || nativeAdRequest.nativeAd == null)
		{
			Log.e("UnityAdControl", "clickOnNativePrivacy exit");
			return;
		}

		try
		{
			clickPrivacyOnUIThread();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Each getAdparam method returns the given default when the controller or its params do not
	 * exist yet.
	 */
	@SuppressWarnings("unused")
	public String getAdparamString(String key, String def)
	{
		if (adControl == null) return def;
		AdParams2 adparams = adControl.getAdParams();
		if (adparams == null) return def;
		return adparams.getString(key, def);
	}

	@SuppressWarnings("unused")
	public int getAdparamInt(String key, int def)
	{
		if (adControl == null) return def;
		AdParams2 adparams = adControl.getAdParams();
		if (adparams == null) return def;
		return adparams.getInt(key, def);
	}

	@SuppressWarnings("unused")
	public boolean getAdparamBool(String key, boolean def)
	{
		if (adControl == null) return def;
		AdParams2 adparams = adControl.getAdParams();
		if (adparams == null) return def;
		return adparams.getBool(key, def);
	}

	@SuppressWarnings("unused")
	public String getAdparamArray(String key, String def)
	{
		if (adControl == null) return def;
		AdParams2 adparams = adControl.getAdParams();
		if (adparams == null) return def;
		// A missing array, which getArray gives as an empty list, yields the default; otherwise the
		// list is returned in the arraydata JSON wrapper.
		ArrayList<String> params = adparams.getArray(key);
		if (params == null || params.isEmpty()) return def;
		return convertArrayToJSON(params);
	}

	/**
	 * Both request callbacks run on the caller's thread and call the listener without checking it
	 * for null.
	 */
	@Override
	public void requestSuccessfull(String requestObject)
	{
		unityListener.requestSuccess();
	}

	@Override
	public void requestFailed(String requestObject, String requestData)
	{
		unityListener.requestError();
	}

	/**
	 * isSoundOn reads this value; the full constructor sets it to true.
	 */
	@SuppressWarnings({"unused", "SameParameterValue"})
	public void setSound(boolean sounds)
	{
		this.sounds = sounds;
	}
}
