/*
 * Exercises the History screen under Robolectric. Readings are saved from MainActivity's drawer,
 * and History is started from the intent the drawer fires. Its rows, toolbar menu and row share
 * button are then driven and checked against the database, toasts, dialogs, the content resolver
 * and started intents. open does the launching, feeding and saving; row, text, box and menu reach
 * into History's RecyclerView and toolbar. The static MainActivity.ADMOD picks the gated (1) or
 * ungated (0) behaviour, so tests that need the ungated path set 0 and tearDown puts 1 back for
 * the next test.
 */
package com.solrezo.compass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import standin.AppStart;

/** Saving a reading, the history list, and select-all / delete / export / share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: two saved rows fit
public class HistoryTest {
    // A row's field views in the CSV column order (date first), and the main screen's views they were saved from.
    static final int[] ROW = {R.id.date, R.id.degrees, R.id.magneticfield, R.id.instspeed, R.id.distcov, R.id.weather,
            R.id.lat, R.id.log, R.id.alt, R.id.accu, R.id.srise, R.id.sset, R.id.loc};
    /**
     * Index 0 is a placeholder, because the date has no main-screen view. The comparison loop
     * starts at 1, so it is never looked up.
     */
    static final int[] MAIN = {0, R.id.degrees, R.id.magnetic_field, R.id.speed, R.id.distance, R.id.weather,
            R.id.latitude, R.id.longitude, R.id.altitude, R.id.accuracy, R.id.sun_rise, R.id.sun_set, R.id.loc_address};
    /**
     * The application from AppStart.device, shared by open and the tests that insert into the
     * database directly.
     */
    Application app;
    /**
     * Set by open, so a test can compare saved rows with what the main screen still shows.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = AppStart.device();
    }

    @After
    public void tearDown() {
        // ADMOD is static and outlives the test, so it is reset to the gated value here even after
        // a failure.
        MainActivity.ADMOD = 1;
    }

    /** Saves one reading per heading from the drawer (a second apart), then opens History as the drawer does. */
    History open(float... headings) throws Exception {
        main = (MainActivity) AppStart.launch(app);
        AppStart.address(main, "10 Downing Street, London");
        AppStart.settle(2000); // the ad configuration brings the weather key
        Menu nav = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (float h : headings) {
            // The heading is the only value that differs between saves, so each saved row is told
            // apart by its degrees field.
            AppStart.feed(app, h, 3f, -2f, 51.5074, -0.1278);
            // Waiting over a second between saves gives each reading a distinct second-resolution
            // timestamp, which the newest-first ordering check relies on.
            AppStart.settle(1100);
            // Saving goes through the drawer's item, exactly as a tap would, rather than calling
            // DbHandler directly.
            nav.performIdentifierAction(R.id.nav_save, 0);
        }
        nav.performIdentifierAction(R.id.nav_history, 0);
        // History is built from the intent MainActivity actually started, so any extras it passes
        // reach the screen under test.
        return show(shadowOf(main).getNextStartedActivity());
    }

    static History show(Intent i) {
        // setup runs the create/start/resume sequence; idling the main looper then runs posted
        // work so the list has laid out its rows.
        History h = Robolectric.buildActivity(History.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return h;
    }

    static View row(History h, int i) {
        // findViewHolderForAdapterPosition gives null for a position that has no laid-out row,
        // which is why the screen qualifier above is sized to fit two rows.
        return ((RecyclerView) h.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(i).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static CheckBox box(History h, int i) {
        return row(h, i).findViewById(R.id.select);
    }

    static Menu menu(History h) {
        // The options items live in the Toolbar with id action_bar, so menu actions are triggered
        // through its Menu.
        return ((Toolbar) h.findViewById(R.id.action_bar)).getMenu();
    }

    @Test
    public void savedReadingsListNewestFirstWithEachField() throws Exception {
        // Two saves, so row 0 must hold the later heading 200 and row 1 the earlier 10.
        History h = open(10f, 200f);
        // The latest toast is the second save's confirmation.
        assertEquals(h.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((RecyclerView) h.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        View newest = row(h, 0);
        // Each saved field must equal the main screen's current text with one leading space. This
        // holds because the main screen still shows the last reading fed.
        for (int i = 1; i < ROW.length; i++) assertEquals(" " + text(main.getWindow().getDecorView(), MAIN[i]), text(newest, ROW[i]));
        // A heading of 200 is shown with two decimals and the letter S, while 10 below shows N.
        assertEquals(" 200.00 S", text(newest, R.id.degrees));
        assertTrue(text(newest, R.id.weather).startsWith(" overcast clouds"));
        assertEquals(" 10 Downing Street, London", text(newest, R.id.loc));
        assertEquals(" 10.00 N", text(row(h, 1), R.id.degrees));
        String d0 = text(newest, R.id.date), d1 = text(row(h, 1), R.id.date);
        // The fixed-width date pattern makes string order equal time order. Row 0 comparing
        // greater proves newest-first.
        assertTrue(d0.matches(" \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") && d0.compareTo(d1) > 0);
    }

    @Test
    public void freeBuildShowsTheUpgradeDialogWhoseYesOpensTheStore() throws Exception {
        History h = open(10f);
        AlertDialog last = null;
        // Three menu actions and the row's share button are all gated. Each must raise its own
        // upgrade dialog.
        for (int id : new int[]{R.id.hist_select, R.id.hist_delete, R.id.hist_export, R.id.hshare}) {
            if (id == R.id.hshare) row(h, 0).findViewById(id).performClick();
            else menu(h).performIdentifierAction(id, 0);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // A different dialog each time shows that every action raised a new one rather than
            // leaving an old one on top.
            assertNotSame(last, d);
            assertEquals(h.getString(R.string.uDialogue), shadowOf(d).getMessage());
            last = d;
        }
        // None of the gated actions did its work: nothing ticked, nothing deleted, nothing
        // exported, nothing started.
        assertFalse(box(h, 0).isChecked());
        assertEquals(1, new DbHandler(h).GetHistory().size());
        assertTrue(shadowOf(h.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(shadowOf(h).getNextStartedActivity());
        // Confirming the last dialog is the only step that starts an activity, a VIEW of the store
        // URL.
        last.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(MainActivity.APP_STORE_URL, store.getDataString());
    }

    @Test
    public void selectAllTogglesBoxesAndIconAndExportWritesTheCheckedRows() throws Exception {
        // Ungated, so select-all, delete and export run.
        MainActivity.ADMOD = 0;
        History h = open(10f, 200f);
        Menu m = menu(h);
        MenuItem sel = m.findItem(R.id.hist_select);
        // The first toggle ticks every row and swaps the icon to the filled check box.
        m.performIdentifierAction(R.id.hist_select, 0);
        assertTrue(box(h, 0).isChecked() && box(h, 1).isChecked());
        assertEquals(R.drawable.ic_check_box_white_24dp, shadowOf(sel.getIcon()).getCreatedFromResId());

        // No MediaStore provider runs here: the stream for the uri the insert returns is the file's content.
        ShadowContentResolver cr = shadowOf(h.getContentResolver());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Only the stream under /1 is read back, so the export's first insert is expected to
        // return that uri.
        cr.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), file);
        cr.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/2"), new ByteArrayOutputStream());
        m.performIdentifierAction(R.id.hist_export, 0);
        // Export inserts into the Downloads collection with CSV type under the Download relative
        // path.
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cr.getInsertStatements().get(0).getUri());
        ContentValues v = cr.getInsertStatements().get(0).getContentValues();
        assertEquals("text/csv", v.get(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Download", v.get(MediaStore.MediaColumns.RELATIVE_PATH));
        // The toast names the file by the DISPLAY_NAME the export chose.
        assertEquals(h.getString(R.string.record_exported) + " Downloads/" + v.get(MediaStore.MediaColumns.DISPLAY_NAME),
                ShadowToast.getTextOfLatestToast());
        // Expected CSV: a quoted header of thirteen columns, then one line per ticked row in list
        // order. Every field is quoted with inner quotes doubled and keeps the leading space the
        // row shows.
        StringBuilder csv = new StringBuilder("\"DATE_TIME\",\"DEGREE\",\"MAGNETIC_FIELD\",\"SPEED\",\"DIST_COVERED\",\"WEATHER\","
                + "\"LATITUDE\",\"LONGITUDE\",\"ALTITUDE\",\"ACCURACY\",\"SUN_RISE\",\"SUN_SET\",\"ADDRESS\"\n");
        for (int r = 0; r < 2; r++)
            for (int i = 0; i < ROW.length; i++)
                csv.append('"').append(text(row(h, r), ROW[i]).replace("\"", "\"\"")).append(i < ROW.length - 1 ? "\"," : "\"\n");
        assertEquals(csv.toString(), file.toString("UTF-8"));

        // A second toggle clears every box and puts back the outline icon.
        m.performIdentifierAction(R.id.hist_select, 0);
        assertFalse(box(h, 0).isChecked() || box(h, 1).isChecked());
        assertEquals(R.drawable.ic_check_box_outline_blank_white_24dp, shadowOf(sel.getIcon()).getCreatedFromResId());
        // With nothing ticked, export writes nothing and only shows the no-record toast.
        m.performIdentifierAction(R.id.hist_export, 0);
        assertEquals(h.getString(R.string.no_record_selected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksThenRemovesTheCheckedRowsAndReloads() throws Exception {
        MainActivity.ADMOD = 0;
        History h = open(10f, 200f);
        // Trimmed because the database stores the timestamp without the space the row view adds.
        String kept = text(row(h, 0), R.id.date).trim();
        // Only the older row is ticked, so the newer one must survive.
        box(h, 1).performClick();
        menu(h).performIdentifierAction(R.id.hist_delete, 0);
        // The delete prompt is an androidx AlertDialog, not a framework one. It is therefore
        // fetched through ShadowDialog and its message read from android.R.id.message.
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(h.getString(R.string.delete_records), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // Opening the prompt deletes nothing; only confirming does.
        assertEquals(2, new DbHandler(h).GetHistory().size());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<HashMap<String, String>> left = new DbHandler(h).GetHistory();
        assertEquals(1, left.size());
        assertEquals(kept, left.get(0).get("timestamp"));
        // The toast begins with the count removed.
        assertEquals("1 " + h.getString(R.string.record_deleted), ShadowToast.getTextOfLatestToast());
        // History finishes itself and starts a new copy of itself. Building that copy shows the
        // reloaded list.
        assertTrue(h.isFinishing());
        History again = show(shadowOf(h).getNextStartedActivity());
        assertEquals(1, ((RecyclerView) again.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void selectionStaysWithItsRecordAndReachesRecordsNotYetShown() throws Exception {
        MainActivity.ADMOD = 0;
        DbHandler db = MainActivity.dbHandler = new DbHandler(app); // as the main screen leaves it
        for (int i = 0; i < 12; i++) {
            String[] v = new String[ROW.length];
            // Field k of record i holds "k.i", so every value names its column and record; the
            // date field gets a timestamp whose seconds equal i.
            for (int k = 0; k < v.length; k++) v[k] = k + "." + i;
            v[0] = String.format("2026-01-01 00:00:%02d", i);
            // Written straight to the database, so History has twelve records of which only some
            // get rows at the test's screen size.
            db.AddHistory(v);
        }
        // Built from a plain intent, since no main screen runs in this test.
        History h = show(new Intent(app, History.class));
        RecyclerView rv = h.findViewById(R.id.recycler_view);
        // Ticks row 0, which is record 11, the newest.
        box(h, 0).performClick();
        // Scrolling hands the first rows' views to later records; only the newest record shows ticked.
        do {
            // Each 300-pixel scroll recycles views to new positions. A box must show ticked only
            // when its view is bound to position 0.
            rv.scrollBy(0, 300);
            for (int c = 0; c < rv.getChildCount(); c++) {
                View v = rv.getChildAt(c);
                assertEquals(rv.getChildAdapterPosition(v) == 0, ((CheckBox) v.findViewById(R.id.select)).isChecked());
            }
        } while (rv.canScrollVertically(1));
        // Deleting with one record ticked removes only record 11.
        menu(h).performIdentifierAction(R.id.hist_delete, 0);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<HashMap<String, String>> left = db.GetHistory();
        assertEquals(11, left.size());
        // Record 10, whose timestamp seconds are 10, becomes the newest.
        assertEquals("2026-01-01 00:00:10", left.get(0).get("timestamp"));

        // Select all reaches every record, also those no row was made for; below Android 10 the file goes into Downloads.
        h = show(shadowOf(h).getNextStartedActivity());
        // The new History starts with nothing ticked, so this toggle ticks all.
        menu(h).performIdentifierAction(R.id.hist_select, 0);
        // Granting storage and pretending API 28 sends export down the branch that writes a file
        // straight into public Downloads.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            menu(h).performIdentifierAction(R.id.hist_export, 0);
        } finally {
            // Put back in finally so a failing export cannot leave the SDK level changed for later
            // tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
            menu(h).performIdentifierAction(R.id.hist_select, 0); // back to unselected: the toggle is static
        }
        // The public Downloads folder should now hold just the exported file.
        File[] out = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, out.length);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" Downloads/" + out[0].getName()));
        List<String> lines = Files.readAllLines(out[0].toPath());
        // One header line plus the eleven remaining records.
        assertEquals(12, lines.size());
        for (int r = 0; r < 11; r++) {
            StringBuilder want = new StringBuilder();
            // Position r holds record 10 − r, so field k is "k.(10 − r)", quoted with the leading
            // space. For r = 0: " <timestamp>"," 1.10"," 2.10" and so on.
            for (int k = 0; k < ROW.length; k++) want.append(k > 0 ? ",\" " : "\" ").append(k == 0 ? left.get(r).get("timestamp") : k + "." + (10 - r)).append('"');
            assertEquals(want.toString(), lines.get(r + 1));
        }
    }

    @Test
    public void shareSendsTheRowTextWithTheRecordedByLine() throws Exception {
        MainActivity.ADMOD = 0;
        History h = open(10f);
        View r = row(h, 0);
        r.findViewById(R.id.hshare).performClick();
        // Share goes through a chooser; the ACTION_SEND it wraps is in EXTRA_INTENT.
        Intent send = shadowOf(h).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String[] labels = {"Degrees:", "Magnetic field:", "Speed:", "Distance covered:", "Weather:", "Latitude:",
                "Longitude:", "Altitude:", "Accuracy:", "Sunrise:", "Sunset:", "Location:"};
        StringBuilder want = new StringBuilder(text(r, R.id.date));
        // The shared text is the date as shown, then each other field as label, tab and trimmed
        // value, then a blank line and the recorded-by line with the store URL.
        for (int i = 1; i < ROW.length; i++) want.append('\n').append(labels[i - 1]).append('\t').append(text(r, ROW[i]).trim());
        want.append("\n\nRecorded by Compass: ").append(MainActivity.APP_STORE_URL);
        assertEquals(want.toString(), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
