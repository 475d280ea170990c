/*
 * Models one priority tier of ad sources, built from a JSON config: the constructor reads caps,
 * type flags and geo filters, then resolves weighted "sources" and ordered "backfill" names
 * through the controller's source map and registers the tier with each adapter it accepts.
 * startRequests picks an adapter by a random weighted draw and falls back to walking the backfill
 * list; requestError and adExpired move on to the next backfill entry, and a non-rewarded tier
 * reports tierFinished once the list is used up. display and displayRewardedAd show the selected
 * adapter's ad and count it against session and daily caps; the daily count is kept in the
 * "MWAds2" SharedPreferences. Banners and native ads keep their own current source, separate from
 * the request path, and the public unusable flag marks a tier excluded by its config or by geo.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWAdNetTier {
    /**
     * A config "level" above 4 makes the tier unusable in processParams.
     */
    private final static int MAXLEVEL = 4;

    protected Random rand;
    protected JSONObject config;
    protected String name;
    protected int priority;
    protected int dailyCap;
    /**
     * Read from config in seconds and stored in milliseconds, because it is compared with
     * SystemClock.uptimeMillis differences.
     */
    protected int minAdTime;
    protected int sessionCap;
    protected boolean rewarded;
    protected boolean banners;
    protected boolean nativeAds;
    protected boolean bidder;
    /**
     * Set by processParams or the geo filters; once set, processParams stops reading the remaining
     * settings.
     */
    public boolean unusable;
    /**
     * Weighted sources with cumulative weight limits; stays null when the config has no "sources"
     * array, so the code that reads it checks for null first.
     */
    protected ArrayList<MWTierSource> sources;
    /**
     * Starts empty so the loops over backfill work when the config has no "backfill" array;
     * processBackfill replaces the list.
     */
    protected ArrayList<MWAdNetAdapter> backfill = new ArrayList<MWAdNetAdapter>();
    protected boolean inGeo;
    /**
     * True while requestNextBackfill is walking the list, so that a requestError raised during
     * that walk returns without starting a nested walk.
     */
    protected boolean iteratingBackfill;

    protected int index;
    protected int totalWeight;
    /**
     * Index of the backfill entry chosen last; -1 makes the next search start at the first entry.
     */
    protected int backfillPosition;
    protected boolean selectedByBackfill;
    /**
     * True only for the length of startRequests, so a requestError from the weighted attempt
     * leaves the backfill search to startRequests itself.
     */
    protected boolean noBackfillOnError;

    protected MWAdNetAdapter currentAdapter;
    /**
     * The adapter picked by weight in the latest startRequests; requestNextBackfill skips it once
     * so the same source is not requested twice in one pass.
     */
    protected MWAdNetAdapter weightAdapter;
    protected MWAdNetAdapter currentBannerSource;
    protected MWAdNetAdapter currentNativeSource;
    protected MWAdNetController controller;

    protected int displays;
    /**
     * Uptime of the last successful display, used for minAdTime spacing; 0 means nothing has been
     * shown this session.
     */
    protected long lastAdTime;
    /**
     * Displays saved earlier on the same day; displays plus this value is compared against
     * dailyCap.
     */
    protected int savedDailyDisplays;
    /**
     * Records how the latest source was chosen: "U" for none, "W" for weight, "B" for backfill.
     */
    protected String select;
    protected MWAdNetAdapter lastSourceDisplayed;
    protected boolean requestInProgress;

    /**
     * A missing or unreadable "name" throws a RuntimeException. processParams must run before the
     * daily count is loaded, because dailyCap comes from it.
     */
    public MWAdNetTier(MWAdNetController controller, JSONObject config) {
        this.controller = controller;
        this.config = config;
        rand = new Random();

        try {
            name = config.getString("name");
        } catch (Throwable throwable) {
            throw new RuntimeException("Exception getting Tier name");
        }

        if (name == null)
            throw new RuntimeException("Missing Tier name");

        processParams(config);
        // On a new day, as reported by the controller, the stored count under name +
        // "TDailyDisplays" is reset to 0; storage errors are ignored and leave savedDailyDisplays
        // at 0.
        if (dailyCap > 0) {
            try {
                SharedPreferences prefs = controller.getActivity().getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
                if (controller.getNewDay()) {
                    savedDailyDisplays = 0;
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt(name + "TDailyDisplays", 0);
                    edit.commit();
                } else {
                    savedDailyDisplays = prefs.getInt(name + "TDailyDisplays", 0);
                }
            } catch (Throwable ignore) { }
        }
    }

    protected void log(String s) {
        if (MWAdNetController.logging) {
            Log.e("MWAdNetTier", name + ": " + s);
        }
    }

    /**
     * Returns the config int when present, and defaultValue when the key is missing or not
     * convertible to an int; a negative value is reported through logConfigError and returned as
     * it is.
     */
    protected int getPositiveIntParam(JSONObject config, String name, int defaultValue) {
        int value;
        try {
            value = config.getInt(name);
            if (value < 0)
                controller.logConfigError("negative value for " + name + " Tier:" + this.name);
        } catch (Throwable e) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Checks run in order: level, special, priority, rewarded, then the single-type rule. Each
     * failure sets unusable and returns, so later fields keep their defaults.
     */
    protected final void processParams(JSONObject config) {
        int numTypes;
        String thresholdPriceStr;

        if (getPositiveIntParam(config, "level", 0) > MAXLEVEL) {
            log("level > max level supported, Tier not used");
            unusable = true;
            return;
        }

        if (getPositiveIntParam(config, "special", 0) > 0) {
            log("Tier does not support special value");
            unusable = true;
            return;
        }

        // -1 is the marker for a missing priority, since the config value is not expected to be
        // negative.
        priority = getPositiveIntParam(config, "priority", -1);
        if (priority == -1) {
            controller.logConfigError("Missing priority Tier: " + name);
            unusable = true;
            return;
        }
        sessionCap = getPositiveIntParam(config, "sessioncap", 0);
        dailyCap = getPositiveIntParam(config, "dailycap", 0);
        minAdTime = getPositiveIntParam(config, "minadtime", 0);
        // For example, "minadtime": 30 becomes 30000.
        minAdTime = minAdTime * 1000;
        numTypes = 0;
        // rewarded must be 0 or 1; a value such as 2 is a config error that makes the tier
        // unusable.
        int val = getPositiveIntParam(config, "rewarded", 0);
        if (val == 1) {
            rewarded = true;
            numTypes++;
        } else if (val != 0) {
            controller.logConfigError("Invalid rewarded param Tier: " + name);
            unusable = true;
            return;
        }

        // banner, native and bidder are enabled only by the value 1; any other value is ignored.
        if (getPositiveIntParam(config, "banner", 0) == 1) {
            banners = true;
            numTypes++;
        }
        if (getPositiveIntParam(config, "native", 0) == 1) {
            nativeAds = true;
            numTypes++;
        }
        if (getPositiveIntParam(config, "bidder", 0) == 1) {
            bidder = true;
            numTypes++;
        }
        // For example, rewarded 1 together with banner 1 gives numTypes 2 and the tier is
        // rejected.
        if (numTypes > 1) {
            unusable = true;
            controller.logConfigError("Tier can only have 1 type (rewarded, banner, native, bidder Tier: " + name);
            return;
        }

        // Read as a string; a missing or unparsable value leaves 0.0, which getAdPrice returns as
        // its fallback price.
        thresholdPrice = 0.0;
        try {
            thresholdPriceStr = config.getString("thresholdprice");
            if (thresholdPriceStr != null)
                thresholdPrice = Double.parseDouble(thresholdPriceStr);
        } catch (Throwable ignore) {
        }

        // ingeo is processed before exgeo so processExGeo can see inGeo and refuse a config that
        // has both.
        JSONArray array = null;
        try {
            array = config.getJSONArray("ingeo");
        } catch (Throwable ignore) {
        }
        if (array != null)
            processInGeo(array);

        array = null;
        try {
            array = config.getJSONArray("exgeo");
        } catch (Throwable ignore) {
        }
        if (array != null)
            processExGeo(array);

        // Sources are processed after the type flags because processSources checks each adapter
        // for banner, native and bidder support.
        array = null;
        try {
            array = config.getJSONArray("sources");
        } catch (Throwable ignore) {
        }
        if (array != null)
            processSources(array);

        array = null;
        try {
            array = config.getJSONArray("backfill");
        } catch (Throwable ignore) {
        }
        if (array != null)
            processBackfill(array);
    }

    protected final void processExGeo(JSONArray geo) {
        // With no known country, nothing is excluded.
        String country = controller.getAdParams().getCountry();
        if (country == null)
            return;
        if (inGeo) {
            controller.logConfigError("cannot have exgeo with ingeo for Tier: " + name);
            return;
        }

        for (int i = 0; i < geo.length(); i++) {
            try {
                // A case-insensitive match on the current country makes the tier unusable.
                if (geo.getString(i).equalsIgnoreCase(country)) {
                    unusable = true;
                    log("exgeo: unusable in current country: " + country);
                    return;
                }
            } catch (Throwable ignore) {
            }
        }
    }

    protected final void processInGeo(JSONArray geo) {
        // With no known country the tier stays usable and inGeo stays false.
        String country = controller.getAdParams().getCountry();
        if (country == null)
            return;
        inGeo = true;
        // An empty list therefore leaves the tier unusable, and so does a list without the current
        // country.
        unusable = true;    // Exclude not in country list
        if (geo.length() == 0) {
            controller.logConfigError("ingeo contains no countries in Tier:" + name);
            return;
        }

        for (int i = 0; i < geo.length(); i++) {
            try {
                if (geo.getString(i).equalsIgnoreCase(country)) {
                    unusable = false;
                    return;
                }
            } catch (Throwable ignore) {
            }
        }
        log("ingeo: not useable in current country: " + country);
    }

    /**
     * Only reports the duplicate; processSources still adds the new entry.
     */
    private void checkForDuplicateSource(MWAdNetAdapter adapter) {
        for (MWTierSource s : sources) {
            if (s.adapter == adapter) {
                controller.logConfigError("Tier " + name + " duplicate source: " + adapter.sourceName);
                return;
            }
        }
    }

    /**
     * Each entry is skipped if its name is missing, unknown, unusable, or lacks support for the
     * tier's type. An accepted adapter is registered and given the tier's type flags even when its
     * weight is 0, but only a positive weight puts it in the weighted list.
     */
    private void processSources(JSONArray ua) {
        sources = new ArrayList<MWTierSource>();

        for (int i = 0; i < ua.length(); i++) {
            JSONObject src = ua.optJSONObject(i);
            String srcName;
            try {
                srcName = src.getString("name");
            } catch (Throwable e) {
                controller.logConfigError("Exception processing sources Tier: " + name);
                continue;
            }

            MWAdNetAdapter adapter = controller.getSourcesByName().get(srcName);

            // if source not found skip it
            if (adapter == null) {
                controller.logConfigError("Tier: " + name + " cannot find source: " + srcName);
                continue;
            }

            // if source is unusable skip it
            if (adapter.unusable) {
                continue;
            }

            if (banners && !adapter.supportsBanners()) {
                controller.logConfigError("Tier " + name + " source does not support banners: " + adapter.sourceName);
                continue;
            }

            if (nativeAds && !adapter.supportsNative()) {
                controller.logConfigError("Tier " + name + " source does not support native: " + adapter.sourceName);
                continue;
            }

            if (bidder && !adapter.supportsBidder()) {
                controller.logConfigError("Tier " + name + " source does not support bidder: " + adapter.sourceName);
                continue;
            }

            adapter.addTier(this);
            adapter.rewarded = rewarded;
            adapter.banners = banners;
            adapter.nativeAds = nativeAds;
            adapter.bidder = bidder;

            int weight = getPositiveIntParam(src, "weight", 0);
            if (weight > 0) {
                if (weight > 100)
                    controller.logConfigError("Tier " + name + " source " + adapter.sourceName + " weight > 100");

                // weightLimit is the running total: weights 50, 30, 20 give limits 50, 80, 100 and
                // totalWeight 100.
                totalWeight += weight;
                MWTierSource tierSrc = new MWTierSource(adapter, weight, totalWeight);
                checkForDuplicateSource(adapter);
                sources.add(tierSrc);
            }
        }

        // A total above 130 is reported but kept; the draw always uses the real total.
        if (totalWeight > 130)
            controller.logConfigError("Tier " + name + " weight=" + totalWeight);
    }

    /**
     * Uses the same filters as processSources but keeps list order and has no weights. An
     * exception stops processing of the remaining entries.
     */
    private void processBackfill(JSONArray ua) {
        backfill = new ArrayList<MWAdNetAdapter>();

        for (int i = 0; i < ua.length(); i++) {
            try {
                String name = ua.getString(i);
                MWAdNetAdapter adapter = controller.getSourcesByName().get(name);

                // if source not found skip it
                if (adapter == null) {
                    controller.logConfigError("Tier: " + this.name + " cannot find source: " + name);
                    continue;
                }

                // if source is unusable skip it
                if (adapter.unusable) {
                    continue;
                }

                if (banners && !adapter.supportsBanners()) {
                    controller.logConfigError("Tier " + this.name + " source does not support banners: " + adapter.sourceName);
                    continue;
                }

                if (nativeAds && !adapter.supportsNative()) {
                    controller.logConfigError("Tier " + this.name + " source does not support native: " + adapter.sourceName);
                    continue;
                }

                if (bidder && !adapter.supportsBidder()) {
                    controller.logConfigError("Tier " + this.name + " source does not support bidder: " + adapter.sourceName);
                    continue;
                }

                adapter.addTier(this);
                adapter.rewarded = rewarded;
                adapter.banners = banners;
                adapter.nativeAds = nativeAds;
                adapter.bidder = bidder;
                backfill.add(adapter);

                if (rewarded)
                    adapter.rewarded = true;
                else
                    adapter.rewarded = false;
            } catch (Throwable e) {
                controller.logConfigError("Exception processing backfill Tier: " + name);
                return;
            }
        }
    }

    /*
    Remove adapter from current path
     */
    protected void removeAdapter(MWAdNetAdapter adapter) {
        log("removeAdapter - " + adapter.sourceName);
        if (sources != null) {
            for (int i = 0; i < sources.size(); i++) {
                MWTierSource ts = sources.get(i);
                if (ts.adapter == adapter) {
                    sources.remove(ts);
                    break;
                }
            }
            // Limits are rebuilt so the ranges stay contiguous: removing the 30 from 50, 30, 20
            // gives limits 50, 70 and total 70.
            totalWeight = 0;
            for (MWTierSource src : sources) {
                totalWeight += src.weight;
                src.weightLimit = totalWeight;
            }
        }
        if (backfill != null) {
            backfill.remove(adapter);
        }
        // The selection pointers are cleared so the removed adapter is never requested or shown
        // again through this tier.
        adapter.removeTier(this);
        if (adapter == currentAdapter)
            currentAdapter = null;
        if (adapter == currentBannerSource)
            currentBannerSource = null;
        if (adapter == currentNativeSource)
            currentNativeSource = null;
    }

    /**
     * Writes savedDailyDisplays + displays as the day's total; savedDailyDisplays itself is not
     * changed, so repeated writes do not double-count.
     */
    private void updateDailyDisplays() {
        try {
            SharedPreferences prefs = controller.getActivity().getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            int v = savedDailyDisplays + displays;
            edit.putInt(name + "TDailyDisplays", v);
            edit.commit();
        } catch (Throwable ignore) {
        }
    }

    /*
    Clears the current adapter if it is the given one.
     */
    protected void clearAdapterState(MWAdNetAdapter adapter) {
        if (currentAdapter == adapter)
            currentAdapter = null;
    }

    /**
     * Get the ad for the current adapter, if any, and do the display
     */
    public boolean display() {
        boolean ret = false;
        lastSourceDisplayed = null;
        // Only an adapter set by startRequests or a backfill step can be shown. After a successful
        // preDisplay, currentAdapter is cleared, so the next ad needs a new startRequests.
        if (currentAdapter != null) {
            ret = currentAdapter.preDisplay(this);
            if (ret) {
                lastAdTime = SystemClock.uptimeMillis();
                lastSourceDisplayed = currentAdapter;
                if (ret || !requestInProgress)
                    currentAdapter = null;
                displays++;
                // The daily count is saved right away so it survives a restart within the same
                // day.
                if (dailyCap > 0)
                    updateDailyDisplays();
            }
        }
        return ret;
    }

    /**
     * Returns the current adapter's price when positive, otherwise the tier threshold: adapter
     * price 0 and threshold 1.5 give 1.5.
     */
    protected double getAdPrice() {
        double price = 0;

        if (currentAdapter != null) {
            price = currentAdapter.getAdPrice();
            if (price > 0) {
                return price;
            }
        }

        price = thresholdPrice; // basically setting it to the tier threshold

        return price;
    }

    private double thresholdPrice;

    // will return true if at least one source is ready
    // the one source can then have its ads pulled until none are available
    protected boolean isRewardedAdAvailable() {

        // Caps are checked first: with sessionCap 3 and 3 displays, no ad is reported.
        if (sessionCap > 0 && displays >= sessionCap)
            return false;

        if (dailyCap > 0 && (displays + savedDailyDisplays) >= dailyCap)
            return false;

        // Checks the current adapter, then each backfill adapter in turn; an exception from an
        // adapter counts as no ad.
        try {
            if (currentAdapter != null) {
                if (currentAdapter.isAdReady())
                    return true;
            }
            for (int i = 0; i < backfill.size(); i++) {
                if (backfill.get(i).isAdReady())
                    return true;
            }
        } catch (Throwable ignore) { }
        return false;
    }

    // displays the first ad that is ready
    protected boolean displayRewardedAd() {

        if (sessionCap > 0 && displays >= sessionCap)
            return false;

        if (dailyCap > 0 && (displays + savedDailyDisplays) >= dailyCap)
            return false;

        // The current adapter is cleared whether it showed or not, so a failed one is not tried
        // again.
        if (currentAdapter != null) {
            if (currentAdapter.preDisplay(this)) {
                displays++;
                if (dailyCap > 0)
                    updateDailyDisplays();
                lastSourceDisplayed = currentAdapter;
                currentAdapter = null;
                return true;
            } else
                currentAdapter = null;
        }

        // Backfill adapters are tried in list order without changing currentAdapter; the first
        // whose preDisplay succeeds is counted.
        for (int i = 0; i < backfill.size(); i++) {
            MWAdNetAdapter ba = backfill.get(i);
            if (ba.preDisplay(this)) {
                displays++;
                if (dailyCap > 0)
                    updateDailyDisplays();
                lastSourceDisplayed = ba;
                return true;
            }
        }

        return false;
    }

    /**
     * Get the next ad source using weight
     */
    private MWAdNetAdapter findSourceByWeight() {
        select = "U"; // Unspecified
        // With no sources or a total weight of 0, returns null and select stays "U", which sends
        // the caller to backfill.
        if (sources == null || sources.size() == 0) {
            // this is not an error
            log("no weighted sources available");
            return null;
        }
        if (totalWeight <= 0) {
            return null;
        }
        // rnd lies in [0, totalWeight). A source matches when rnd is in [weightLimit - weight,
        // weightLimit): with limits 50, 80, 100, rnd 63 selects the second source.
        int rnd = rand.nextInt(totalWeight);
        for (MWTierSource src : sources) {
            //if we find a match return it
            if (rnd < src.weightLimit && rnd >= (src.weightLimit - src.weight)) {
                log("findSourceByWeight rnd=" + rnd + " tw=" + totalWeight + " a.w=" + src.weight + " a.wl=" + src.weightLimit + " name=" + src.adapter.sourceName);
                select = "W";
                return src.adapter;
            }
        }
        log("no weighted source found");
        return null;
    }

    /**
     * If weighting does not return a source to request go through the backfills
     */
    private MWAdNetAdapter requestNextBackfill() {
        select = "U"; // Unspecified
        // Resumes at backfillPosition + 1 and returns the first adapter whose preRequest succeeds
        // and is enabled, recording its position. When the list is used up it returns null and
        // leaves the position unchanged.
        if (backfill == null || backfill.size() == 0) {
            return null;
        }
        if (iteratingBackfill)
            log("interatingBackfill true");
        if (requestInProgress)
            log("requestInProgress true");

        // Set flag to prevent failure to return a source from cleaning up backfill automatically
        iteratingBackfill = true;

        log("requestNextBackfill position=" + backfillPosition);

        for (int i = backfillPosition + 1; i < backfill.size(); i++) {
            MWAdNetAdapter ba = backfill.get(i);

            // if the adapter chosen by weight being chosen again skip
            // if it was the only adapter we need to go with it
            if (ba == weightAdapter && backfill.size() > 1) {
                weightAdapter = null;
                continue;
            }

            // Set before preRequest; requestError clears it if that request fails.
            requestInProgress = true;
            if (ba.preRequest(this)) {
                if (ba.enabled) {
                    backfillPosition = i;
                    selectedByBackfill = true;
                    log("backfill selected: " + ba.sourceName);
                    iteratingBackfill = false;
                    select = "B";
                    return ba;
                } else { // Adapter disabled successful preRequest
                    log("adapter disabled after good preRequest");
                    requestInProgress = false;
                }
            }
        }

        iteratingBackfill = false;

        return null;
    }

    /*
    Select the next source to request and return if it can be requested.
    This may require processing an intermediate request.
    If there was a previous error we need to start from it.
    Else it is a clean slate.
     */
    public boolean startRequests() {
        log("startRequests");

        // There is 2 s of slack: with minAdTime 30000, an ad shown 29000 ms ago passes (29000 ≥
        // 28000), and one shown 27000 ms ago is too soon.
        if (minAdTime > 0 && lastAdTime > 0) {
            long sinceLast = SystemClock.uptimeMillis() - lastAdTime;
            if (sinceLast < minAdTime - 2000) {
                log("Too soon to do request");
                return false;
            }
        }

        if (sessionCap > 0 && displays >= sessionCap)
            return false;

        if (dailyCap > 0 && (displays + savedDailyDisplays) >= dailyCap)
            return false;

        // Each start clears the backfill state, so the search begins at the first backfill entry.
        selectedByBackfill = false;
        backfillPosition = -1;
        noBackfillOnError = true;

        try {
            currentAdapter = findSourceByWeight();
            weightAdapter = currentAdapter; // track which is given by weight
            if (currentAdapter != null) {
                requestInProgress = true;
                // A weighted adapter that fails preRequest, or is disabled afterwards, falls
                // through to backfill.
                if (currentAdapter.preRequest(this)) {
                    if (currentAdapter.enabled)
                        return true;
                    else { // Adapter disabled successful preRequest
                        log("adapter disabled after good preRequest");
                        requestInProgress = false;
                    }
                } else
                    requestInProgress = false;
            }

            // Any position other than -1 means a nested call, such as adExpired, already chose a
            // backfill source during the weighted attempt, so the list is not searched again.
            if (backfillPosition != -1) {
                log("backfill processing already started");
                return true;
            }

            currentAdapter = requestNextBackfill();
            return (currentAdapter != null);
        } finally {
            // Cleared in finally so later asynchronous requestError calls can advance through
            // backfill.
            noBackfillOnError = false;
        }
    }

    /**
     * Current source got error, setup for next choice
     */
    protected void requestError(MWAdNetAdapter adapter) {
        // Inside a backfill walk or startRequests it only clears state and lets the caller choose
        // next. Otherwise it tries the next backfill entry. If none is left, a non-rewarded tier
        // tells the controller it is finished, while a rewarded tier stays active.
        log("requestError source=" + adapter.sourceName);
        requestInProgress = false;

        if (currentAdapter == adapter)
            currentAdapter = null;

        if (iteratingBackfill || noBackfillOnError) {
            return;
        } else {
            // get the next backfill if there is one
            currentAdapter = requestNextBackfill();
            if (currentAdapter != null)
                return;

            // no more weight/backfill sources in the tier if not rewarded ads
            if (!rewarded)
                controller.tierFinished(this);
        }
    }

    /**
     * Only ends the in-progress state; currentAdapter is kept so display can show its ad.
     */
    void requestSuccess(MWAdNetAdapter adapter) {
        log("requestSuccess source=" + adapter.sourceName);
        requestInProgress = false;
    }

    /************************************************************************************************************
     * Banners
     ************************************************************************************************************/

    protected View getBanner(Activity activity) {

        // Reuses the current banner source while it still yields a view, then tries a fresh
        // weighted pick. Only when weight gives nothing is the first backfill entry used; later
        // backfill entries are never tried for banners.
        if (currentBannerSource != null) {
            View banner = currentBannerSource.getBanner(activity);
            if (banner != null)
                return banner;
        }
        currentBannerSource = findSourceByWeight();
        if (currentBannerSource != null) {
            View banner = currentBannerSource.getBanner(activity);
            if (banner != null)
                return banner;
        } else {
            if (backfill == null || backfill.size() == 0) {
                return null;
            }
            currentBannerSource = backfill.get(0);
            if (currentBannerSource != null) {
                View banner = currentBannerSource.getBanner(activity);
                if (banner != null)
                    return banner;
            }
        }
        return null;
    }

    /**
     * Clearing the source makes the next getBanner choose again by weight.
     */
    protected void clearBanner() {
        if (currentBannerSource == null)
            return;

        currentBannerSource.clearBanner();
        currentBannerSource = null;
    }

    /************************************************************************************************************
     * Native ads
     ************************************************************************************************************/

    public boolean getNative(Activity activity, ACNativeAdRequest request) {
        // Same order as getBanner: current source, then weight, then the first backfill entry. The
        // chosen source is kept even when its getNative returns false.
        if (currentNativeSource != null) {
            request.activity = activity;
            return currentNativeSource.getNative(request);
        }
        currentNativeSource = findSourceByWeight();
        if (currentNativeSource != null) {
            request.activity = activity;
            return currentNativeSource.getNative(request);
        } else {
            if (backfill == null || backfill.size() == 0) {
                return false;
            }
            currentNativeSource = backfill.get(0);
            if (currentNativeSource != null) {
                request.activity = activity;
                return currentNativeSource.getNative(request);
            }
        }
        return false;
    }

    // Call from adapter with expired ad. implying that the ad is there
    public void adExpired(MWAdNetAdapter adapter) {
        log("Ad expired");
        // Acts only for the tier's current adapter. Outside a backfill walk it restarts the
        // backfill search from the first entry, and a non-rewarded tier finishes if nothing is
        // found.
        if (currentAdapter == adapter) {
            currentAdapter = null;
            if (!iteratingBackfill) {
                // get the next backfill if there is one
                backfillPosition = -1;
                currentAdapter = requestNextBackfill();
                if (currentAdapter != null)
                    return;
                if (!rewarded)
                    controller.tierFinished(this);
            }
        }
    }
}
