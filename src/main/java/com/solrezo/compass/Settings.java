/*
 * Runs the app's settings screen: the activity applies the stored theme and language, hosts a
 * preference fragment, and tracks a banner ad through the activity lifecycle. The fragment loads
 * one of two preference layouts depending on MainActivity.ADMOD. It fills in summaries from stored
 * preferences, tints every icon, and attaches a listener to each option. Most listeners change
 * shared state on MainActivity or restart the whole task so that the new theme, language or layout
 * takes effect. When ADMOD is 1, some choices are gated behind a purchase prompt or a rewarded ad,
 * whose callback finishes the theme change later through themeReward. The activity and fragment
 * share their state through the static fields, so currentActivity and rewardCallback must be set
 * by onCreate before any listener fires.
 */
package com.solrezo.compass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;

import java.util.Objects;

public class Settings extends AppCompatActivity {

    /**
     * Static so that the nested static SettingsFragment can read and write them. tmpIndex holds
     * the most recently picked theme or language index, and is reused later by themeReward after a
     * rewarded ad. index is the theme index currently applied, and langIndex is the last language
     * chosen.
     */
    static int langIndex;
    static int tmpIndex;
    static int index;



    //Ads
    private static AdAdmob.Fun rewardCallback;
    /**
     * Created once in init_ads. It is only a presence check for the lifecycle methods, which
     * forward resume, pause and destroy to the static AdAdmob.mAdView.
     */
    private static AdAdmob adAdmob;


    /**
     * Read once in onCreate, so toggling the vibrate option on this screen does not change haptic
     * feedback here until the activity is recreated.
     */
    static private boolean isVibrate;
    /**
     * Set at the start of onCreate and used by static helpers and fragment listeners that have no
     * activity of their own, for example the ad counters and the reward dialog.
     */
    private static Activity currentActivity = null;


    /**
     * Opens the store listing through redirectStore. It is used by both the purchase dialog and
     * the remove_ads preference.
     */
    public static void upgradeAPP(Context context) {
        redirectStore(MainActivity.APP_STORE_URL, context);

    }

    //Redirecting to google play store
    private static void redirectStore(String updateUrl, Context context) {

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
        // NEW_TASK lets this start from a Context that is not an Activity, which the static
        // callers may pass.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }



    /**
     * Shows a dialog that cannot be cancelled by tapping outside it. Yes sends the user to the
     * store through upgradeAPP, and No just closes the dialog. It is used when a pro-only option
     * is touched while ADMOD is 1.
     */
    private static void showpurchasedialogue(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.uTitle).setMessage(R.string.uDialogue).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                upgradeAPP(context);


            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Delegates to MainActivity.set_language with the activity's base context. onCreate calls
     * MainActivity directly instead.
     */
    private static void set_language(Activity con) {
        MainActivity.set_language(con.getBaseContext());

    }

    /**
     * Restarts the activity's own launch intent in a fresh task. Finishing first and then adding
     * CLEAR_TASK makes every activity in the task recreate itself, so a new theme, night mode or
     * language applies everywhere. The fade animation hides the jump.
     */
    private static void refresh(Activity context) {
        Intent intent = context.getIntent();
        context.finish();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    /**
     * Asks whether to watch a rewarded ad for a premium theme. On Yes, AdAdmob.RewardsAds_Counter
     * receives the shared rewardCallback, whose rewardFun calls themeReward and so applies
     * tmpIndex. The second parameter is not read.
     */
    private static void showdialogue(Context context, Activity win) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.pTitle).setMessage(R.string.pDialogue).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AdAdmob.RewardsAds_Counter(currentActivity, rewardCallback);


            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }


