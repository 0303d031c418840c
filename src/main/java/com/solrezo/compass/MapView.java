/*
 * Shows a web map centred on the last known GPS position, with a compass needle turned by the
 * orientation sensor. onCreate asks for fine location permission, reads the cached GPS fix if
 * permission is already held, and loads the map at that latitude and longitude, or at 0,0 when
 * there is none. onResume and onPause pair the sensor listener, the WebView timers and the shared
 * banner ad view; onDestroy releases the WebView and the ad. Granting the permission recreates the
 * screen, so the map loads again with location access.
 */
package com.solrezo.compass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Objects;

public class MapView extends AppCompatActivity implements SensorEventListener {

    //===========
    static public PopupWindow popupWindow;
    Activity act;

    //===========
    private WebView webview;

    //===========
    Location location = null;
    LocationManager mManager = null;
    ImageView image = null;
    TextView degrees = null;
    SensorManager mSensorManager;
    private Sensor orientation;
    /**
     * Rotation the needle was last left at. Each animation starts from here, so the needle turns
     * from its current position instead of snapping back to zero.
     */
    float currentDegree = 0f;

    AdAdmob adAdmob;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //---
        setContentView(R.layout.activity_map);

        //---
        act = this;
        hide_actionbar();

        //---
        double lat;
        double lon;

        //---
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The permission answer arrives later. The check below only sees a permission that was
            // already granted; onRequestPermissionsResult recreates the screen once it is granted.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
        mManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Only the cached last fix of the gps provider is read; no updates are requested. If the
        // provider is off or has no fix, the map opens at 0,0.
        if (location == null && mManager.isProviderEnabled("gps")) {

            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                location = mManager.getLastKnownLocation("gps");
            }
        }
        lat = (location != null ? location.getLatitude() : 0);
        lon = (location != null ? location.getLongitude() : 0);
        //---
        image = findViewById(R.id.imageView);
        degrees= findViewById(R.id.t00);
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

        //---------
        webview = findViewById(R.id.myWebView);
        //---------
        webview.setWebViewClient(new WebViewClient());
        //---------
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // Coordinates go into the q parameter as Double.toString text, e.g. lat 12.5 and lon -3.25
        // give q=12.5,-3.25.
        webview.loadUrl("https://www.google.com/maps/?q="+ Double.toString(lat) + "," + Double.toString(lon));

        init_ads();
    }

    private void init_ads() {
        if(act == null)
            return;
        //====
        adAdmob = new AdAdmob(act, AdAdmob.BANNER_ADS, null);
        //====
    }

    public void hide_actionbar() {
        // requireNonNull throws if the theme provides no action bar. The window goes fullscreen
        // only when a bar was showing.
        if (Objects.requireNonNull(getSupportActionBar()).isShowing()) {
            getSupportActionBar().hide();
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    //==================
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i=new Intent(MapView.this,MainActivity.class);
        // If MainActivity is already in the task, CLEAR_TOP removes the activities above it
        // instead of stacking a second copy.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    //======================================================================================
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event != null) {
            // values[0] of the orientation sensor is the azimuth in degrees from north. It is
            // rounded to a whole degree for the label and the needle.
            float azimuth_angle = Math.round(event.values[0]);
            float pitch_angle = Math.round(event.values[1]);
            float roll_angle = Math.round(event.values[2]);

            double temp = Math.sqrt((azimuth_angle * azimuth_angle) + (pitch_angle * pitch_angle) + (roll_angle * roll_angle));
            if(event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                degrees.setText(Float.toString(azimuth_angle) + "°");
                // The needle turns opposite to the azimuth about its own centre, so it keeps
                // pointing north. E.g. with currentDegree -30 and an azimuth of 45, it animates
                // from -30 to -45 over 210 ms. fillAfter keeps it at -45 once the animation ends.
                RotateAnimation ra = new RotateAnimation(
                        currentDegree,
                        -azimuth_angle,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f);
                ra.setDuration(210);
                ra.setFillAfter(true);
                image.startAnimation(ra);
                currentDegree = -azimuth_angle;
            }
        }
    }

    //==================
    @Override
    protected void onResume() {
        super.onResume();
        //---------------
        if(adAdmob != null) {
            if (AdAdmob.mAdView != null)
                AdAdmob.mAdView.resume();
        }

        //---------------
        if(mSensorManager != null) {
            orientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            // The listener is registered only on devices that have this sensor. SENSOR_DELAY_GAME
            // gives frequent updates, so the needle moves smoothly.
            if (orientation != null)
                mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        }

        //---------
        webview.resumeTimers();
        webview.onResume();

    }

    //==================
    @Override
    protected void onPause() {
        super.onPause();
        //---------------
        if(adAdmob != null) {
            if (AdAdmob.mAdView != null)
                AdAdmob.mAdView.pause();
        }

        //---------------
        if (mSensorManager != null)
            mSensorManager.unregisterListener(this);

        //---------
        webview.onPause();
        // pauseTimers stops JavaScript timers for every WebView in the process; resumeTimers in
        // onResume restarts them.
        webview.pauseTimers();

        //----------------
        if(popupWindow != null)
            popupWindow.dismiss();
    }

    //==================
    @Override
    protected void onDestroy() {
        super.onDestroy();

        //---------------
        if(adAdmob != null) {
            if (AdAdmob.mAdView != null)
                AdAdmob.mAdView.destroy();
        }

        //---------
        webview.destroy();
        // The reference is dropped so this activity no longer holds the destroyed WebView.
        webview = null;

        //----------------
        if(popupWindow != null)
            popupWindow.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only the first result is checked. recreate reruns
        // onCreate, which can now read the GPS fix.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            recreate();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
