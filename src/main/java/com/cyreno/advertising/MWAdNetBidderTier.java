/*
 * Runs a bidding tier built from an existing tier's controller and config: one bidder source is
 * asked first, then other sources compete on price. The constructor picks the single bidder
 * adapter, collects the other adapters from the backfill and sources lists, and reads the
 * "requestothers" setting. startRequests checks pacing and display caps, makes the bidder the
 * current adapter, and either loads it or goes straight to requestOtherAdapters when it is already
 * ready. Adapters report back through requestSuccess and requestError, which keep the
 * highest-priced ready source in currentAdapter. TryBidderTask reruns startRequests through the
 * controller's handler when the bidder could not start or failed.
 */
package com.cyreno.advertising;

import android.os.SystemClock;

import java.util.ArrayList;

public class MWAdNetBidderTier extends MWAdNetTier
{
    /**
     * Starts at 0 and goes up on every startRequests call that passes the caps, retries included;
     * nothing in this class resets it.
     */
    int requestCount;
    /**
     * With 0, a bidder failure sends the tier straight to the other sources; with any other value,
     * the bidder is retried after 15 seconds.
     */
    int requestOthers;
    MWAdNetAdapter bidderAdapter;
    ArrayList<MWAdNetAdapter> otherSources;

    public MWAdNetBidderTier(MWAdNetTier tier) {
        super(tier.controller, tier.config);
        requestCount = 0;
        findBidderAdapter();
        findOtherSources();
        requestOthers = getPositiveIntParam(config, "requestothers", 0);
    }

    /**
     * Clears the bidder flag and detaches the given tier from every adapter in its backfill and
     * sources lists.
     */
    protected static void cleanupAdapters(MWAdNetTier tier) {
        if (tier.backfill != null) {
            for (MWAdNetAdapter adapter : tier.backfill) {
                adapter.bidder = false;
                adapter.removeTier(tier);
            }
        }
        if (tier.sources != null) {
            for (MWTierSource tsource : tier.sources) {
                tsource.adapter.bidder = false;
                tsource.adapter.removeTier(tier);
            }
        }
    }

    /**
     * The first bidder-class adapter found wins. A later, different MWBidderAdapter logs a config
     * error, while an extra MWTestAdapter is ignored without one.
     */
    private void findBidderAdapter() {
        bidderAdapter = null;

        if (backfill != null) {
            for (MWAdNetAdapter adapter : backfill) {
                if (adapter.getClass().equals(MWBidderAdapter.class) || adapter.getClass().getName().equals("com.cyreno.advertising.MWTestAdapter")) {
                    if ((bidderAdapter != null) && (bidderAdapter != adapter)) {
                        if (!adapter.getClass().getName().equals("com.cyreno.advertising.MWTestAdapter")) controller.logConfigError("Tier " + name + " can only have one bidder adapter configured");
                    }
                    else bidderAdapter = adapter;
                }
            }
        }

        if (sources != null) {
            for (MWTierSource tsource : sources) {
                if (tsource.adapter.getClass().equals(MWBidderAdapter.class) || tsource.adapter.getClass().getName().equals("com.cyreno.advertising.MWTestAdapter")) {
                    if (bidderAdapter != null && bidderAdapter != tsource.adapter) {
                        if (!tsource.adapter.getClass().getName().equals("com.cyreno.advertising.MWTestAdapter")) controller.logConfigError("Tier " + name + " can only have one bidder adapter configured");
                    }
                    else bidderAdapter = tsource.adapter;
                }
            }
        }

        // With no bidder the tier is marked unusable, because startRequests has nothing to load.
        if (bidderAdapter == null) {
            unusable = true;
            controller.logConfigError("Tier " + name + " no bidder adapter configured");
        }
        else {
            log("bidder source found in bidder tier");
        }
    }

    private void findOtherSources() {
        // The list stays null when every adapter is an MWBidderAdapter. A test adapter picked as
        // bidder is not an MWBidderAdapter, so it also lands here, and contains drops adapters
        // listed in both backfill and sources.
        otherSources = null;

        if (backfill != null) {
            for (MWAdNetAdapter adapter : backfill) {
                if (!adapter.getClass().equals(MWBidderAdapter.class)) {
                    if (otherSources == null) otherSources = new ArrayList<MWAdNetAdapter>();
                    if (!otherSources.contains(adapter)) {
                        otherSources.add(adapter);
                        log("adding source " + adapter.sourceName + " to bidder tier");
                    }
                }
            }
        }

        if (sources != null) {
            for (MWTierSource tsource : sources) {
                if (!tsource.adapter.getClass().equals(MWBidderAdapter.class)) {
                    if (otherSources == null) otherSources = new ArrayList<MWAdNetAdapter>();
                    if (!otherSources.contains(tsource.adapter)) {
                        otherSources.add(tsource.adapter);
                        log("adding source " + tsource.adapter.sourceName + " to bidder tier");
                    }
                }
            }
        }
    }