    /**
     * Offered when a background image is already stored. Remove writes an empty string to "image",
     * shows a toast and restarts the screen.
     */
    private static void IMAGEDialogue(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.iTitle).setMessage(R.string.iDialogue).setCancelable(false).setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.putPref(context, "image", "");
                Toast.makeText(context, R.string.background_removed, Toast.LENGTH_SHORT).show();
                // The cast requires the context to be an Activity; every caller in the fragment
                // passes getActivity().
                refresh((Activity) context);

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();

    }
    /**
     * Runs only through rewardCallback after a rewarded ad. It applies the theme index saved in
     * tmpIndex by the theme listener. For example, if theme 12 was picked under ADMOD 1, this
     * stores "12" under theme101, sets that theme and restarts the task.
     */
    private void themeReward() {
        index = tmpIndex;
        MainActivity.putPref(currentActivity, "theme101", Integer.toString(index));
        currentActivity.setTheme(MainActivity.theme_coll[index]);
        refresh(currentActivity);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The ad view is static in AdAdmob, so it is only touched once this activity has built its
        // AdAdmob instance, and even then only if the view exists.
        if (adAdmob != null) {
            if (AdAdmob.mAdView != null) {
                AdAdmob.mAdView.resume();
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (adAdmob != null) {
            if (AdAdmob.mAdView != null) {
                AdAdmob.mAdView.pause();
            }
        }
        // Dismissed on pause and on destroy so that the window does not outlive the activity; when
        // it is null nothing happens.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adAdmob != null) {
            if (AdAdmob.mAdView != null) {
                AdAdmob.mAdView.destroy();
            }
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come first, because set_theme, init_ads and the dialogs read currentActivity.
        currentActivity = this;

        //Theme setup
        set_theme();
        // The theme and language are applied before setContentView, because views inflated
        // afterwards would not pick them up.
        MainActivity.set_language(getBaseContext());
        setContentView(R.layout.activity_settings);
        Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.settings);
        Objects.requireNonNull(getSupportActionBar()).setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(10);
        // replace, not add, so a recreated activity does not stack a second fragment into
        // content_frame.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();

        isVibrate = MainActivity.getPref(currentActivity, "vibrate", false);
        //Initializing Admob
        init_ads();
        // This runs after the fragment transaction is queued. commit is asynchronous, so the keys
        // normally exist before the fragment reads them.
        enforceDefault();

    }

    /**
     * Writes "0" to each listed key whose stored value reads back as "0" when "0" is the fallback.
     * A missing "angle" therefore becomes an explicit "0", while a stored "2" is left alone. The
     * summaries in updatePreference parse these keys as integers.
     */
    private void enforceDefault() {
        if (Objects.equals(MainActivity.getPref(getApplicationContext(), "angle", "0"), "0")) {
            MainActivity.putPref(getApplicationContext(), "angle", "0");
        }
        if (Objects.equals(MainActivity.getPref(getApplicationContext(), "coordinate", "0"), "0")) {
            MainActivity.putPref(getApplicationContext(), "coordinate", "0");
        }
        if (Objects.equals(MainActivity.getPref(getApplicationContext(), "language", "0"), "0")) {
            MainActivity.putPref(getApplicationContext(), "language", "0");
        }
        if (Objects.equals(MainActivity.getPref(getApplicationContext(), "theme101", "0"), "0")) {
            MainActivity.putPref(getApplicationContext(), "theme101", "0");
        }
        if (Objects.equals(MainActivity.getPref(getApplicationContext(), "font", "0"), "0")) {
            MainActivity.putPref(getApplicationContext(), "font", "0");
        }
        if (Objects.equals(MainActivity.getPref(getApplicationContext(), "background", "0"), "0")) {
            MainActivity.putPref(getApplicationContext(), "background", "0");
        }
        if (Objects.equals(MainActivity.getPref(getApplicationContext(), "scale", "0"), "0")) {
            MainActivity.putPref(getApplicationContext(), "scale", "0");
        }
        if (Objects.equals(MainActivity.getPref(getApplicationContext(), "anim", "0"), "0")) {
            MainActivity.putPref(getApplicationContext(), "anim", "0");
        }
    }

    /**
     * Reads theme101 as an integer index into MainActivity.theme_coll for the theme and into
     * theme_coll2 for the navigation bar colour. Both branches of the ADMOD test read the same
     * key, so the index comes from the same key either way.
     */
    private void set_theme() {

        //check if the user has purchased app or not to set theme

            index = Integer.parseInt((MainActivity.ADMOD==1)?MainActivity.getPref(getApplicationContext(), "theme101", "0"):MainActivity.getPref(getApplicationContext(), "theme101", "0"));//Fetch user set theme
            // setTheme only affects views inflated afterwards, which is why onCreate calls this
            // before setContentView.
            setTheme(MainActivity.theme_coll[index]);//Apply user set theme
            //set nav bar color
            getWindow().setNavigationBarColor(MainActivity.theme_coll2[index]);
            //set light nav bar icons
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The Up arrow marks FirstRun as "1", closes settings and explicitly starts MainActivity,
        // so the main screen is rebuilt with the saved settings.
        if (id == android.R.id.home) {
            MainActivity.putPref(this, "FirstRun", "1");
            finish();
            Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, MainActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back follows the same route as the Up arrow, plus a 100 ms vibration when vibrate was on
        // at creation.
        super.onBackPressed();
        MainActivity.putPref(this, "FirstRun", "1");
        if(isVibrate) MainActivity.vibe.vibrate(100);
        finish();
        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the image picker that the fragment's "image" preference starts on the
        // host activity; other codes and cancelled picks are ignored.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getData() != null) {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    Cursor cursor = null;
                    try {
                        String[] proj = {MediaStore.Images.Media.DATA};
                        cursor = getContentResolver().query(uri, proj, null, null, null);
                        // This throws if the provider does not expose the DATA column, and the
                        // finally block still closes the cursor.
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        // If the cursor has no row, picturePath keeps its previous value, which is
                        // what gets stored on the next two lines.
                        if (cursor.moveToFirst())
                            picturePath = cursor.getString(column_index);
                        // The path is both pushed to MainActivity.fPath for immediate use and
                        // persisted under "image", which later drives the image summary and the
                        // remove-image dialog.
                        MainActivity.fPath = picturePath;
                        MainActivity.putPref(currentActivity, "image", picturePath);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                }
            }
        }
    }



    /**
     * Static, so the last picked path survives across activity instances; it starts empty.
     */
    private static String picturePath = "";






    /**
     * Instance form of the static refresh(Activity): the same finish, clear-task restart and fade,
     * but applied to this activity.
     */
    private void refresh() {
        Intent intent = getIntent();
        finish();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void init_ads() {
        // The callback is created before the null check so that rewardCallback is never null when
        // showdialogue passes it on. It ties the rewarded ad to themeReward.
        rewardCallback = new AdAdmob.Fun() {
            @Override
            public void rewardFun() {
                themeReward();
            }
        };
        if(currentActivity==null) return;
        // Loads a banner ad for this screen; the same callback is handed over so the instance can
        // report rewards.
        adAdmob = new AdAdmob(currentActivity, AdAdmob.BANNER_ADS, rewardCallback);
    }
    /**
     * Static nested fragment, so it reaches the activity's state only through the static fields
     * and getActivity(). Every listener below assumes its preference key exists in the XML chosen
     * in onCreate, because findPreference results are used without a null check unless checked
     * explicitly.
     */
    public static class SettingsFragment extends PreferenceFragment  {

        /**
         * This is recomputed inside change_button_color, which overwrites this initial value
         * before it is used.
         */
        boolean isDark = MainActivity.getPref(getActivity(), "night_mode", false);
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // ADMOD 1 loads the settings layout, and any other value loads settings_pro;
            // change_button_color and the listeners depend on which keys that layout declares.
            addPreferencesFromResource((MainActivity.ADMOD==1)?R.xml.settings:R.xml.settings_pro);
            //grab the icon colors

            change_button_color();

            // Looping and update summary
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                // Walks the top-level preferences and one level of groups, so a group nested
                // inside a group would not get a summary.
                Preference preference = getPreferenceScreen().getPreference(i);
                if (preference instanceof PreferenceGroup) {
                    PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
                    for (int j = 0; j < preferenceGroup.getPreferenceCount(); j++) {
                        Preference pref = preferenceGroup.getPreference(j);
                        updatePreference(pref);
                    }
                } else {
                    updatePreference(preference);
                }
            }

            //Buy ad free version
            Preference button = getPreferenceManager().findPreference("remove_ads");
            // remove_ads is looked up with a null check, unlike most keys, so a layout without it
            // is tolerated here.
            if (button != null) {
                button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        // Every listener gives the same 100 ms feedback, gated on the isVibrate
                        // value read at creation.
                        if(isVibrate) MainActivity.vibe.vibrate(100);
                        upgradeAPP(getContext());
                        return true;
                    }
                });
            }


            //set app lock to true
            final Preference checkPref1 = findPreference("app_lock");
            // Only gives feedback; returning true lets the framework store the toggle, and the
            // lock behaviour is read from that stored value.
            checkPref1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                  if(isVibrate) MainActivity.vibe.vibrate(100);
                    return true;
                }

            });


            //set miles per hour speed to true
            final Preference checkPref2 = findPreference("miles_per_hour");
            checkPref2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean check = (boolean) newValue;
                    if(isVibrate) MainActivity.vibe.vibrate(100);
                    if (check) {
                        // These unit suffixes and the factor live as statics on MainActivity, so
                        // the change applies without a restart.
                        MainActivity.measure_speed_unit=" "+getString(R.string.mi_h);
                        MainActivity.measure_dist_unit=" "+getString(R.string.mi);
                        // This factor converts kilometres to miles, so 10 km times 0.62137119
                        // gives about 6.21 mi; 1.0 leaves kilometre values as they are.
                        MainActivity.conv_factor = 0.62137119;
                    } else {
                        MainActivity.measure_speed_unit=" "+getString(R.string.km_h);
                        MainActivity.measure_dist_unit=" "+getString(R.string.km);
                        MainActivity.conv_factor = 1.0;
                    }

                    return true;
                }
            });



            //set digital font to true
            final Preference checkPref3 = findPreference("digital_font");
            checkPref3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean check = (boolean) newValue;
                    // The chosen typeface is set straight onto MainActivity's static TextViews,
                    // which must already exist from an earlier main screen; no restart is needed.
                    Typeface myTypeface;
                    if(isVibrate) MainActivity.vibe.vibrate(100);
                    if (check) {
                        myTypeface=ResourcesCompat.getFont(getActivity(),R.font.digital);
                        Toast.makeText(getActivity(), R.string.digital_on, Toast.LENGTH_SHORT).show();

                    } else {

                        myTypeface=ResourcesCompat.getFont(getActivity(),R.font.aldrich);
                        Toast.makeText(getActivity(), R.string.digital_off, Toast.LENGTH_SHORT).show();

                    }

                    // Set the font to the TextViews
                    MainActivity.degrees.setTypeface(myTypeface);
                    MainActivity.magnetic_field.setTypeface(myTypeface);
                    MainActivity.latitude.setTypeface(myTypeface);
                    MainActivity.longitude.setTypeface(myTypeface);
                    MainActivity.altitude.setTypeface(myTypeface);
                    MainActivity.accuracy.setTypeface(myTypeface);
                    MainActivity.sun_rise.setTypeface(myTypeface);
                    MainActivity.sun_set.setTypeface(myTypeface);
                    MainActivity.loc_address.setTypeface(myTypeface);
                    MainActivity.speed.setTypeface(myTypeface);
                    MainActivity.weather.setTypeface(myTypeface);
                    MainActivity.header.setTypeface(myTypeface);




                    return true;
                }

            });


            //set Screen on to true
            Preference checkPref4 = findPreference("screen_on");
            checkPref4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean check = (boolean) newValue;
                    if(isVibrate) MainActivity.vibe.vibrate(100);

                    if (check) {
                        // The keep-screen-on flag is changed only on this settings window. Other
                        // screens would have to read the stored value to follow it.
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    return true;
                }

            });

            //Auto night mode
            Preference checkPref5 = findPreference("night_mode");
            checkPref5.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean check = (boolean) newValue;
                    if(isVibrate) MainActivity.vibe.vibrate(100);
                    if (check) {
                        // setDefaultNightMode applies app-wide, and the task restart below makes
                        // the settings screen redraw in the new mode at once.
                        AppCompatDelegate.setDefaultNightMode(
                                AppCompatDelegate.MODE_NIGHT_YES);
                        Toast.makeText(getActivity(), R.string.night_mode_on, Toast.LENGTH_SHORT).show();
                    } else {
                        AppCompatDelegate.setDefaultNightMode(
                                AppCompatDelegate.MODE_NIGHT_NO);
                        Toast.makeText(getActivity(), R.string.night_mode_off, Toast.LENGTH_SHORT).show();

                    }

                    Settings.refresh(getActivity());

                    return true;
                }

            });




            //Disable Inclinometer
            Preference checkPref6 = findPreference("disable_inclinometer");
            checkPref6.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean check = (boolean) newValue;
                    if(isVibrate) MainActivity.vibe.vibrate(100);
                    // With ADMOD at 1, the inclinometer always stays on whatever the checkbox
                    // says, the purchase prompt appears instead and the choice is not stored.
                    if (MainActivity.ADMOD==1) {
                        MainActivity.stop_inclinometer = 0;
                        showpurchasedialogue(getActivity());
                    } else {
                        if (check) {
                            MainActivity.stop_inclinometer = 1;
                        } else {
                            MainActivity.stop_inclinometer = 0;

                        }
                    }
                    return MainActivity.ADMOD != 1;
                }

            });


            //Setting weather API
            Preference checkPref7 = findPreference("weather_api");
            checkPref7.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(isVibrate) MainActivity.vibe.vibrate(100);
                    // A restart rebuilds the screen so that the weather_api summary shows the
                    // newly stored value.
                    Settings.refresh(getActivity());
                    return true;
                }

            });





            //setting angle changes
            final Preference checkPref10 = findPreference("angle");
            checkPref10.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // A restart is used here instead of updating the summary in place, so
                    // updatePreference shows the new angle format.
                    Settings.refresh(getActivity());
                    return true;
                }

            });


            //setting dms changes
            final Preference checkPref11 = findPreference("coordinate");
            checkPref11.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Settings.refresh(getActivity());
                    return true;
                }

            });



            //setting language changes
            final Preference checkPref12 = findPreference("language");
            checkPref12.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {


                    // The ListPreference value is a numeric string such as "3", so tmpIndex
                    // becomes 3; a non-numeric value would throw here.
                    tmpIndex = Integer.parseInt((String) newValue);
                    if(isVibrate) MainActivity.vibe.vibrate(100);



                    langIndex = tmpIndex;
                    // Returning true stores the new value, and the recreated activity then applies
                    // the language through MainActivity.set_language in onCreate.
                    Settings.refresh(getActivity());

                    return true;
                }

            });


            //setting theme changes
            final Preference checkPref13 = findPreference("theme101");
            checkPref13.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {


                    tmpIndex = Integer.parseInt((String) newValue);
                    if(isVibrate) MainActivity.vibe.vibrate(100);


                    if(MainActivity.ADMOD==1) {
                        // Re-stores the currently applied index first, so the stored theme stays
                        // unchanged in the branch that defers the change.
                        MainActivity.putPref(getActivity(), "theme101", Integer.toString(index));
                        // Indexes 5 to 9 are granted after counting a fullscreen ad. For example,
                        // 7 counts the ad and then applies theme 7 at once; 10 and above take the
                        // reward dialog, and 0 to 4 apply directly.
                        if (tmpIndex > 4 && tmpIndex < 10) {
                            // The counter is called with currentActivity, not getActivity(),
                            // because the ad helpers take the shared static reference.
                            AdAdmob.FullscreenAd_Counter(currentActivity);

                            index = tmpIndex;
                            MainActivity.putPref(getActivity(), "theme101", Integer.toString(index));
                            getActivity().setTheme(MainActivity.theme_coll[index]);
                            Settings.refresh(getActivity());
                        } else if (tmpIndex >= 10) {

                            // Nothing is applied or stored here (false below). The theme changes
                            // only if the reward ad later fires rewardCallback, which calls
                            // themeReward with tmpIndex.
                            showdialogue(getActivity(), getActivity());

                        } else {
                            index = tmpIndex;
                            MainActivity.putPref(getActivity(), "theme101", Integer.toString(index));
                            getActivity().setTheme(MainActivity.theme_coll[index]);
                            Settings.refresh(getActivity());
                        }
                    }
                    else{
                        // Without ads (ADMOD not 1) every theme index is applied and stored
                        // straight away.
                        index = tmpIndex;
                        MainActivity.putPref(getActivity(), "theme101", Integer.toString(index));
                        getActivity().setTheme(MainActivity.theme_coll[index]);
                        Settings.refresh(getActivity());
                    }



                    // Only ADMOD 1 with an index of 10 or more returns false, so the list shows
                    // the old theme until themeReward stores the new one. For example, 12 returns
                    // false, while 7 returns true.
                    return !(MainActivity.ADMOD == 1 && tmpIndex >= 10);
                }

            });


            //setting font changes
            final Preference checkPref14 = findPreference("font");
            checkPref14.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(isVibrate) MainActivity.vibe.vibrate(100);

                    // With ADMOD at 1, the stored font is forced back to "0", the purchase
                    // prompt is shown and returning false keeps the choice from being stored.
                    if(MainActivity.ADMOD==1){
                        MainActivity.putPref(getActivity(), "font", "0");
                        showpurchasedialogue(getActivity());

                    }
                    else {

                        Settings.refresh(getActivity());
                    }

                    return MainActivity.ADMOD != 1;
                }

            });



            //setting background changes
            final Preference checkPref15 = findPreference("background");
            checkPref15.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(isVibrate) MainActivity.vibe.vibrate(100);

                    // Behaves like the font gate: ADMOD 1 resets background to "0" and prompts a
                    // purchase.
                    if(MainActivity.ADMOD==1){
                        MainActivity.putPref(getActivity(), "background", "0");
                        showpurchasedialogue(getActivity());

                    }
                    else {
                        // When an image path is stored, the user is asked to remove it first
                        // instead of restarting; an empty path restarts the screen to apply the
                        // new background.
                        String path = MainActivity.getPref(getActivity(), "image", "");
                        if(path != null && !path.equals("")) IMAGEDialogue(getActivity());
                        else Settings.refresh(getActivity());

                    }

                    // Under ADMOD 1 this returns false, so the pick is not stored; otherwise it is
                    // stored even when the remove-image dialog is shown.
                    return MainActivity.ADMOD != 1;
                }

            });



            //setting background image path
            Preference button2 = getPreferenceManager().findPreference("image");
            if (button2 != null) {
                button2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {

                        if(isVibrate) MainActivity.vibe.vibrate(100);

                        // Under ADMOD 1 the picker never opens; otherwise an existing image leads
                        // to the remove dialog, and only an empty path opens the picker.
                        if(MainActivity.ADMOD==1) showpurchasedialogue(getActivity());
                        else {
                            String path = MainActivity.getPref(getActivity(), "image", "");
                            if(path != null && !path.equals("")) IMAGEDialogue(getActivity());
                            else {
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                                intent.setType("image/*");
                                // Started on the host activity with request code 0, so the result
                                // arrives in Settings.onActivityResult, not in this fragment.
                                getActivity().startActivityForResult(
                                        Intent.createChooser(intent, getString(R.string.select_picture)), 0);
                            }
                        }
                        return true;
                    }
                });
            }


            //setting scale
            final Preference checkPref20 = findPreference("scale");
            checkPref20.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Restarting lets updatePreference show the newly stored scale name.
                    Settings.refresh(getActivity());
                    return true;
                }

            });



            //setting anim
            final Preference checkPref21 = findPreference("anim");
            checkPref21.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    Settings.refresh(getActivity());
                    return true;
                }

            });



                    //help page button
            Preference button3 = getPreferenceManager().findPreference("help");
            if (button3 != null) {
                button3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        if(isVibrate) MainActivity.vibe.vibrate(100);

                        // Under ADMOD 1 a fullscreen ad is counted before the help page opens; in
                        // both branches the page opens in a browser with ACTION_VIEW.
                        if(MainActivity.ADMOD==1) {
                            AdAdmob.FullscreenAd_Counter(currentActivity);

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://docs.example/apps/compass/documentation/help.html"));
                            startActivity(intent);
                        }
                        else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://docs.example/apps/compass/documentation/help.html"));
                            startActivity(intent);
                        }
                        return true;
                    }


                });
            }


            Preference button4 = getPreferenceManager().findPreference("privacy_policy");
            if (button4 != null) {
                button4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        if(isVibrate) MainActivity.vibe.vibrate(100);

                        // This mirrors the help button: an ad is counted under ADMOD 1, then the
                        // privacy page opens.
                        if(MainActivity.ADMOD==1) {
                            AdAdmob.FullscreenAd_Counter(currentActivity);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://docs.example/apps/compass/documentation/privacy.html"));
                            startActivity(intent);
                        }
                        else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://docs.example/apps/compass/documentation/privacy.html"));
                            startActivity(intent);
                        }
                        return true;
                    }


                });
            }

            Preference button5 = getPreferenceManager().findPreference("rate");
            if (button5 != null) {
                button5.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        if(isVibrate) MainActivity.vibe.vibrate(100);
                        // Opens the same store URL as upgradeAPP, but from a fragment, so no
                        // NEW_TASK flag is needed.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.APP_STORE_URL)));
                        return true;
                    }

                });
            }

            Preference button6 = getPreferenceManager().findPreference("share");
            if (button6 != null) {
                button6.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        if(isVibrate) MainActivity.vibe.vibrate(100);

                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        // The message is the localised text followed by a space and the store URL,
                        // sent as plain text through a chooser.
                        String shareBody = getString(R.string.i_am_using_compass)+" " + MainActivity.APP_STORE_URL;
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharing_with_friends));
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
                        return true;
                    }

                });
            }


            Preference button7 = getPreferenceManager().findPreference("contact_us");
            if (button7 != null) {
                button7.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        if(isVibrate) MainActivity.vibe.vibrate(100);
                        // A mailto: URI with ACTION_SENDTO limits the handlers to email clients;
                        // the recipient comes from the pref_contact_summary string resource.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")); // only email apps should handle this
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.pref_contact_summary)});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Compass Feedback");
                        try {
                            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(), R.string.no_email_client, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }

                });
            }
        }

