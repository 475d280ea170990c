/*
 * Checks the four UnityAdControl param getters against a Params object served through AdHost. The
 * first test builds keys whose specific variants shadow the plain one and expects each getter to
 * read the most specific variant present. The second shows which stored value kinds each getter
 * accepts before it falls back to its default.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A2: getAdparamString/Int/Bool/Array answer from Params (country US, app version 1.0) or with the default. */
@RunWith(RobolectricTestRunner.class)
public class AdParamsReadTest {
    /**
     * Serves the given object as the Params section of read.json, starts the host and returns its
     * ad control once awaitParams comes back.
     */
    private static UnityAdControl load(JSONObject params) throws Exception {
        return AdHost.start(AdHost.serve("read.json", new JSONObject().put("Params", params).toString())).awaitParams().ads;
    }

    @Test
    public void gettersTryCountryThenGroupThenVersionThenThePlainKey() throws Exception {
        // Variants run from most to least specific for country US, group G2 and version 1.0. G2 is
        // expected because G1 lists only CA, and G2, which comes before G3, holds lower-case us.
        String[] suffix = {"-US-1.0", "-US", "-G2-1.0", "-G2", "-1.0", ""};
        // the first group listing the country wins, in any letter case
        JSONObject params = new JSONObject().put("G1", new JSONArray().put("CA"))
                .put("G2", new JSONArray().put("us")).put("G3", new JSONArray().put("US"));
        // key k has the variants from suffix[k] on; only suffix[k] holds the answer k
        for (int k = 0; k < suffix.length; k++) {
            for (int s = k; s < suffix.length; s++) {
                params.put("n" + k + suffix[s], String.valueOf(s));
                // Only the variant at s == k is true, so a getter that skipped past it to a less
                // specific key would read false. For k = 3 the keys b3-G2, b3-1.0 and b3 hold
                // true, false and false.
                params.put("b" + k + suffix[s], s == k);
                params.put("l" + k + suffix[s], new JSONArray().put("v" + s));
            }
        }
        UnityAdControl ads = load(params);

        for (int k = 0; k < suffix.length; k++) {
            assertEquals(String.valueOf(k), ads.getAdparamString("n" + k, null));
            assertEquals(k, ads.getAdparamInt("n" + k, -1));
            assertTrue(ads.getAdparamBool("b" + k, false));
            // Array values come back as a JSON string that wraps the list under arraydata.
            assertEquals("{\"arraydata\":[\"v" + k + "\"]}", ads.getAdparamArray("l" + k, null));
        }
    }

    @Test
    public void gettersTakeOnlyValuesOfTheirKindAndDefaultTheRest() throws Exception {
        UnityAdControl ads = load(new JSONObject().put("t", "TRUE").put("f", false).put("yes", "yes").put("one", "1")
                .put("i", "30").put("half", "30.5"));

        // The string TRUE counts as true, while yes and 1 give the default.
        assertTrue(ads.getAdparamBool("t", false));
        assertFalse(ads.getAdparamBool("f", true));
        assertFalse(ads.getAdparamBool("yes", false));
        assertFalse(ads.getAdparamBool("one", false));
        // Numeric strings are parsed for ints, but 30.5 is not an int, so the default 7 comes
        // back.
        assertEquals(30, ads.getAdparamInt("i", 0));
        assertEquals(7, ads.getAdparamInt("half", 7));
        assertEquals("d", ads.getAdparamString("missing", "d"));
        assertEquals(7, ads.getAdparamInt("missing", 7));
        assertTrue(ads.getAdparamBool("missing", true));
        assertEquals("d", ads.getAdparamArray("missing", "d"));
    }
}
