/*
 * Checks the mediation rules by starting an AdHost on params JSON built with InterstitialTest's
 * helpers and moving Robolectric's clock with idle. The params are either served under a per-test
 * file name or written to the cached params file. Tests read outcomes from the host's display
 * answers, the shown list and the calls the game received. Where no public entry exists, they read
 * the controller's tiers and sources, or private members reached by reflection. Some tests start a
 * second host on the same URL or files to check what one launch leaves for the next, such as daily
 * caps and the rapid-ad info file.
 */
package com.cyreno.advertising;

import static com.cyreno.advertising.InterstitialTest.admob;
import static com.cyreno.advertising.InterstitialTest.idle;
import static com.cyreno.advertising.InterstitialTest.params;
import static com.cyreno.advertising.InterstitialTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the interstitial and rewarded jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MediationRulesTest {
    /**
     * Source for ProbeAdapter under the name P: it accepts every request and never answers, so a
     * test decides when P fails, either by calling requestError or by letting the dead-man timer
     * run out.
     */
    static final String PROBE = "{'name':'P','class':'ProbeAdapter','netid':'p1'}";

    /**
     * Runs the given number of rounds: each moves the clock 6 s, records displayAd's answer as
     * "true" or "false", then moves 1 ms more, so the list lines up round by round with the
     * expected answers.
     */
    private static List<String> displayEvery6s(AdHost host, int times) throws Exception {
        List<String> results = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            idle(6000);
            results.add(String.valueOf(host.ads.displayAd()));
            idle(1);
        }
        return results;
    }

    @Test
    public void weightGivesEachSourceItsShareOfTheRandomPick() throws Exception {
        AdHost host = AdHost.start(AdHost.serve("w.json", params("", "'Sources':[" + admob("A", "") + "," + admob("B", "")
                + "],'Tiers':[{'name':'T','priority':1,'sources':[{'name':'A','weight':1},{'name':'B','weight':1}]}]")), true, true, false).awaitParams();
        MWAdNetTier tier = host.controller().tiers.get(0);
        // findSourceByWeight is called through reflection with setAccessible, so the test reaches
        // it whatever its access.
        Method findSourceByWeight = MWAdNetTier.class.getDeclaredMethod("findSourceByWeight");
        findSourceByWeight.setAccessible(true);
        List<String> picked = new ArrayList<>();
        for (int rnd = 0; rnd < 2; rnd++) {
            // Copied into a local that never changes so the anonymous Random below can capture it.
            int value = rnd;
            // A Random whose nextInt returns the fixed draw whatever bound it gets; with two equal
            // weights of 1 the test expects draw 0 to land on A and draw 1 on B.
            tier.rand = new Random() {
                @Override
                public int nextInt(int bound) {
                    return value;
                }
            };
            picked.add(((MWAdNetAdapter) findSourceByWeight.invoke(tier)).sourceName);
        }
        assertEquals(List.of("A", "B"), picked);
    }

    @Test
    public void backupPricedAboveTheTierTakesTheSlotAndOnlyThen() throws Exception {
        // Each threshold gets its own served file; B's pricefloor of 2.00 beats a tier threshold
        // of 1.00 but not one of 3.00.
        for (String threshold : new String[] {"1.00", "3.00"}) {
            AdHost host = AdHost.start(AdHost.serve("p" + threshold + ".json", params("", "'Sources':[" + admob("A", "") + "," + admob("B", ",'pricefloor':'2.00'")
                    + "],'Tiers':[{'name':'T','priority':1,'thresholdprice':'" + threshold + "','sources':[{'name':'A','weight':100}]}],'Backup':['B']"))).awaitParams();
            displayEvery6s(host, 1);
            // Shown entries read network, source, then the tier name, or BACKUP when the backup
            // list supplied the ad.
            assertEquals(List.of(threshold.equals("1.00") ? "AdMob B BACKUP" : "AdMob A T"), shown(host));
        }
    }

    @Test
    public void rewardedAdHoldsInterstitialsBackForMinadtimereward() throws Exception {
        AdHost host = AdHost.start(AdHost.serve("m.json", params(",'minadtimereward':8", "'Sources':[" + admob("R", "")
                + "],'Tiers':[{'name':'RT','priority':1,'rewarded':1,'sources':[{'name':'R','weight':100}]}]"))).awaitParams();
        // At 8 s an interstitial is due, so the steps below start from isTimeForAd being true.
        idle(8000);
        assertTrue(host.ads.isTimeForAd());
        assertTrue(host.ads.displayRewardedAd());
        idle(1);
        assertTrue(host.calls.contains("adRewarded"));
        // 7 s after the reward isTimeForAd is still false, and at 8 s it is true again, matching
        // minadtimereward of 8.
        idle(7000);
        assertFalse(host.ads.isTimeForAd());
        idle(1000);
        assertTrue(host.ads.isTimeForAd());
    }

    @Test
    public void failedRequestsUseUpAttemptsAndTheDeadManTimerTakesASilentNetworkOut() throws Exception {
        AdHost host = AdHost.start(AdHost.serve("d.json", params(",'deadman':1", "'Sources':[" + admob("A", "") + "," + PROBE
                + "],'Tiers':[{'name':'T','priority':1,'sources':[{'name':'P','weight':100}],'backfill':['A']}]"))).awaitParams();
        MWAdNetAdapter probe = host.controller().getSourcesByName().get("P");
        // its network reports a failed load: one of its 2 attempts is used and the tier turns to its backfill
        probe.requestError();
        // After one failure P stays enabled, and the backfill's ad is shown under tier T rather
        // than as BACKUP.
        assertTrue(probe.enabled);
        assertEquals(List.of("true"), displayEvery6s(host, 1));
        assertEquals(List.of("AdMob A T"), shown(host));

        // the next round asks P again 1 s later (minadtime - 5 s); its network stays silent for 1 s
        idle(2500);
        // 2.5 s on, P's silent request has outlived the 1 s deadman setting, so P is disabled.
        assertFalse(probe.enabled);
        // The event names the network by netName, which ProbeAdapter's adapterInit sets to Probe,
        // while the error text below names the source P.
        assertTrue(host.calls.contains("logEvent DeadNet {\"eventdata\":[{\"key\":\"Net\",\"value\":\"Probe\"}]}"));
        assertEquals("Dead man timer expired source: P", host.ads.getAdcontrolError());
    }

    @Test
    public void sessionCapStopsASourceForTheLaunchAndDailyCapATierForTheDay() throws Exception {
        // One URL serves both launches: source A may show once per launch, tier T2 once per day.
        String url = AdHost.serve("c.json", params("", "'Sources':[" + admob("A", ",'sessioncap':1") + "," + admob("B", "")
                + "],'Tiers':[{'name':'T1','priority':1,'sources':[{'name':'A','weight':100}]},"
                + "{'name':'T2','priority':2,'dailycap':1,'sources':[{'name':'B','weight':100}]}]"));
        AdHost first = AdHost.start(url).awaitParams();
        // First launch: A shows, A's session cap then sends the pick to T2's B, and the third
        // round finds both capped.
        assertEquals(List.of("true", "true", "false"), displayEvery6s(first, 3));
        assertEquals(List.of("AdMob A T1", "AdMob B T2"), shown(first));

        // A new launch frees A again, while T2's daily count from the first launch still blocks B.
        AdHost second = AdHost.start(url).awaitParams();
        assertEquals(List.of("true", "false"), displayEvery6s(second, 2));
        assertEquals(List.of("AdMob A T1"), shown(second));
    }

    @Test
    public void geoDeviceGenderAndAgeFiltersKeepOnlyTheMatchingSourcesAndTiers() throws Exception {
        // Gender and age range are saved before launch under the preference keys the survey
        // writes, so the gender and agerange filters have values to match.
        RuntimeEnvironment.getApplication().getSharedPreferences("MWAds", 0).edit().putString("MWGender", "F").putString("MWAgeRange", "35-44").commit();
        // The device lists hold the running model, so Dev must pass indevice and ExDev must fail
        // exdevice.
        String device = "['" + Build.MODEL + "']";
        // Expected survivors, checked below: In (its lower-case us still matches), Dev, F and Age;
        // Ex, ExDev, M and Young are filtered out.
        String sources = admob("In", ",'ingeo':['us']") + "," + admob("Ex", ",'exgeo':['US']") + "," + admob("Dev", ",'indevice':" + device) + ","
                + admob("ExDev", ",'exdevice':" + device) + "," + admob("F", ",'gender':['F']") + "," + admob("M", ",'gender':['M']") + ","
                + admob("Age", ",'agerange':['35-44']") + "," + admob("Young", ",'agerange':['18-34']");
        // Only Home should remain: Away excludes US and GB includes only GB, so the test's country
        // reads as US.
        String tiers = "{'name':'Home','priority':1,'ingeo':['US']},{'name':'Away','priority':1,'exgeo':['US']},{'name':'GB','priority':1,'ingeo':['GB']}";
        // the params server is slow: after 5 s the params cached by the last launch are used
        AdHost.writeFile(AdParams2.FILE_NAME, params("", "'Sources':[" + sources + "],'Tiers':[" + tiers + "]"));
        InterstitialTest.startWithoutParams(true, host -> {
            idle(5000);
            // Kept sources keep the order of the Sources list, with InternalAd appended last.
            assertEquals("{\"arraydata\":[\"In\",\"Dev\",\"F\",\"Age\",\"InternalAd\"]}", host.ads.getSourceNames());
            assertEquals(1, host.controller().tiers.size());
            assertEquals("Home", host.controller().tiers.get(0).name);
        });
    }

    @Test
    public void backupWhoseRequestFailsHandsOverToTheNextBackup() throws Exception {
        // The tier has no sources, so the ad can only come from the backup list, tried as P then
        // B.
        AdHost host = AdHost.start(AdHost.serve("b.json", params("", "'Sources':[" + PROBE + "," + admob("B", "")
                + "],'Tiers':[{'name':'T','priority':1}],'Backup':['P','B']"))).awaitParams();
        // Waits for the controller to be ready before P's request is failed.
        host.idleUntil(() -> host.controller().ready);
        host.controller().getSourcesByName().get("P").requestError();
        assertEquals(List.of("true"), displayEvery6s(host, 1));
        // P's failure hands the slot to B, the next backup.
        assertEquals(List.of("AdMob B BACKUP"), shown(host));
    }

    @Test
    public void rapidAdStillLoadingShowsOnceLoadedAndParamsWithoutRapidaddelayDropIt() throws Exception {
        // Shared by both launches below; the only difference between their params is rapidaddelay.
        String sections = "'Sources':[" + admob("B", "") + "],'Tiers':[],'Backup':['B']";
        AdHost.start(AdHost.serve("r.json", params(",'rapidaddelay':3000", sections))).awaitParams();
        // Moves the clock 16 s before the next launch, which then finds the saved rapid ad.
        idle(16000);
        InterstitialTest.startWithoutParams(false, next -> {
            // displayAd answers true at once although nothing is shown yet; the ad appears 50 ms
            // later, once loaded.
            assertTrue(next.ads.displayAd());
            assertEquals(List.of(), shown(next));
            idle(50);
            assertEquals(List.of("AdMob B BACKUP"), shown(next));
        });

        // File in the app's files directory that keeps the rapid ad's info from one launch to the
        // next.
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "MWRapidAdInfo");
        assertTrue(saved.exists());
        // A launch whose params lack rapidaddelay deletes the file.
        AdHost.start(AdHost.serve("r0.json", params("", sections))).awaitParams();
        assertFalse(saved.exists());
    }
}
