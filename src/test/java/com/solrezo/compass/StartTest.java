package com.solrezo.compass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;

import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Internal$$ExternalSyntheticApiModelOutline0;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.stream.Stream;

import standin.AppStart;

/** The start with its app lock, and the public helpers. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        // Besides returning Robolectric's application, device() stores the server's address in the
        // app's settings, grants fine-location permission and adds orientation and magnetic-field
        // sensors, so screens that look for them find them.
        app = AppStart.device();
    }

    @Test
    public void launcherOpensMainActivity() throws Exception {
        // launch first closes screens left from an earlier launch call, then builds each activity
        // that the previous one started until one starts none; the last one built must be
        // MainActivity.
        assertTrue(AppStart.launch(app) instanceof MainActivity);
    }

    @Test
    public void appLockAsksForTheCredentialOnlyWhenOnAndSecure() {
        // The device is made secure before the first check, so the off case shows that the
        // app_lock setting alone lets LockActivity go straight on.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        // Off: straight through, even on a secure device.
        Activity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());

        // With app_lock stored as true, LockActivity asks for the credential through
        // startActivityForResult instead of starting MainActivity directly.
        PreferenceUtils.putValue(app, "app_lock", true);
        lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        Intent ask = shadowOf(lock).getNextStartedActivityForResult().intent;
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", ask.getAction());
        // Handing RESULT_OK back for that same request intent is what makes the lock go on to
        // MainActivity.
        shadowOf(lock).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());

        // A new LockActivity is built for the cancel case because the one above has already moved
        // on; app_lock is still true from the earlier step.
        lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        shadowOf(lock).receiveResult(shadowOf(lock).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // After a cancelled credential prompt, the lock activity finishes.
        assertTrue(lock.isFinishing());
    }

    @Test
    public void preferenceUtilsReadsAndWritesTheDefaultPreferences() {
        // Before anything is stored, a missing key reads as an empty string from getValue, true
        // from the one-argument getBoolean and 0 from getIntValue.
        assertEquals("", PreferenceUtils.getValue(app, "k"));
        assertTrue(PreferenceUtils.getBoolean(app, "k"));
        assertEquals(0, PreferenceUtils.getIntValue(app, "k"));
        PreferenceUtils.putValue(app, "s", "v");
        PreferenceUtils.putValue(app, "i", 7);
        PreferenceUtils.putValue(app, "f", 1.5f);
        PreferenceUtils.putValue(app, "b", false);
        // Reading through PreferenceManager's default preferences directly shows that putValue
        // writes to that store, which MainActivity.getPref also reads on the next line.
        assertEquals("v", android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("s", null));
        assertEquals(7, MainActivity.getPref(app, "i", 0));
        assertFalse(PreferenceUtils.getBoolean(app, "b", true));
        assertTrue(PreferenceUtils.isContains(app, "f"));
        // clearPref empties the whole store, so isContains turns false and getValue falls back to
        // the default it is given.
        PreferenceUtils.clearPref(app);
        assertFalse(PreferenceUtils.isContains(app, "s"));
        assertEquals("d", PreferenceUtils.getValue(app, "s", "d"));
    }

    @Test
    public void forwardersForwardTheirCalls() {
        assertEquals(2.5, Internal$$ExternalSyntheticApiModelOutline0.m(2.5).getAsDouble(), 0);
        assertEquals(3, Internal$$ExternalSyntheticApiModelOutline0.m(3).getAsInt());
        assertEquals(4L, Internal$$ExternalSyntheticApiModelOutline0.m(4L).getAsLong());
        assertTrue(Internal$$ExternalSyntheticApiModelOutline0.m((java.util.function.Predicate<Object>) "a"::equals, "a"));
        // The flag lives in a one-element array because a lambda may capture only effectively
        // final locals; it turns true only if the stream's close handler ran.
        boolean[] closed = {false};
        Internal$$ExternalSyntheticApiModelOutline0.m(Stream.of(1).onClose(() -> closed[0] = true));
        assertTrue(closed[0]);
        // TextInputLayout checks its context's theme when it is built, so it is given a
        // ContextThemeWrapper with MainActivity.theme_coll[0].
        TextInputLayout til = new TextInputLayout(new ContextThemeWrapper(app, MainActivity.theme_coll[0]));
        Internal$$ExternalSyntheticApiModelOutline0.m(til, android.view.View.IMPORTANT_FOR_AUTOFILL_NO);
        assertEquals(android.view.View.IMPORTANT_FOR_AUTOFILL_NO, til.getImportantForAutofill());
    }
}