/**
 * Gives each preference its icon and tints it white in night mode or dark grey otherwise, using
 * SRC_ATOP so only the icon's own pixels are recoloured. Every key looked up here except
 * remove_ads is dereferenced without a check, so each must exist in the loaded XML.
 */
private void change_button_color(){
        //grab the icon colors
        final int color;
        // The assignment inside the condition refreshes isDark from the stored night_mode flag and
        // picks the colour in one step.
        if(isDark=MainActivity.getPref(getActivity(), "night_mode", false)) color = Color.WHITE;
        else color = Color.DKGRAY;
    // remove_ads is styled only in the ADMOD 1 layout; in the other branch it is not looked up.
    if(MainActivity.ADMOD==1) {
        //set remove ads
        Preference prefPurchase = getPreferenceManager().findPreference("remove_ads");
        prefPurchase.setIcon(getResources().getDrawable(R.drawable.ic_stat_diamond));
        prefPurchase.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
    //set app lock
    Preference prefLock = getPreferenceManager().findPreference("app_lock");
    prefLock.setIcon(getResources().getDrawable(R.drawable.ic_lock_white_36dp));
    prefLock.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

    //set miles per hour
    Preference prefMPH = getPreferenceManager().findPreference("miles_per_hour");
    prefMPH.setIcon(getResources().getDrawable(R.drawable.ic_graphic_eq_white_24dp));
    prefMPH.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

    //set Digital font
    Preference prefDF = getPreferenceManager().findPreference("digital_font");
    prefDF.setIcon(getResources().getDrawable(R.drawable.ic_font_download_white_24dp));
    prefDF.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

    //set Screen on
    Preference prefSO = getPreferenceManager().findPreference("screen_on");
    prefSO.setIcon(getResources().getDrawable(R.drawable.ic_smartphone_white_24dp));
    prefSO.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

    //set Automatic night mode
    Preference prefAT = getPreferenceManager().findPreference("night_mode");
    prefAT.setIcon(getResources().getDrawable(R.drawable.ic_brightness_3_white_24dp));
    prefAT.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

    //set Vibrate
    Preference prefVT= getPreferenceManager().findPreference("vibrate");
    prefVT.setIcon(getResources().getDrawable(R.drawable.ic_vibration_white_24dp));
    prefVT.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);



    //set Disable Inclinometer
    Preference prefDI= getPreferenceManager().findPreference("disable_inclinometer");
    prefDI.setIcon(getResources().getDrawable(R.drawable.ic_stat_sensor));
    prefDI.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);



    //set weather API
    Preference prefWA= getPreferenceManager().findPreference("weather_api");
    prefWA.setIcon(getResources().getDrawable(R.drawable.ic_insert_link_white_24dp));
    prefWA.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);


    //set angle
    Preference prefAN= getPreferenceManager().findPreference("angle");
    prefAN.setIcon(getResources().getDrawable(R.drawable.ic_stat_angle));
    prefAN.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);


    //set coordinate
    Preference prefCO= getPreferenceManager().findPreference("coordinate");
    prefCO.setIcon(getResources().getDrawable(R.drawable.ic_stat_coordinate));
    prefCO.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);


    //set language
    Preference prefLA= getPreferenceManager().findPreference("language");
    prefLA.setIcon(getResources().getDrawable(R.drawable.ic_stat_translation));
    prefLA.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);


    //set  theme
    Preference prefTH= getPreferenceManager().findPreference("theme101");
    prefTH.setIcon(getResources().getDrawable(R.drawable.ic_style_white_24dp));
    prefTH.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);


    //set  font
    Preference prefFO= getPreferenceManager().findPreference("font");
    prefFO.setIcon(getResources().getDrawable(R.drawable.ic_format_color_text_white_24dp));
    prefFO.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);


    //set  background
    Preference prefBG= getPreferenceManager().findPreference("background");
    prefBG.setIcon(getResources().getDrawable(R.drawable.ic_format_paint_white_24dp));
    prefBG.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);


    //set  background image
    Preference prefBGI= getPreferenceManager().findPreference("image");
    prefBGI.setIcon(getResources().getDrawable(R.drawable.ic_image_white_24dp));
    prefBGI.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);


    //set  scale
    Preference prefSC= getPreferenceManager().findPreference("scale");
    prefSC.setIcon(getResources().getDrawable(R.drawable.ic_aspect_ratio_white_24dp));
    prefSC.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);



    //set  anim
    Preference prefAN1= getPreferenceManager().findPreference("anim");
    prefAN1.setIcon(getResources().getDrawable(R.drawable.ic_star_half_white_24dp));
    prefAN1.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);


    //set  version
    Preference prefVE= getPreferenceManager().findPreference("version");
    prefVE.setIcon(getResources().getDrawable(R.drawable.ic_update_white_24dp));
    prefVE.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);


    //set  help
    Preference prefHE= getPreferenceManager().findPreference("help");
    prefHE.setIcon(getResources().getDrawable(R.drawable.ic_help_outline_white_24dp));
    prefHE.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);




    //set  privacy policy
    Preference prefPP= getPreferenceManager().findPreference("privacy_policy");
    prefPP.setIcon(getResources().getDrawable(R.drawable.ic_storage_white_24dp));
    prefPP.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);


    //set  rate
    Preference prefRA= getPreferenceManager().findPreference("rate");
    prefRA.setIcon(getResources().getDrawable(R.drawable.ic_star_white_24dp));
    prefRA.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

    //set  share
    Preference prefSH= getPreferenceManager().findPreference("share");
    prefSH.setIcon(getResources().getDrawable(R.drawable.ic_share_white_24dp));
    prefSH.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

    //set  contact us
    Preference prefCV= getPreferenceManager().findPreference("contact_us");
    prefCV.setIcon(getResources().getDrawable(R.drawable.ic_mail_outline_white_24dp));
    prefCV.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

}

        /**
         * Sets the summary for one preference by its key. Most keys hold a numeric string that is
         * parsed as an index into a fixed label list or string array, and keys not listed keep
         * their XML summary. Every preference reaching here must have a key, because switching on
         * a null String throws.
         */
        private void updatePreference(Preference preference) {
            String key = preference.getKey();
            switch (key) {


                case "language":
                    // The stored index selects a name from MainActivity.lang_name, so "2" shows
                    // lang_name[2]; an index beyond that array would throw.
                    String curLang = MainActivity.getPref(getActivity(), key, "0");
                    Objects.requireNonNull(curLang);
                    int lIndex = Integer.parseInt(curLang);
                    preference.setSummary(String.format("%s", MainActivity.lang_name[lIndex]));
                    break;

                case "weather_api":
                    // Shows the stored text as is; an empty value gives an empty summary.
                    String weaApi = MainActivity.getPref(getActivity(),"weather_api","");
                    preference.setSummary(String.format("%s",weaApi));
                    break;




                case "angle":

                    curLang = MainActivity.getPref(getActivity(), key, "0");
                    Objects.requireNonNull(curLang);
                    lIndex = Integer.parseInt(curLang);
                    // Index 0 shows the first sample value, and any other index shows the
                    // degree-sign sample, as a preview of the angle format.
                    String curData = (lIndex == 0) ? "48.35 W" : "48.35°";
                    preference.setSummary(String.format("%s", curData));
                    break;

                case "coordinate":

                    curLang = MainActivity.getPref(getActivity(), key, "0");
                    Objects.requireNonNull(curLang);
                    lIndex = Integer.parseInt(curLang);
                    // Index 0 shows the dms label, and any other value the dd label.
                    curData = (lIndex == 0) ? getString(R.string.dms) : getString(R.string.dd);
                    preference.setSummary(String.format("%s", curData));


                    break;
                case "anim":

                    curLang = MainActivity.getPref(getActivity(), key, "0");
                    Objects.requireNonNull(curLang);
                    lIndex = Integer.parseInt(curLang);
                    // For example, 0 gives none, 1 gives depth_page, and 2 or any higher value
                    // gives zoom_out_page.
                    curData = (lIndex == 0) ? getString(R.string.none) : ((lIndex == 1) ? getString(R.string.depth_page) : getString(R.string.zoom_out_page));
                    preference.setSummary(String.format("%s", curData));


                    break;



                case "theme101":
                    curLang = MainActivity.getPref(getActivity(), key, "0");
                    Objects.requireNonNull(curLang);
                    lIndex = Integer.parseInt(curLang);

                    Resources res = getResources();
                    String[] themeArray1 = res.getStringArray(R.array.theme_color_names);

                    // The index must fall within theme_color_names; a stored index of 12 needs an
                    // array of at least 13 names.
                    curData = themeArray1[lIndex];
                    preference.setSummary(String.format("%s", curData));

                    break;


            case "scale":
                curLang = MainActivity.getPref(getActivity(), key, "0");
                Objects.requireNonNull(curLang);
                lIndex = Integer.parseInt(curLang);

                // Default falls through to case 0, so an unexpected index such as 7 still shows
                // fit_screen.
                switch (lIndex) {
                    default:
                    case 0:
                        curData=getString(R.string.fit_screen);
                        break;

                    case 1:
                        curData=getString(R.string.fit_center);
                        break;

                    case 2:
                        curData=getString(R.string.center_cropped);
                        break;

                    case 3:
                        curData=getString(R.string.center_inside);
                        break;

                }

                preference.setSummary(String.format("%s", curData));
                break;


                case "font":
                curLang = MainActivity.getPref(getActivity(), key, "0");
                Objects.requireNonNull(curLang);
                lIndex = Integer.parseInt(curLang);

                Resources res2 = getResources();
                // The label comes from the font_color_names array, indexed by the stored font
                // value.
                String[] themeArray = res2.getStringArray(R.array.font_color_names);

                curData = themeArray[lIndex];

                    preference.setSummary(String.format("%s", curData));
                break;


                    case "background":
                curLang = MainActivity.getPref(getActivity(), key, "0");
                Objects.requireNonNull(curLang);
                lIndex = Integer.parseInt(curLang);


                Resources res1 = getResources();
                // The background label is read from the same font_color_names array as the font,
                // indexed by the stored background value.
                themeArray = res1.getStringArray(R.array.font_color_names);

                curData = themeArray[lIndex];





                    preference.setSummary(String.format("%s", curData));
                break;

                case "image":
               String imgPath = MainActivity.getPref(getActivity(), key, "");

                // An empty path leaves the XML summary in place, and a stored path is shown in
                // full.
                if(imgPath.equals("")) break;
                preference.setSummary(imgPath);
                break;



                case "version":
                  // The version summary is a fixed literal, not read from the package information.
                  preference.setSummary(String.format("%s", "2.1.5"));
                break;
            }
        }


    }

    /**
     * Public and static, so other code can show a popup over this screen; this class only
     * dismisses it on pause and destroy.
     */
    public static PopupWindow popupWindow;

}
