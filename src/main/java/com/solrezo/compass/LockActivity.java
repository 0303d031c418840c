/*
 * Gates entry to MainActivity behind the system credential prompt. onCreate applies the saved
 * language and theme, then either starts the confirm-credential screen or forwards at once.
 * onActivityResult matches the request code and either forwards or closes the task. goToMain
 * finishes this screen after starting MainActivity, so it is not left on the back stack.
 */
package com.solrezo.compass;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.Objects;

/**
 * Entry screen that asks for the device credential before MainActivity opens when the app_lock
 * setting is on. With it off, or when no secure lock screen is set up, it goes straight through.
 */
public class LockActivity extends AppCompatActivity {

    /**
     * Tags the credential prompt so onActivityResult can pick out its result; both places must use
     * this constant.
     */
    private static final int LOCK_REQUEST_CODE = 123;

    //===================
    static int index = 0;
    static SharedPreferences sharedPreferences = null;

    //===================
    static void set_language(Context context)  {
        // The language preference is a string index into MainActivity.lang_code, with a missing
        // value read as "0" (the first entry). A non-numeric value throws NumberFormatException,
        // and an index past the array end throws ArrayIndexOutOfBoundsException.
        String lan = null;
        int index = -1;
        if (context != null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            //=======
            index = Integer.parseInt(Objects.requireNonNull(MainActivity.getPref(context, "language", "0")));
            lan = MainActivity.lang_code[index];
            //=======
            Locale locale = new Locale(lan);
            Locale.setDefault(locale);
            Resources resources = context.getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            context.createConfigurationContext(configuration);
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, displayMetrics);
        }
    }

    private void set_theme() {
        String theme;
        if(MainActivity.ADMOD == 1)  {
            theme = MainActivity.getPref(getApplicationContext(), "theme101", "0");
        } else {
            theme = MainActivity.getPref(getApplicationContext(), "theme101", "0");
        }
        // theme101 indexes both theme_coll and theme_coll2, so the two arrays must stay parallel.
        index = Integer.parseInt(theme);
        setTheme(MainActivity.theme_coll[index]);
        getWindow().setNavigationBarColor(MainActivity.theme_coll2[index]);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate builds the window, or the chosen style is not
        // applied.
        set_language(getBaseContext());
        set_theme();
        super.onCreate(savedInstanceState);

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // isDeviceSecure is false when no PIN, pattern or password is set, so the user is sent
        // straight on even with app_lock on.
        if (MainActivity.getPref(this, "app_lock", false) && keyguardManager != null && keyguardManager.isDeviceSecure()) {
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(
                    getResources().getString(R.string.app_unlock),
                    getResources().getString(R.string.app_auth_lock)
            );
            // A recreated screen keeps the prompt it already started, whose result comes back here.
            if (intent != null && savedInstanceState == null) {
                startActivityForResult(intent, LOCK_REQUEST_CODE);
            }
        } else {
            goToMain(); // جهاز غير محمي بشاشة قفل، الدخول مباشرة
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOCK_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                goToMain();
            } else {
                // A cancelled or failed prompt closes this activity and those below it in the
                // task, so MainActivity is never shown.
                finishAffinity();
            }
        }
    }

    private void goToMain() {
        Intent mainIntent = new Intent(LockActivity.this, MainActivity.class);
        startActivity(mainIntent);
        finish();
    }
}