    private void requestOtherAdapters() {
        if (otherSources == null) return;

        // The price baseline is the current adapter's price, or 0 when there is none. A ready
        // source with a strictly higher price takes over as currentAdapter and raises the
        // baseline, so the highest price wins. A source that isn't ready is asked to load instead.
        double price = (currentAdapter != null) ? currentAdapter.getAdPrice() : 0.0;

        for (MWAdNetAdapter adapter : otherSources) {
            // Disabled sources are neither compared nor asked to load.
            if (adapter.enabled) {
                if (adapter.isAdReady()) {
                    if (adapter.getAdPrice() > price) {
                        currentAdapter = adapter;
                        price = adapter.getAdPrice();
                    }
                }
                else adapter.preRequest(this);
            }
        }
    }

    private Runnable TryBidderTask = new Runnable()
    {
        @Override
        public void run() {
            // Removing pending posts of this task first stops the retry from running again if it
            // was queued more than once.
            try { controller.getHandler().removeCallbacks(TryBidderTask); } catch(Throwable t) {}
            log("Try bidder again");
            startRequests();
        }};

    @Override
    public boolean startRequests() {
        log("startRequests");

        if ((minAdTime > 0) && (lastAdTime > 0)) {
            // The window is shortened by 2 seconds: with minAdTime 30000, a last ad 29000 ms ago
            // passes (29000 >= 28000), while 27000 ms ago is too soon.
            if ((SystemClock.uptimeMillis() - lastAdTime) < (minAdTime - 2000)) {
                log("Too soon to do request");
                return false;
            }
        }

        if (sessionCap > 0) {
            if (displays >= sessionCap) return false;
        }

        if (dailyCap > 0) {
            // The daily cap counts this session's displays plus the saved daily count.
            if ((displays + savedDailyDisplays) >= dailyCap) return false;
        }

        requestCount++;
        selectedByBackfill = false;
        backfillPosition = -1;
        noBackfillOnError = true;

        try
        {
            // Each request starts again from the bidder, dropping any source that won the last
            // round.
            currentAdapter = bidderAdapter;
            weightAdapter = currentAdapter;

            if (currentAdapter != null && currentAdapter.enabled) {
                // A bidder that is already ready still lets ready sources with a higher price
                // replace it.
                if (currentAdapter.isAdReady()) {
                    requestOtherAdapters();
                    return true;
                }
                else {
                    requestInProgress = true;
                    if (currentAdapter.preRequest(this)) return true;
                    else {
                        // Request could not be started. Try bidder tier again after 1 sec
                        if ((currentAdapter == bidderAdapter) && (requestCount <= 3)) {
                            // Calls with requestCount 1, 2 and 3 each queue a retry, so a bidder
                            // that keeps failing to start gets at most three retries over the
                            // tier's life.
                            controller.getHandler().postDelayed(TryBidderTask, 1000);
                        }
                        requestInProgress = false;
                    }
                }
            }
        }
        catch(Throwable t) {}

        return false;
    }

    @Override
    protected void requestError(MWAdNetAdapter adapter) {
        try
        {
            log("requestError source=" + adapter.sourceName);
            requestInProgress = false;

            // Once the failing source is dropped, the next success from any source becomes current
            // with no price check.
            if (currentAdapter == adapter) currentAdapter = null;

            if (adapter == bidderAdapter) {
                if (adapter.enabled && adapter.attempts > 0) {
                    if ((requestOthers == 0) && (otherSources != null)) {
                        // Don't wait for bid. Go immediately to other sources
                        requestOtherAdapters();
                    }
                    else {
                        // Try the bidder again after 15 seconds
                        controller.getHandler().postDelayed(TryBidderTask, 15000);
                    }
                }
                else {
                    log("bidder attempts exhausted");
                    // With a nonzero requestothers and the bidder exhausted, nothing more is
                    // requested here.
                    if (requestOthers == 0) {
                        // Go to other sources now
                        requestOtherAdapters();
                    }
                }
            }
        }
        catch(Throwable t) {}
    }

    @Override
    void requestSuccess(MWAdNetAdapter adapter) {
        try
        {
            double price = adapter.getAdPrice();
            log("requestSuccess source=" + adapter.sourceName + " price=" + price);

            requestInProgress = false;

            // A bidder success starts the price comparison against the other sources.
            if (adapter == bidderAdapter) {
                // Bidder succeeded
                requestOtherAdapters();
            }
            else {
                // A strictly higher price replaces the current source: a current 1.5 loses to 2.0,
                // but a tie keeps the current one.
                if (currentAdapter == null || price > currentAdapter.getAdPrice()) {
                    log("Source " + adapter.sourceName + " new high bidder");
                    currentAdapter = adapter;
                }
            }
        }
        catch(Throwable t) {}
    }
}
