/*
 * Drives the compass screen from two sources. Orientation and magnetic-field sensor events,
 * registered between onResume and onPause, update the heading, the dial rotation, the inclinometer
 * and the field strength. GPS fixes, requested in onCreate once location permission is held,
 * update position, speed, running distance and a geocoded address, and at most every five minutes
 * they also fetch weather and sun times through Retrofit. onCreate reads the preferences first,
 * since units, number formats, fonts, colours, background and page animation all come from them,
 * and it stores the displays in static fields that the static format helpers and the drawer's save
 * action read. Saving copies the texts currently shown into DbHandler, so the history holds
 * formatted strings rather than numbers.
 */
package com.solrezo.compass;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The compass screen: heading, inclinometer and magnetic field on the first page; position,
 * weather and sun times on the second. The drawer saves a reading and opens the other screens.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener, LocationListener {

    /**
     * 1 while ads run; any other value lets the disable_inclinometer setting take effect in
     * onCreate.
     */
    public static int ADMOD = 1;
    public static int IS_DEBUG = 0;
    /**
     * These fields are filled from the ad configuration records. WEATHER_API_ID is the fallback
     * key that loadWeather uses when the weather_api setting is blank.
     */
    public static int RANDOM_STORE_ID;
    public static String VISIT_US, WEATHER_API_ID;
    public static final String APP_STORE_URL = "https://play.google.com/store/apps/details?id=com.solrezo.compass";
    /**
     * Indexed by the theme101 setting. set_theme uses the same index into theme_coll2 for the
     * navigation bar colour, so both arrays must keep the same length and order.
     */
    public static final int[] theme_coll = {R.style.Theme0, R.style.Theme1, R.style.Theme2, R.style.Theme3, R.style.Theme4, R.style.Theme5,
            R.style.Theme6, R.style.Theme7, R.style.Theme8, R.style.Theme9, R.style.Theme10, R.style.Theme11};
    public static final int[] theme_coll2 = {0xFF1976D2, 0xFFD32F2F, 0xFF388E3C, 0xFF7B1FA2, 0xFFF57C00, 0xFF00796B,
            0xFFC2185B, 0xFF303F9F, 0xFF5D4037, 0xFF616161, 0xFF0097A7, 0xFFFFA000};
    /**
     * Parallel arrays: one index gives a language code and the name shown for it.
     */
    public static final String[] lang_code = {"en", "ar"};
    public static final String[] lang_name = {"English", "العربية"};
    /**
     * These are static so the static format helpers, the drawer actions and the boolean getPref
     * fallback can reach them. onCreate reassigns them, so after a restart they refer to the
     * newest screen.
     */
    public static Vibrator vibe;
    public static DbHandler dbHandler;
    public static SharedPreferences sharedPreferences;
    /**
     * The unit suffixes carry a leading space. onCreate sets them together with conv_factor from
     * miles_per_hour, and formatSpeed and formatDistance read all three.
     */
    public static String measure_speed_unit, measure_dist_unit, fPath;
    public static double conv_factor = 1.0;
    /**
     * 1 hides the inclinometer: onSensorChanged then never writes pitch or roll.
     */
    public static int stop_inclinometer;
    public static TextView header, degrees, pitch, roll, magnetic_field, latitude, longitude, altitude, accuracy,
            speed, distance, weather, sun_rise, sun_set, loc_address;

    // Indexed like font_color_names: 0 keeps the default, then White, Black, Red, Green, Blue, Yellow, Orange.
    private static final int[] COLORS = {0, Color.WHITE, Color.BLACK, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, 0xFFFFA500};
    /**
     * Indexed by the scale setting for the background image.
     */
    private static final ScaleType[] SCALES = {ScaleType.FIT_XY, ScaleType.FIT_CENTER, ScaleType.CENTER_CROP, ScaleType.CENTER_INSIDE};
    /**
     * Eight compass points, clockwise from north in 45-degree steps, in the order formatHeading
     * indexes them.
     */
    private static final String[] LETTERS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    AdAdmob adAdmob;
    DrawerLayout drawer;
    ActionBarDrawerToggle toggle;
    ImageView dial;
    SensorManager sm;
    LocationManager lm;
    Geocoder geocoder;
    /**
     * Previous fix, so each new fix adds only the leg since then to covered. It is null until the
     * first fix, which therefore adds nothing.
     */
    Location lastFix;
    double covered; // metres between fixes since start
    /**
     * Starts at 0, so the first fix always requests weather.
     */
    long nextWeather; // earliest time of the next weather request
    /**
     * Read once in onCreate. formatHeading and formatCoordinate treat 0 as the compass-point form
     * and the degree-minute-second form; any other value gives plain degrees.
     */
    int angleMode, coordMode;

    public static String getPref(Context c, String key, String def) {
        return PreferenceUtils.getValue(c, key, def);
    }

    // Settings.SettingsFragment asks before it has an activity: answer from the kept preferences.
    public static boolean getPref(Context c, String key, boolean def) {
        // With no context it reads the preferences kept by the last onCreate, and it returns def
        // if no onCreate has run yet.
        if (c == null) return sharedPreferences == null ? def : sharedPreferences.getBoolean(key, def);
        return PreferenceUtils.getBoolean(c, key, def);
    }

    public static int getPref(Context c, String key, int def) {
        return PreferenceUtils.getIntValue(c, key, def);
    }

    public static void putPref(Context c, String key, String value) {
        PreferenceUtils.putValue(c, key, value);
    }

    public static void putPref(Context c, String key, int value) {
        PreferenceUtils.putValue(c, key, value);
    }

    static void set_language(Context c) {
        LockActivity.set_language(c);
    }

    private void set_theme() {
        // The stored index is parsed as a number and must lie within both theme arrays. The light
        // navigation bar flag asks for dark bar icons against that colour.
        int i = Integer.parseInt(getPref(this, "theme101", "0"));
        setTheme(theme_coll[i]);
        getWindow().setNavigationBarColor(theme_coll2[i]);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Language comes first, on the base context, so resources loaded during creation use it.
        set_language(getBaseContext());
        boolean night = getPref(this, "night_mode", false);
        // Before super.onCreate, so no running screen is recreated for it.
        AppCompatDelegate.setDefaultNightMode(night ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        // Called after super.onCreate but before setContentView, so the layout inflates with the
        // chosen theme.
        set_theme();
        setContentView(R.layout.activity_main);
        // Kept for getPref(null, ...) callers, which read booleans through it.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        dbHandler = new DbHandler(this);

        boolean mph = getPref(this, "miles_per_hour", false);
        measure_speed_unit = " " + getString(mph ? R.string.mi_h : R.string.km_h);
        measure_dist_unit = " " + getString(mph ? R.string.mi : R.string.km);
        // 0.62137119 miles per kilometre. formatSpeed and formatDistance multiply by it, so 1.0
        // leaves kilometres.
        conv_factor = mph ? 0.62137119 : 1.0;
        if (getPref(this, "screen_on", false)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // With ads running (ADMOD 1) the inclinometer setting is ignored and pitch and roll keep
        // updating.
        stop_inclinometer = ADMOD != 1 && getPref(this, "disable_inclinometer", false) ? 1 : 0;
        angleMode = Integer.parseInt(getPref(this, "angle", "0"));
        coordMode = Integer.parseInt(getPref(this, "coordinate", "0"));

        View main = findViewById(R.id.main_id);
        ImageView bg = findViewById(R.id.bg_image);
        dial = findViewById(R.id.compass_dial);
        header = findViewById(R.id.header);
        degrees = findViewById(R.id.degrees);
        pitch = findViewById(R.id.pitch);
        roll = findViewById(R.id.roll);
        magnetic_field = findViewById(R.id.magnetic_field);
        latitude = findViewById(R.id.latitude);
        longitude = findViewById(R.id.longitude);
        altitude = findViewById(R.id.altitude);
        accuracy = findViewById(R.id.accuracy);
        speed = findViewById(R.id.speed);
        distance = findViewById(R.id.distance);
        weather = findViewById(R.id.weather);
        sun_rise = findViewById(R.id.sun_rise);
        sun_set = findViewById(R.id.sun_set);
        loc_address = findViewById(R.id.loc_address);

        Typeface tf = ResourcesCompat.getFont(this, getPref(this, "digital_font", false) ? R.font.digital : R.font.aldrich);
        int font = Integer.parseInt(getPref(this, "font", "0"));
        int back = Integer.parseInt(getPref(this, "background", "0"));
        // Night mode sets white first, and a chosen font colour then overrides it; font 0 keeps
        // whatever came before. For example, night mode with font 3 gives red text.
        for (TextView t : new TextView[]{header, degrees, pitch, roll, magnetic_field, latitude, longitude, altitude,
                accuracy, speed, distance, weather, sun_rise, sun_set, loc_address}) {
            t.setTypeface(tf);
            if (night) t.setTextColor(Color.WHITE);
            if (font > 0) t.setTextColor(COLORS[font]);
        }
        // The same layering applies to the background: back 5 replaces the night colour with blue.
        if (night) main.setBackgroundColor(ContextCompat.getColor(this, R.color.darkBg));
        if (back > 0) main.setBackgroundColor(COLORS[back]);
        fPath = getPref(this, "image", "");
        // An empty path means no background image, so the image view keeps its layout default.
        if (!fPath.isEmpty()) {
            bg.setImageBitmap(BitmapFactory.decodeFile(fPath));
            bg.setScaleType(SCALES[Integer.parseInt(getPref(this, "scale", "0"))]);
        }

        // The two pages are declared inside the pager in activity_main.
        ViewPager pager = findViewById(R.id.pager);
        // Both pages already exist in the layout, so instantiateItem only looks them up and
        // destroyItem leaves them attached. isViewFromObject compares by identity because
        // instantiateItem returns the view itself.
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 2; }
            public boolean isViewFromObject(View v, Object o) { return v == o; }
            public Object instantiateItem(ViewGroup c, int i) { return c.findViewById(i == 0 ? R.id.page_compass : R.id.page_readings); }
            public void destroyItem(ViewGroup c, int i, Object o) { }
        });
        // 0 keeps the default slide, 1 picks the depth effect and any larger value the zoom-out
        // one.
        int anim = Integer.parseInt(getPref(this, "anim", "0"));
        if (anim > 0) pager.setPageTransformer(true, anim == 1 ? new DepthPageTransformer() : new ZoomOutPageTransformer());

        drawer = findViewById(R.id.drawer);
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.open_drawer, R.string.close_drawer);
        drawer.addDrawerListener(toggle);
        // Shows the home button that the toggle turns into the drawer icon; onOptionsItemSelected
        // passes its taps to the toggle.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        toggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this::onNavItem);

        adAdmob = new AdAdmob(this, AdAdmob.DEFAULT_ADS, null);

        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        geocoder = new Geocoder(this);
        // Updates start only when fine location is granted. Otherwise the answer to the request
        // arrives in onRequestPermissionsResult, which then starts updates or shows a message.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) startGps();
        else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    private void startGps() {
        // GPS only, at most one fix a second, with no minimum distance, so fixes keep coming while
        // standing still.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Only the first result is checked, since a single permission was requested; the request
        // code is not compared.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startGps();
        else Toast.makeText(this, R.string.location_permission, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button tap to open or close the drawer.
        return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    private boolean onNavItem(MenuItem item) {
        // The optional vibration comes before the action, and the drawer closes whichever item was
        // picked.
        if (getPref(this, "vibrate", false)) vibe.vibrate(100);
        drawer.closeDrawers();
        int id = item.getItemId();
        if (id == R.id.nav_save) {
            // Arguments follow DbHandler's column order, with the timestamp first in the pattern
            // AddHistory expects; Locale.US keeps its digits ASCII. Every other value is the text
            // on screen, so a field not yet updated is saved as it currently reads.
            dbHandler.AddHistory(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()),
                    text(degrees), text(magnetic_field), text(speed), text(distance), text(weather), text(latitude),
                    text(longitude), text(altitude), text(accuracy), text(sun_rise), text(sun_set), text(loc_address));
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
            return true;
        }
        // Any item other than save, history, map and articles opens Settings.
        startActivity(new Intent(this, id == R.id.nav_history ? History.class : id == R.id.nav_map ? MapView.class
                : id == R.id.nav_articles ? ArticleActivity.class : Settings.class));
        // Settings and History come back with a fresh MainActivity.
        if (id == R.id.nav_settings || id == R.id.nav_history) finish();
        return true;
    }

    private static String text(TextView t) {
        return t.getText().toString();
    }

    /**
     * Example: 250.5 gives (250.5 + 22.5) / 45 = 6.07, so index 6 and "250.50 W". 359.9 gives
     * 8.50, index 8, which % 8 wraps to 0, so N. A non-zero angleMode shows only the degrees.
     */
    static String formatHeading(float az, int angleMode) {
        // Each letter covers 45 degrees centred on its direction: N is [337.5, 360) and [0, 22.5).
        return angleMode == 0 ? String.format(Locale.US, "%.2f %s", az, LETTERS[(int) ((az + 22.5f) / 45) % 8])
                : String.format(Locale.US, "%.2f°", az);
    }

    static String formatCoordinate(double value, boolean isLatitude, int coordinateMode) {
        // A non-zero mode prints signed decimal degrees. Mode 0 prints the absolute value as
        // degrees, minutes and seconds, with a hemisphere letter taken from the sign.
        if (coordinateMode != 0) return String.format(Locale.US, "%.6f°", value);
        // Rounding once to whole tenths lets carries reach the minutes and degrees: 10.99999999
        // gives 395999.9996, which rounds to 396000 and prints 11°0'0.0". For 48.8674 the count is
        // 1759226, giving 48 degrees, 1759226 / 600 % 60 = 52 minutes and 26 tenths = 2.6 seconds.
        long t = Math.round(Math.abs(value) * 36000); // tenths of a second, so seconds never show 60
        return String.format(Locale.US, "%d°%d'%.1f\"%s", t / 36000, t / 600 % 60, t % 600 / 10.0,
                isLatitude ? (value < 0 ? "S" : "N") : (value < 0 ? "W" : "E"));
    }

    static String formatSpeed(float metresPerSecond) {
        // Metres per second times 3.6 gives km/h, and conv_factor then converts to mph when that
        // is chosen: 10 m/s shows 36.0 km/h or 22.4 mph.
        return String.format(Locale.US, "%.1f", metresPerSecond * 3.6 * conv_factor) + measure_speed_unit;
    }

    static String formatDistance(double metres) {
        // 1000 metres shows 1.00 km, or 0.62 with the miles unit.
        return String.format(Locale.US, "%.2f", metres / 1000 * conv_factor) + measure_dist_unit;
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        float[] v = e.values;
        // Orientation values are azimuth, pitch and roll in degrees. The only other sensor
        // registered is the magnetic field.
        if (e.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            // The negative rotation turns the dial against the heading, so its north mark keeps
            // pointing north.
            dial.setRotation(-v[0]);
            degrees.setText(formatHeading(v[0], angleMode));
            if (stop_inclinometer != 1) {
                pitch.setText(String.format(Locale.US, "%s: %.1f°", getString(R.string.pitch), v[1]));
                roll.setText(String.format(Locale.US, "%s: %.1f°", getString(R.string.roll), v[2]));
            }
        } else {
            // Field strength is the length of the three-axis vector in microtesla, so it does not
            // depend on how the phone is held.
            magnetic_field.setText(String.format(Locale.US, "%.1f µT", Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onLocationChanged(Location l) {
        double lat = l.getLatitude(), lon = l.getLongitude();
        latitude.setText(formatCoordinate(lat, true, coordMode));
        longitude.setText(formatCoordinate(lon, false, coordMode));
        altitude.setText(String.format(Locale.US, "%.1f m", l.getAltitude()));
        accuracy.setText(String.format(Locale.US, "%.1f m", l.getAccuracy()));
        speed.setText(formatSpeed(l.getSpeed()));
        // covered grows by the straight-line leg between consecutive fixes. It lives in this
        // instance, so a new screen starts again from zero.
        if (lastFix != null) covered += lastFix.distanceTo(l);
        lastFix = l;
        distance.setText(formatDistance(covered));
        // Geocoder lookups block, so each fix runs its lookup on a new thread and only the text
        // update goes back to the UI thread. A failed or empty lookup leaves the previous address.
        new Thread(() -> {
            try {
                List<Address> found = geocoder.getFromLocation(lat, lon, 1);
                if (found == null || found.isEmpty()) return;
                Address a = found.get(0);
                List<String> lines = new ArrayList<>();
                // Every address line up to and including getMaxAddressLineIndex, joined with
                // commas.
                for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) lines.add(a.getAddressLine(i));
                runOnUiThread(() -> loc_address.setText(TextUtils.join(", ", lines)));
            } catch (IOException ignored) {
            }
        }).start();
        long now = System.currentTimeMillis();
        // Weather requests are tied to fixes: with no fixes, no request goes out, and with fixes
        // at most one goes out per five minutes (300000 ms). The next time is set before the
        // request, so a slow reply cannot let a second request through.
        if (now >= nextWeather) {
            nextWeather = now + 5 * 60 * 1000;
            loadWeather(lat, lon);
        }
    }

    // Empty overrides: releases before API 30 call these without a default.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void loadWeather(double lat, double lon) {
        // A blank or whitespace-only weather_api setting falls back to WEATHER_API_ID. The base
        // URL is also a setting, and Retrofit requires it to end with a slash.
        String key = getPref(this, "weather_api", "").trim();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getPref(this, "weather_url", "https://api.openweathermap.org/data/2.5/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // Metric units give the temperature in Celsius, which showWeather labels °C. On Android,
        // Retrofit runs these callbacks on the main thread, so showWeather may set texts directly.
        retrofit.create(ApiClient.class).getWeather(lat, lon, "metric", key.isEmpty() ? WEATHER_API_ID : key)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // An error status is handled the same way as a network failure.
                        showWeather(response.isSuccessful() ? response.body() : null);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        showWeather(null);
                    }
                });
    }

    private void showWeather(JsonObject b) {
        // null means there was no usable reply: only the weather text changes, and the sun times
        // keep their last values.
        if (b == null) {
            weather.setText(R.string.weather_failed);
            return;
        }
        // Shows the first weather entry's description and main.temp.
        weather.setText(String.format(Locale.US, "%s, %.1f °C",
                b.getAsJsonArray("weather").get(0).getAsJsonObject().get("description").getAsString(),
                b.getAsJsonObject("main").get("temp").getAsDouble()));
        JsonObject sys = b.getAsJsonObject("sys");
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.US);
        // sunrise and sunset arrive in seconds since the epoch, so they are scaled to milliseconds
        // and shown as HH:mm in the device's time zone.
        sun_rise.setText(f.format(new Date(sys.get("sunrise").getAsLong() * 1000)));
        sun_set.setText(f.format(new Date(sys.get("sunset").getAsLong() * 1000)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner follows the screen's lifecycle: it is resumed here, paused in onPause and
        // destroyed in onDestroy.
        if (adAdmob != null && AdAdmob.mAdView != null) AdAdmob.mAdView.resume();
        // Sensors are registered only while the screen is in front and removed in onPause, whereas
        // location updates run until onDestroy.
        sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
        sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adAdmob != null && AdAdmob.mAdView != null) AdAdmob.mAdView.pause();
        sm.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adAdmob != null && AdAdmob.mAdView != null) AdAdmob.mAdView.destroy();
        lm.removeUpdates(this);
    }

    /** The next page rises from behind, growing and fading in. */
    static class DepthPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View v, float p) {
            // p is the page's offset from the centre in page widths; a page more than one width
            // away on either side is hidden.
            if (p < -1 || p > 1) {
                v.setAlpha(0);
                return;
            }
            // Only the incoming page (p > 0) is changed. At p = 0.5 it scales to 0.875, has alpha
            // 0.5 and is shifted back by half its width, cancelling the pager's slide so it seems
            // to rise in place; the outgoing page slides normally.
            boolean next = p > 0;
            float s = next ? 0.75f + 0.25f * (1 - p) : 1;
            v.setAlpha(next ? 1 - p : 1);
            v.setTranslationX(next ? -v.getWidth() * p : 0);
            v.setScaleX(s);
            v.setScaleY(s);
        }
    }

    /** Pages shrink and fade while they move off. */
    static class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View v, float p) {
            if (p < -1 || p > 1) {
                v.setAlpha(0);
                return;
            }
            // Scale shrinks with distance from the centre down to 0.85, and alpha maps scales
            // 0.85..1 to 0.5..1. At p = 0.1, s = 0.9 and alpha is about 0.67; from |p| = 0.15 on,
            // s stays 0.85 and alpha 0.5.
            float s = Math.max(0.85f, 1 - Math.abs(p));
            // h pulls a shrunken page back toward the centre: it is half the horizontal margin
            // minus a quarter of the vertical one, added on the left side and subtracted on the
            // right.
            float h = v.getWidth() * (1 - s) / 2 - v.getHeight() * (1 - s) / 4;
            v.setTranslationX(p < 0 ? h : -h);
            v.setScaleX(s);
            v.setScaleY(s);
            v.setAlpha(0.5f + (s - 0.85f) / 0.15f * 0.5f);
        }
    }
}
