// Stand-in for the device: the host's part of the README's start command. Robolectric plays Android here.
// It starts the stand-in server, points the app's address settings at it, starts the manifest's launcher
// activity and then each activity it starts, feeds a GPS fix and sensor readings as the device would,
// and prints what the main screen shows. Run: mvn -B -q test -Dtest=AppStart
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.solrezo.compass.MainActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** What Android reports as its VM; libraries such as Retrofit pick their Android behaviour by it. */
    public static void asAndroid() {
        System.setProperty("java.vm.name", "Dalvik");
    }

    public static StandInServer server;

    /** The device's part before the app starts: server, address settings, permission, sensors, GPS, geocoder data. */
    public static Application device() throws Exception {
        asAndroid();
        if (server == null) server = StandInServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("articles_url", server.baseUrl())
                .putString("ads_url", server.baseUrl() + "getimage.php")
                .putString("weather_url", server.baseUrl()).commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sm = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return app;
    }

    static final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    /** What Android does to screens that finished or that a new launch replaces: pause, stop, destroy. */
    public static void closeAll() {
        for (ActivityController<? extends Activity> c : running) if (!c.get().isDestroyed()) c.pause().stop().destroy();
        running.clear();
    }

    /** Starts the launcher activity, then each activity it starts, until one starts none. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Application app) throws Exception {
        closeAll();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = null;
        while (intent != null) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            running.add(c);
            a = c.get();
            intent = shadowOf(a).getNextStartedActivity();
        }
        return a;
    }

    /** Lets the device's clock and main looper run while background work (network, threads) completes. */
    public static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    public static void feed(Application app, float azimuth, float pitch, float roll, double lat, double lon) {
        SensorManager sm = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[]{azimuth, pitch, roll}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[]{20f, -5f, -42f}).build());
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(35);
        l.setAccuracy(4);
        l.setSpeed(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The geocoder service's answer for the screen's Geocoder (Robolectric keeps one per Geocoder). */
    public static void address(Activity main, String line) throws ReflectiveOperationException {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, line);
        Field f = MainActivity.class.getDeclaredField("geocoder");
        f.setAccessible(true);
        shadowOf((Geocoder) f.get(main)).setFromLocation(Collections.singletonList(a));
    }

    @Test
    public void start() throws Exception {
        Application app = device();
        Activity a = launch(app);
        System.out.println("Started: " + a.getClass().getSimpleName());
        address(a, "Champ de Mars, 5 Avenue Anatole France, 75007 Paris, France");
        settle(7000);
        feed(app, 48.35f, 3f, -2f, 48.8584, 2.2945);
        settle(3000);
        for (String[] row : new String[][]{{"Heading", "degrees"}, {"Magnetic field", "magnetic_field"},
                {"Latitude", "latitude"}, {"Longitude", "longitude"}, {"Altitude", "altitude"}, {"Accuracy", "accuracy"},
                {"Speed", "speed"}, {"Distance", "distance"}, {"Weather", "weather"}, {"Sunrise", "sun_rise"},
                {"Sunset", "sun_set"}, {"Address", "loc_address"}}) {
            TextView t = a.findViewById(a.getResources().getIdentifier(row[1], "id", a.getPackageName()));
            System.out.println(row[0] + ": " + t.getText());
        }
        server.stop();
    }
}
