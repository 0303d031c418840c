/*
 * Robolectric tests of AdAdmob while ads are on. A full launch against the test server checks that
 * the banners and popup show and that the fetched configuration is kept. Direct calls to
 * retrieveData's onPostExecute check how each configuration record type sets the shared static
 * fields. The counter methods are driven to see when a new popup replaces the old one. Those
 * statics outlive a single test, so setUp saves them, and tearDown puts them back and closes any
 * open popup.
 */
package com.solrezo.compass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import standin.AppStart;

/** Ads while ADMOD is 1. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    Application app;
    int verify, store, mode;
    String visit, key;

    @Before
    public void setUp() throws Exception {
        app = AppStart.device();
        verify = AdAdmob.VERIFY_ID;
        store = MainActivity.RANDOM_STORE_ID;
        visit = MainActivity.VISIT_US;
        key = MainActivity.WEATHER_API_ID;
        // adMODE is private, so the adMode helper reads and restores it through reflection.
        mode = adMode().getInt(null);
    }

    @After
    public void tearDown() throws Exception {
        MainActivity.ADMOD = 1;
        AdAdmob.VERIFY_ID = verify;
        MainActivity.RANDOM_STORE_ID = store;
        MainActivity.VISIT_US = visit;
        MainActivity.WEATHER_API_ID = key;
        adMode().setInt(null, mode);
        if (AdAdmob.popupWindow != null) AdAdmob.popupWindow.dismiss();
    }

    static Field adMode() throws NoSuchFieldException {
        Field f = AdAdmob.class.getDeclaredField("adMODE");
        f.setAccessible(true);
        return f;
    }

    /** Taps v and returns the link the started viewer opens. */
    static String tap(Activity a, android.view.View v) {
        v.performClick();
        // Robolectric records started activities instead of running them, so the next one is read
        // from the shadow.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    @Test
    public void configurationIsKeptAndSelfHostedAdsShowAndOpenTheirLinks() throws Exception {
        Activity main = AppStart.launch(app);
        // Waits for the configuration and images to arrive before checking them.
        AppStart.settle(7500);
        // The configuration is saved under adsIDs, and its weather key has reached WEATHER_API_ID.
        assertTrue(MainActivity.getPref(main, "adsIDs", "").contains("standin-weather-key"));
        assertEquals("standin-weather-key", MainActivity.WEATHER_API_ID);
        List<String> banners = List.of("https://example.com/banner-one", "https://example.com/banner-two");
        for (int id : new int[]{R.id.imgTest, R.id.imgTest3}) {
            ImageView v = main.findViewById(id);
            assertNotNull(v.getDrawable());
            assertTrue(banners.contains(tap(main, v)));
        }
        PopupWindow p = AdAdmob.popupWindow;
        assertTrue(p.isShowing());
        // Shown at the root of the view tree that holds R.id.main_id.
        Field root = PopupWindow.class.getDeclaredField("mParentRootView");
        root.setAccessible(true);
        // The parent root is held in a Reference, hence get().
        assertSame(main.findViewById(R.id.main_id).getRootView(), ((java.lang.ref.Reference<?>) root.get(p)).get());
        ImageView img = p.getContentView().findViewById(R.id.imgTest2);
        assertNotNull(img.getDrawable());
        assertTrue(List.of("https://example.com/popup-one", "https://example.com/popup-two").contains(tap(main, img)));
        // The close button's text shows, opaque white, and the button closes the popup.
        Button close = p.getContentView().findViewById(R.id.btnTest2);
        assertEquals(0xffffffff, close.getCurrentTextColor());
        close.performClick();
        assertFalse(p.isShowing());
    }

    void read(Activity a, String json) {
        // Calls the task's completion step directly with the given JSON, so no download happens.
        new AdAdmob.retrieveData(a).onPostExecute(json);
    }

    void record(Activity a, String type, String url) {
        // The record's url field carries the value being configured.
        read(a, "[{\"url\":\"" + url + "\",\"img_path\":\"\",\"ad_type\":\"" + type + "\"}]");
    }

    @Test
    public void readJsonAppliesEachRecordType() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Each pair is the value sent and the adMODE expected: 0, 1 and 2 are kept, while 7 ends
        // as 1.
        for (String[] m : new String[][]{{"0", "0"}, {"1", "1"}, {"2", "2"}, {"7", "1"}}) {
            record(a, "admode", m[0]);
            assertEquals(Integer.parseInt(m[1]), adMode().getInt(null));
        }
        record(a, "playstoreads", "1");
        assertEquals(1, AdAdmob.VERIFY_ID);
        // Only "1" sets VERIFY_ID to 1; "yes" gives 0.
        record(a, "playstoreads", "yes");
        assertEquals(0, AdAdmob.VERIFY_ID);
        record(a, "randomstoreid", "1");
        assertEquals(1, MainActivity.RANDOM_STORE_ID);
        record(a, "randomstoreid", "0");
        assertEquals(0, MainActivity.RANDOM_STORE_ID);
        record(a, "visituslink", "https://example.com/us");
        assertEquals("https://example.com/us", MainActivity.VISIT_US);
        record(a, "weatherapiid", "k1");
        assertEquals("k1", MainActivity.WEATHER_API_ID);
        // Malformed JSON, or a record without its url, changes nothing.
        read(a, "[{\"url\":\"k2\",");
        read(a, "[{\"ad_type\":\"weatherapiid\"}]");
        assertEquals("k1", MainActivity.WEATHER_API_ID);
        assertEquals(1, adMode().getInt(null));
    }

    @Test
    public void interstitialAndRewardCountersRunAsWritten() throws Exception {
        Activity main = AppStart.launch(app);
        // One popup record whose image comes from the test server. Its popup is dismissed so the
        // counters' own popups can be told apart from it.
        read(main, "[{\"url\":\"https://example.com/popup-one\",\"img_path\":\"" + AppStart.server.baseUrl()
                + "images/popup1.png\",\"ad_type\":\"popup\"}]");
        AdAdmob.popupWindow.dismiss();

        PopupWindow p = AdAdmob.popupWindow;
        // The first call counts without showing anything; the second shows a new popup.
        AdAdmob.FullscreenAd_Counter(main);
        assertSame(p, AdAdmob.popupWindow);
        assertEquals(1, AdAdmob.getCount_Ads(main));
        AdAdmob.FullscreenAd_Counter(main);
        assertNotSame(p, AdAdmob.popupWindow);
        assertTrue(AdAdmob.popupWindow.isShowing());

        // With 3, a new popup shows on the first and fourth calls (n = 0 and 3), while
        // getAllCount_Ads counts every call.
        for (int n = 0; n < 4; n++) {
            p = AdAdmob.popupWindow;
            AdAdmob.FullscreenAd_Counter_Input(main, 3);
            assertEquals(n % 3 == 0, p != AdAdmob.popupWindow);
            assertEquals(n + 1, AdAdmob.getAllCount_Ads(main));
        }

        int[] rewards = {0};
        p = AdAdmob.popupWindow;
        // The reward runs once, and a new popup is shown along with it.
        AdAdmob.RewardsAds_Counter(main, () -> rewards[0]++);
        assertEquals(1, rewards[0]);
        assertNotSame(p, AdAdmob.popupWindow);
        // Without ads the reward is granted at once.
        MainActivity.ADMOD = 0;
        AdAdmob.RewardsAds_Counter(main, () -> rewards[0]++);
        assertEquals(2, rewards[0]);
    }
}
