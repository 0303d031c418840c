/*
 * Tests MapView and the knowledge-centre screens. MapView loads a maps URL for the last GPS fix
 * into its WebView and turns a needle image against the fed heading. ArticleActivity lists
 * articles fetched from AppStart.server for the app's language, and ArticleDetailActivity loads an
 * article page with a light or dark mode parameter. Screens are reached through MainActivity's
 * drawer via open, or built directly. tearDown restores the static language code and the default
 * Locale that tests change.
 */
package com.solrezo.compass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Locale;

import standin.AppStart;

/** The map and the knowledge centre. */
@RunWith(RobolectricTestRunner.class)
public class MapArticlesTest {
    Application app;
    /**
     * Captured when the test object is made, so tearDown can restore it after a language change.
     */
    Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        app = AppStart.device();
    }

    @After
    public void tearDown() {
        MainActivity.lang_code[0] = "en";
        Locale.setDefault(locale);
    }

    /** The intent MainActivity starts for a drawer item. */
    static Intent open(Activity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Only the intent is returned; the target activity is built by each test.
        return shadowOf(main).getNextStartedActivity();
    }

    static float deg(RotateAnimation a, String name) throws ReflectiveOperationException {
        // RotateAnimation has no getters for its angles, so its private fields are read by
        // reflection.
        Field f = RotateAnimation.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getFloat(a);
    }

    /**
     * The URL MapView should load for the fix lastFix installs.
     */
    static final String FIX_URL = "https://www.google.com/maps/?q=48.8584,2.2945";

    void lastFix() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(48.8584);
        l.setLongitude(2.2945);
        // Only the GPS provider's last known location is set.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    static String mapUrl(Activity map) {
        return shadowOf((WebView) map.findViewById(R.id.myWebView)).getLastLoadedUrl();
    }

    @Test
    public void mapLoadsTheLastFixAndTurnsTheNeedleAgainstTheHeading() throws Exception {
        lastFix();
        Intent i = open(AppStart.launch(app), R.id.nav_map);
        MapView map = Robolectric.buildActivity(MapView.class, i).setup().get();
        // The map loads the last fix as soon as it starts when location is granted.
        assertEquals(FIX_URL, mapUrl(map));

        ImageView needle = map.findViewById(R.id.imageView);
        AppStart.feed(app, 90.4f, 3f, -2f, 48.8584, 2.2945);
        // A heading of 90.4 is displayed as 90.0°.
        assertEquals("90.0°", ((TextView) map.findViewById(R.id.t00)).getText().toString());
        RotateAnimation a = (RotateAnimation) needle.getAnimation();
        assertEquals(0f, deg(a, "mFromDegrees"), 0);
        // The needle turns to the negated heading, from 0 to −90, and fill-after keeps it at the
        // end angle.
        assertEquals(-90f, deg(a, "mToDegrees"), 0);
        assertTrue(a.getFillAfter());
        // The next turn starts where the last one ended.
        AppStart.feed(app, 45f, 0f, 0f, 48.8584, 2.2945);
        a = (RotateAnimation) needle.getAnimation();
        // The second animation starts from −90 and ends at the negated new heading, −45.
        assertEquals(-90f, deg(a, "mFromDegrees"), 0);
        assertEquals(-45f, deg(a, "mToDegrees"), 0);
    }

    @Test
    public void mapShowsTheFixOnceLocationIsGranted() {
        lastFix();
        // With fine location denied, MapView loads a 0,0 map and asks for exactly that permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MapView> c = Robolectric.buildActivity(MapView.class).setup();
        assertEquals("https://www.google.com/maps/?q=0.0,0.0", mapUrl(c.get()));
        String[] asked = shadowOf(c.get()).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Delivering a granted result makes MapView reload with the real fix.
        c.get().onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FIX_URL, mapUrl(c.get()));
    }

    static ArticleActivity articles(Intent i) throws InterruptedException {
        ArticleActivity a = Robolectric.buildActivity(ArticleActivity.class, i).setup().visible().get();
        // Gives the article fetch and image loads time to finish.
        AppStart.settle(2500);
        return a;
    }

    static boolean empty(Activity a) {
        return a.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE;
    }

    static WebView page(Intent i) {
        return Robolectric.buildActivity(ArticleDetailActivity.class, i).setup().get().findViewById(R.id.webview_page);
    }

    @Test
    public void knowledgeCentreListsTheEnglishArticlesAndOpensOne() throws Exception {
        ArticleActivity a = articles(open(AppStart.launch(app), R.id.nav_articles));
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // The server serves three articles for English.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertFalse(empty(a));
        // Laid out by hand at a fixed size so child rows exist, then given time to bind images.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        AppStart.settle(1000);
        View row = rv.getChildAt(0);
        assertEquals("How a Magnetic Compass Works", ((TextView) row.findViewById(R.id.articleTitle)).getText().toString());
        assertEquals("Compass Team", ((TextView) row.findViewById(R.id.articleAuthor)).getText().toString());
        assertEquals("2024-03-02", ((TextView) row.findViewById(R.id.articleDate)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.articleImage)).getDrawable());

        row.performClick();
        Intent d = shadowOf(a).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), d.getComponent().getClassName());
        String url = AppStart.server.baseUrl() + "article/1.html";
        // The page URL carries light mode until night_mode is set; a detail screen built
        // afterwards loads dark mode.
        assertEquals(url + "?mode=light", shadowOf(page(d)).getLastLoadedUrl());
        PreferenceUtils.putValue(app, "night_mode", true);
        assertEquals(url + "?mode=dark", shadowOf(page(d)).getLastLoadedUrl());

        // An article without a url shows the empty view.
        ArticleDetailActivity none = Robolectric.buildActivity(ArticleDetailActivity.class,
                new Intent(app, ArticleDetailActivity.class).putExtra("article", "{\"title\":\"t\",\"url\":\"\"}")).setup().get();
        assertTrue(empty(none));
        // The WebView is hidden while the empty view shows.
        assertEquals(View.GONE, none.webView.getVisibility());
    }

    @Test
    public void otherLanguagesAndAStoppedServer() throws Exception {
        // The language asked for is the app's language setting, which set_language makes the default.
        PreferenceUtils.putValue(app, "language", "1");
        ArticleActivity a = articles(null);
        // Language "1" gives two articles, the first with id 4.
        assertEquals(2, a.allArticles.size());
        assertEquals(4, a.allArticles.get(0).id);
        assertFalse(empty(a));

        // A language the server has no articles for leaves the empty view.
        MainActivity.lang_code[0] = "xx";
        PreferenceUtils.putValue(app, "language", "0");
        a = articles(null);
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertTrue(empty(a));
        MainActivity.lang_code[0] = "en";

        int port;
        // Opening and closing a socket on port 0 yields a free port nothing listens on, so the
        // article fetch fails.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        PreferenceUtils.putValue(app, "articles_url", "http://127.0.0.1:" + port + "/");
        articles(null);
        // The failure is reported by toast.
        assertEquals(app.getString(R.string.failed_to_load_articles), ShadowToast.getTextOfLatestToast());
    }
}
