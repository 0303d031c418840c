/*
 * Robolectric tests of MainActivity's displays. Each test sets preferences, launches the screen
 * through AppStart, feeds sensor readings and fixes, waits where work runs on another thread or
 * over the network, and compares the resulting texts. setUp clears WEATHER_API_ID so the weather
 * key can come only from the weather_api setting or from the ad configuration served during a
 * test. tearDown restores ADMOD because one test turns ads off.
 */
package com.solrezo.compass;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

import standin.AppStart;

/** Heading, position, weather and sun times, saving a reading. */
@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        app = AppStart.device();
        MainActivity.WEATHER_API_ID = null;
    }

    @After
    public void tearDown() {
        MainActivity.ADMOD = 1;
    }

    MainActivity start() throws Exception {
        return (MainActivity) AppStart.launch(app);
    }

    static String text(TextView t) {
        return t.getText().toString();
    }

    @Test
    public void headingTurnsTheDialAndShowsFieldAndInclinometer() throws Exception {
        MainActivity m = start();
        // 250.5 gives index (250.5 + 22.5) / 45 = 6, which is W, and the dial turns by the
        // negative heading.
        AppStart.feed(app, 250.5f, 12f, -3f, 51.5, -0.12);
        assertEquals("250.50 W", text(MainActivity.degrees));
        assertEquals(-250.5f, m.findViewById(R.id.compass_dial).getRotation(), 0.01);
        assertEquals("46.8 µT", text(MainActivity.magnetic_field));
        assertTrue(text(MainActivity.pitch).endsWith("12.0°"));
        assertTrue(text(MainActivity.roll).endsWith("-3.0°"));
    }

    @Test
    public void angleSettingAndInclinometerSwitch() throws Exception {
        MainActivity.putPref(app, "angle", "1");
        // Stored as a boolean, whereas angle is a string setting parsed as a number.
        PreferenceUtils.putValue(app, "disable_inclinometer", true);
        start();
        AppStart.feed(app, 48.35f, 12f, -3f, 51.5, -0.12);
        assertEquals("48.35°", text(MainActivity.degrees));
        assertNotEquals("", text(MainActivity.pitch)); // never stopped in the free build
        // Turning ads off before the next launch lets disable_inclinometer apply, so pitch and
        // roll are never written.
        MainActivity.ADMOD = 0;
        start();
        AppStart.feed(app, 48.35f, 12f, -3f, 51.5, -0.12);
        assertEquals("", text(MainActivity.pitch));
        assertEquals("", text(MainActivity.roll));
    }

    @Test
    public void positionShowsCoordinatesUnitsDistanceAndAddress() throws Exception {
        MainActivity m = start();
        AppStart.address(m, "Rue de Rivoli, Paris");
        AppStart.feed(app, 0, 0, 0, 48.8584, 2.2945);
        AppStart.settle(1100);
        // The second fix lies 0.009 degrees further north, about 1 km, which the distance shows as
        // 1.00 km.
        AppStart.feed(app, 0, 0, 0, 48.8674, 2.2945);
        AppStart.settle(300);
        // 48.8674 × 36000 rounds to 1759226 tenths of a second: 48°, 52' and 2.6".
        assertEquals("48°52'2.6\"N", text(MainActivity.latitude));
        assertEquals("2°17'40.2\"E", text(MainActivity.longitude));
        assertEquals("35.0 m", text(MainActivity.altitude));
        assertEquals("4.0 m", text(MainActivity.accuracy));
        // 36.0 km/h is a fed speed of 10 m/s times 3.6.
        assertEquals("36.0 km/h", text(MainActivity.speed));
        assertEquals("1.00 km", text(MainActivity.distance));
        assertEquals("Rue de Rivoli, Paris", text(MainActivity.loc_address));

        MainActivity.putPref(app, "coordinate", "1");
        PreferenceUtils.putValue(app, "miles_per_hour", true);
        // A new screen starts its distance from zero and reads the new settings: decimal
        // coordinates, and 36 km/h × 0.62137119 = 22.37, shown as 22.4 mph.
        start();
        AppStart.feed(app, 0, 0, 0, -33.8688, -58.38);
        assertEquals("-33.868800°", text(MainActivity.latitude));
        assertEquals("-58.380000°", text(MainActivity.longitude));
        assertEquals("22.4 mph", text(MainActivity.speed));
    }

    @Test
    public void formattingRulesAtTheirEdges() {
        assertEquals("0.00 N", MainActivity.formatHeading(0f, 0));
        assertEquals("22.50 NE", MainActivity.formatHeading(22.5f, 0));
        // 337.5 + 22.5 = 360 gives index 8, which wraps to N; 22.5 itself already counts as NE.
        assertEquals("337.50 N", MainActivity.formatHeading(337.5f, 0));
        assertEquals("359.90 N", MainActivity.formatHeading(359.9f, 0));
        assertEquals("180.00 S", MainActivity.formatHeading(180f, 0));
        assertEquals("33°52'7.7\"S", MainActivity.formatCoordinate(-33.8688, true, 0));
        assertEquals("58°22'48.0\"W", MainActivity.formatCoordinate(-58.38, false, 0));
        // Rounding carries the full 60 seconds into the degrees.
        assertEquals("11°0'0.0\"N", MainActivity.formatCoordinate(10.99999999, true, 0));
        assertEquals("0°0'0.0\"E", MainActivity.formatCoordinate(0, false, 0));
    }

    @Test
    public void weatherAndSunTimesForTheFix() throws Exception {
        // No key anywhere: the service refuses and the screen says so.
        start();
        AppStart.feed(app, 0, 0, 0, 51.5, -0.12);
        AppStart.settle(1500);
        // Without a key the request fails, and the failure text shows.
        assertEquals(app.getString(R.string.weather_failed), text(MainActivity.weather));
        // The key from the weather_api setting.
        MainActivity.putPref(app, "weather_api", "my-key");
        start();
        AppStart.feed(app, 0, 0, 0, 51.5, -0.12);
        AppStart.settle(1500);
        assertEquals("overcast clouds, 12.0 °C", text(MainActivity.weather));
        assertTrue(text(MainActivity.sun_rise).matches("\\d\\d:\\d\\d"));
        assertTrue(text(MainActivity.sun_set).matches("\\d\\d:\\d\\d"));
        // HH:mm strings compare like times, so sunrise must come earlier in the day.
        assertTrue(text(MainActivity.sun_rise).compareTo(text(MainActivity.sun_set)) < 0);
    }

    @Test
    public void weatherKeyFromTheAdConfiguration() throws Exception {
        start();
        AppStart.settle(2500); // the ad configuration arrives
        // The key from the configuration is then used for the weather request.
        assertEquals("standin-weather-key", MainActivity.WEATHER_API_ID);
        AppStart.feed(app, 0, 0, 0, -33.87, 151.2);
        AppStart.settle(1500);
        assertEquals("clear sky, 22.0 °C", text(MainActivity.weather));
    }

    @Test
    public void saveStoresTheReadingWithItsTime() throws Exception {
        MainActivity m = start();
        AppStart.feed(app, 90f, 0, 0, 48.8584, 2.2945);
        ((NavigationView) m.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_save, 0);
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        List<HashMap<String, String>> rows = new DbHandler(app).GetHistory();
        assertEquals(1, rows.size());
        HashMap<String, String> r = rows.get(0);
        assertTrue(r.get("timestamp").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // 90 gives (90 + 22.5) / 45 = 2.5, index 2, which is E. Latitude 48.8584 rounds to 1758902
        // tenths, giving 48°51'30.2".
        assertEquals("90.00 E", r.get("degrees"));
        assertEquals("48°51'30.2\"N", r.get("lat"));
        assertEquals("36.0 km/h", r.get("speed"));
        // Only one fix has arrived, so no distance is covered yet.
        assertEquals("0.00 km", r.get("dist"));
        assertEquals("35.0 m", r.get("alt"));
    }
    @Test
    public void displaySettingsTakeEffect() throws Exception {
        PreferenceUtils.putValue(app, "night_mode", true);
        PreferenceUtils.putValue(app, "screen_on", true);
        PreferenceUtils.putValue(app, "digital_font", true);
        MainActivity.putPref(app, "font", "3");
        MainActivity.putPref(app, "anim", "1");
        MainActivity m = start();
        // Night mode's dark background shows because no background colour is chosen.
        assertEquals(app.getColor(R.color.darkBg), ((android.graphics.drawable.ColorDrawable) m.findViewById(R.id.main_id).getBackground()).getColor());
        // Font 3 (red) overrides night mode's white.
        assertEquals(android.graphics.Color.RED, MainActivity.degrees.getCurrentTextColor());
        assertEquals(androidx.core.content.res.ResourcesCompat.getFont(m, R.font.digital), MainActivity.degrees.getTypeface());
        assertNotEquals(0, m.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The pager keeps its transformer in a private field, read here through reflection.
        java.lang.reflect.Field t = androidx.viewpager.widget.ViewPager.class.getDeclaredField("mPageTransformer");
        t.setAccessible(true);
        assertTrue(t.get(m.findViewById(R.id.pager)) instanceof MainActivity.DepthPageTransformer);
        MainActivity.putPref(app, "background", "5");
        MainActivity.putPref(app, "anim", "2");
        m = start();
        // Background 5 (blue) replaces the night colour, and anim 2 picks the zoom-out
        // transformer.
        assertEquals(android.graphics.Color.BLUE, ((android.graphics.drawable.ColorDrawable) m.findViewById(R.id.main_id).getBackground()).getColor());
        assertTrue(t.get(m.findViewById(R.id.pager)) instanceof MainActivity.ZoomOutPageTransformer);
    }
}
