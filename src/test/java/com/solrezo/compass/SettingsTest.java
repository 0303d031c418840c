/*
 * Tests the Settings screen: entry summaries, pro-only entries gated by MainActivity.ADMOD, the
 * reward gate on themes 10 and up, how choices show in a new MainActivity, the intents of the
 * about entries, and picking and removing a background image. open starts MainActivity, lets it
 * run, and builds Settings from the intent the drawer starts. pref reaches entries through the
 * PreferenceFragment in content_frame. choose imitates a tap by asking the change listener before
 * storing, while dialog and yes check and confirm the latest framework AlertDialog.
 */
package com.solrezo.compass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppStart;

/** Settings and its purchase and reward gates. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = AppStart.device();
        // The default shared preferences Settings reads and writes; tests seed and check values
        // here.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        // ADMOD is static, so the gated value is put back after every test.
        MainActivity.ADMOD = 1;
    }

    /** Starts the app, lets it run settleMs, then opens Settings from the drawer as MainActivity does. */
    Settings open(long settleMs) throws Exception {
        Activity main = AppStart.launch(app);
        AppStart.settle(settleMs);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        AppStart.closeAll(); // MainActivity finished itself
        return show(shadowOf(main).getNextStartedActivity());
    }

    static Settings show(Intent i) {
        return Robolectric.buildActivity(Settings.class, i).setup().get();
    }

    static Preference pref(Activity s, String key) {
        // Settings hosts a framework PreferenceFragment, so it is found through the framework
        // fragment manager.
        return ((PreferenceFragment) s.getFragmentManager().findFragmentById(R.id.content_frame)).findPreference(key);
    }

    /** What a tap on a list item or check box does: the listener decides, then the preference stores. */
    static void choose(Activity s, String key, Object v) {
        Preference p = pref(s, key);
        // A false answer vetoes the change as the framework would, so nothing is stored.
        if (!p.getOnPreferenceChangeListener().onPreferenceChange(p, v)) return;
        // List entries take string values; every other entry is treated as a two-state check box.
        if (p instanceof ListPreference) ((ListPreference) p).setValue((String) v);
        else ((TwoStatePreference) p).setChecked((Boolean) v);
    }

    static AlertDialog dialog(Activity s, int message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the message ties the dialog to the prompt the test expects.
        assertEquals(s.getString(message), shadowOf(d).getMessage());
        return d;
    }

    static void yes(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted before the test looks at its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyEntryShowsItsSummaryAndProLayoutHasNoRemoveAds() throws Exception {
        // Seeded before Settings opens, so the summaries must reflect these stored values.
        String[][] stored = {{"angle", "1"}, {"coordinate", "1"}, {"anim", "2"}, {"theme101", "3"}, {"scale", "2"},
                {"font", "2"}, {"background", "3"}, {"weather_api", "my-key"}};
        for (String[] e : stored) prefs.edit().putString(e[0], e[1]).commit();
        Settings s = open(0);
        String[][] shown = {{"language", "English"}, {"angle", "48.35°"}, {"coordinate", "Decimal degrees"},
                {"anim", "Zoom out page"}, {"theme101", "Purple"}, {"scale", "Center cropped"}, {"font", "Black"},
                {"background", "Red"}, {"weather_api", "my-key"}, {"version", "2.1.5"},
                {"image", s.getString(R.string.pref_image_summary)}, {"contact_us", "support@example.com"},
                {"remove_ads", "Get the Pro version"}};
        // The key is the assertion message, so a failure names the entry.
        for (String[] e : shown) assertEquals(e[0], e[1], String.valueOf(pref(s, e[0]).getSummary()));

        MainActivity.ADMOD = 0;
        // The same intent rebuilt ungated: the pro layout drops remove_ads and keeps every other
        // entry.
        Settings pro = show(s.getIntent());
        assertNull(pref(pro, "remove_ads"));
        for (String[] e : shown) if (!e[0].equals("remove_ads")) assertNotNull(e[0], pref(pro, e[0]));
    }

    @Test
    public void freeBuildKeepsFontBackgroundAndInclinometerAndShowsTheUpgradeDialog() throws Exception {
        Settings s = open(0);
        AlertDialog last = null;
        // Each pro-only choice must raise its own upgrade dialog and be vetoed.
        for (Object[] c : new Object[][]{{"font", "2"}, {"background", "3"}, {"disable_inclinometer", true}}) {
            choose(s, (String) c[0], c[1]);
            AlertDialog d = dialog(s, R.string.uDialogue);
            assertNotSame(last, d);
            last = d;
        }
        // The vetoed choices leave the stored defaults unchanged.
        assertEquals("0", prefs.getString("font", null));
        assertEquals("0", prefs.getString("background", null));
        assertFalse(prefs.getBoolean("disable_inclinometer", false));
    }

    @Test
    public void themeTenAndUpIsStoredOnlyOnceTheRewardIsGranted() throws Exception {
        // MainActivity's ads fetch the ad configuration with the self-hosted popups the reward shows.
        Settings s = open(7000);
        assertFalse(AdAdmob.redirectPopUpURLList.isEmpty());
        // The reward counter grants from its second call on (Count_Ads starts at 0).
        for (int attempt = 0; attempt < 2; attempt++) {
            choose(s, "theme101", "10");
            // Each attempt is vetoed at first, and only the confirmed reward dialog can store the
            // theme.
            assertEquals("0", prefs.getString("theme101", null));
            yes(dialog(s, R.string.pDialogue));
        }
        // After the second confirmed reward, theme 10 is stored.
        assertEquals("10", prefs.getString("theme101", null));
        // Settings restarts itself; the new copy uses theme 10's navigation bar colour.
        assertEquals(MainActivity.theme_coll2[10], show(shadowOf(s).getNextStartedActivity()).getWindow().getNavigationBarColor());
    }

    @Test
    public void choicesTakeEffectInTheMainActivityThatBackOpens() throws Exception {
        Settings s = open(0);
        choose(s, "miles_per_hour", true);
        choose(s, "angle", "1");
        choose(s, "coordinate", "1");
        choose(s, "language", "1");
        choose(s, "theme101", "2");
        // Each choice restarts Settings; back is pressed on the last one.
        Intent i, restart = null;
        while ((i = shadowOf(s).getNextStartedActivity()) != null) restart = i;
        Settings shown = show(restart);
        // Back marks the first run done, toasts in the chosen language and starts MainActivity.
        shown.onBackPressed();
        assertEquals("1", prefs.getString("FirstRun", null));
        assertEquals("تم حفظ الإعدادات", ShadowToast.getTextOfLatestToast());
        MainActivity m = Robolectric.buildActivity(MainActivity.class, shadowOf(shown).getNextStartedActivity()).setup().get();
        // Feeds a heading and a London fix so every checked field has a value to show.
        AppStart.feed(app, 48.35f, 3f, -2f, 51.5074, -0.1278);
        AppStart.settle(500);
        // Expected texts follow the choices: angle format, six-decimal coordinates, miles per hour
        // and the chosen language.
        String[][] want = {{"48.35°", "degrees"}, {"51.507400°", "latitude"}, {"-0.127800°", "longitude"},
                {"22.4 ميل/س", "speed"}, {"البوصلة", "header"}};
        for (String[] w : want)
            assertEquals(w[0], ((TextView) m.findViewById(m.getResources().getIdentifier(w[1], "id", m.getPackageName()))).getText().toString());
        // The chosen theme 2 sets the main screen's navigation bar colour.
        assertEquals(MainActivity.theme_coll2[2], m.getWindow().getNavigationBarColor());
    }

    @Test
    public void aboutEntriesStartTheIntentsTheyBuild() throws Exception {
        Settings s = open(0);
        String docs = "https://docs.example/apps/compass/documentation/";
        String[][] views = {{"help", docs + "help.html"}, {"privacy_policy", docs + "privacy.html"},
                {"rate", MainActivity.APP_STORE_URL}, {"remove_ads", MainActivity.APP_STORE_URL}};
        for (String[] v : views) {
            // Click listeners are called directly; each entry should start a VIEW of its URL.
            pref(s, v[0]).getOnPreferenceClickListener().onPreferenceClick(pref(s, v[0]));
            Intent view = shadowOf(s).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(v[0], v[1], view.getDataString());
        }
        pref(s, "share").getOnPreferenceClickListener().onPreferenceClick(pref(s, "share"));
        // Share goes through a chooser wrapping an ACTION_SEND with the recommendation text.
        Intent send = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("I am using Compass, give it a try: " + MainActivity.APP_STORE_URL, send.getStringExtra(Intent.EXTRA_TEXT));
        pref(s, "contact_us").getOnPreferenceClickListener().onPreferenceClick(pref(s, "contact_us"));
        Intent mail = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Contact goes through a chooser wrapping a mailto: SENDTO with the address in
        // EXTRA_EMAIL.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
    /** The device's gallery: answers the picked image's row with its file path. */
    public static class Gallery extends android.content.ContentProvider {
        /**
         * Set by the test before Settings resolves the picked image.
         */
        static String path;
        public boolean onCreate() { return true; }
        public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(p);
            // The row is the same whatever uri or selection is asked for.
            c.addRow(new Object[]{path});
            return c;
        }
        public String getType(android.net.Uri u) { return "image/png"; }
        public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
        public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void backgroundImageIsPickedShownScaledAndRemoved() throws Exception {
        MainActivity.ADMOD = 0;
        // A real 4×4 PNG, so the main screen can decode and show it.
        java.io.File f = new java.io.File(app.getCacheDir(), "bg.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = f.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        // Scale "2" is expected to show the image center-cropped.
        prefs.edit().putString("scale", "2").commit();
        Settings s = open(0);
        pref(s, "image").getOnPreferenceClickListener().onPreferenceClick(pref(s, "image"));
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        // The picker's result carries a media uri; Settings stores the file path Gallery answers.
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/internal/images/media/7")));
        assertEquals(f.getPath(), prefs.getString("image", null));
        // A fresh main screen reads the stored path and scale.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.widget.ImageView bg = m.findViewById(R.id.bg_image);
        assertNotNull(bg.getDrawable());
        assertEquals(android.widget.ImageView.ScaleType.CENTER_CROP, bg.getScaleType());
        // Picking again offers to remove it.
        pref(s, "image").getOnPreferenceClickListener().onPreferenceClick(pref(s, "image"));
        // Confirming removal clears the stored path to an empty string and toasts.
        yes(dialog(s, R.string.iDialogue));
        assertEquals("", prefs.getString("image", null));
        assertEquals(s.getString(R.string.background_removed), ShadowToast.getTextOfLatestToast());
    }
}
