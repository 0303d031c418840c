/*
 * Lists saved compass readings as cards and lets the user select, delete, export to CSV or share
 * them. onCreate loads every history row from DbHandler into compassData records, and the inner
 * adapter binds them to row views. Each row's checkbox writes its state back into its record's
 * selected flag, and select-all, delete and export all read those flags from adapter.listdata, so
 * a selection is not lost when views are recycled. Delete removes matching database rows and then
 * restarts the activity so the list is read again. When MainActivity.ADMOD is 1, select-all,
 * delete, export and share open the dialog from showpurchasedialogue in place of their work.
 */
package com.solrezo.compass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class History extends AppCompatActivity{
    /**
     * Set to this activity in onCreate before anything reads it; init_ads and the view holders'
     * preference lookups use it as their Context.
     */
    Activity act;
    AdAdmob adAdmob;
    /**
     * Static, so it is not tied to one activity instance; onPause and onDestroy dismiss it
     * whenever it is non-null.
     */
    public static PopupWindow popupWindow;
    /**
     * Filled in onCreateViewHolder, so it holds one entry per created row view, not one per
     * record. Select-all also sets these views; the selection itself is kept per record in
     * compassData.selected, which delete and export read.
     */
    private final List<compassAdapter.compassViewHolder> CompassHoldersList = new ArrayList<>();
    List<String> skuList;
    /**
     * Holds whichever holder onCreateViewHolder made last; getcompassViewHolder returns it.
     */
    private compassAdapter.compassViewHolder mcompassHolderInst;
    /**
     * Select-all toggle: 0 means the next tap selects every record, and ~0 = -1 means the next tap
     * clears them. Being static, it keeps its value across the restart that refresh performs; the
     * home button sets it back to 0.
     */
    private static int state = 0;

    /**
     * Static so the menu handlers and deleteRecords reach the adapter built in onCreate; each
     * onCreate replaces it with one over freshly loaded data.
     */
    private static compassAdapter adapter;

    /**
     * Opens this app's store listing through redirectStore; the context argument is not used here.
     */
    public void upgradeAPP(Context context) {
        redirectStore("https://play.google.com/store/apps/details?id=com.solrezo.compass");
    }

    private void redirectStore(String updateUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
        // NEW_TASK lets the view intent start in a separate task for whichever app handles the
        // link.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Builds a dialog that cannot be dismissed by tapping outside: Yes sends the user to the store
     * page, No closes it. The dialog is built on this activity; context is only forwarded to
     * upgradeAPP.
     */
    private void showpurchasedialogue(final Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.uTitle).setMessage(R.string.uDialogue)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        upgradeAPP(context);
                    }
                });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Restarts the screen with its own launch intent, so onCreate runs again and getData rereads
     * the database.
     */
    private void refresh() {
        Intent intent = getIntent();
        finish();
        // CLEAR_TASK together with NEW_TASK drops the old task stack, so the new instance does not
        // sit on top of the finished one; the fade hides the swap.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void init_ads(){
        // Without an activity reference no ad is built, so adAdmob stays null and the lifecycle
        // methods skip their ad calls.
        if (act == null) return;

        adAdmob = new AdAdmob(act, AdAdmob.BANNER_FULLSCREEN_ADS, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = History.this;
        // setTheme has to run before setContentView inflates the layout, or the views would be
        // built with the manifest theme.
        set_theme();

        MainActivity.set_language(getBaseContext());
        setContentView(R.layout.activity_history);
        Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.history);
        Objects.requireNonNull(getSupportActionBar()).setElevation(10F);
        // Read once; the array has a fixed length, so deletions only show after refresh rebuilds
        // the activity.
        compassData[] myListData = getData();
        RecyclerView recyclerView =  findViewById(R.id.recycler_view);
        adapter = new compassAdapter(myListData);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        init_ads();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read on every menu tap, so a changed vibrate preference applies at once.
        boolean isVibrate = MainActivity.getPref(act, "vibrate", false);
        if(item.getItemId() == R.id.hist_select) {
            if (isVibrate)
                MainActivity.vibe.vibrate(100);

            // With ADMOD 1 the dialog replaces the whole select-all, and state is left as it was.
            if( MainActivity.ADMOD == 1 )
                showpurchasedialogue(getApplicationContext());
            else {
                // CompassHoldersList only holds row views created so far, so these loops update
                // what is on screen, while the loop over listdata below sets every record,
                // including rows not yet shown.
                int size = CompassHoldersList.size();
                for (int i = 0; i < size; i++) {
                    compassAdapter.compassViewHolder holder = CompassHoldersList.get(i);
                    holder.hselect.setChecked(true);
                }

                for (int i = 0; i < size; i++) {
                    compassAdapter.compassViewHolder holder = CompassHoldersList.get(i);
                    holder.hselect.setChecked(state == 0);
                }
                // onBindViewHolder copies selected back into any row bound later, so this is what
                // keeps off-screen rows consistent.
                for (compassData record : adapter.listdata) record.selected = (state == 0);

                // The icon shows the state just applied: a ticked box after selecting all, an
                // empty one after clearing all.
                if (state == 0)
                    item.setIcon(getResources().getDrawable(R.drawable.ic_check_box_white_24dp));
                else
                    item.setIcon(getResources().getDrawable(R.drawable.ic_check_box_outline_blank_white_24dp));

                // Bitwise NOT flips between 0 and -1: 0 becomes -1 after selecting, -1 becomes 0
                // after clearing, so the state == 0 tests alternate.
                state = ~state;
            }
            return true;

        } else if(item.getItemId() == android.R.id.home) {
            // Resets select-all so the next visit starts by selecting, and stores FirstRun as "1"
            // before returning to MainActivity, as onBackPressed also does.
            state = 0;
            MainActivity.putPref(act, "FirstRun", "1");
            finish();
            startActivity(new Intent(this, MainActivity.class));
            return true;

        } else if(item.getItemId() == R.id.hist_delete){

            if (isVibrate)
                MainActivity.vibe.vibrate(100);

            if( MainActivity.ADMOD == 1 )
                showpurchasedialogue(getApplicationContext());
            else {
                // Records are only deleted after the user confirms in deleteDialogue.
                deleteDialogue(this);
            }
            return true;

        } else if(item.getItemId() == R.id.hist_export){

            if (isVibrate) MainActivity.vibe.vibrate(100);

            if( MainActivity.ADMOD == 1) {
                showpurchasedialogue(getApplicationContext());
            } else {

                // Check storage permission
                if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }

                // Generate filename with timestamp
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String timestamp = format.format(new Date());
                // The name is the prefix, the timestamp and .csv, so exports made in different
                // seconds get different names.
                String fileName = "compass_history_" + timestamp + ".csv";

                // Prepare values for MediaStore insert
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "text/csv");
                // RELATIVE_PATH and MediaStore.Downloads exist only from API 29. Below that, the
                // file is written straight into the public Downloads folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                Uri uri = null;

                // Insert file into MediaStore
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android 10 the content resolver creates the Downloads entry and returns
                    // its content URI, or null if the insert fails.
                    uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                } else {
                    // Below Android 10 a file URI into the public Downloads folder is built; the
                    // file itself is created when openOutputStream opens it.
                    uri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName));
                }

                // Only the MediaStore insert can yield null here, so this toast covers a failed
                // insert.
                if (uri == null) {
                    Toast.makeText(History.this, R.string.failed_to_create_file, Toast.LENGTH_SHORT).show();
                    return true;
                }

                // try-with-resources closes the CSV writer, the character writer and the stream in
                // reverse order, which flushes the written rows even on the early returns inside.
                try (OutputStream os = getContentResolver().openOutputStream(uri);
                     OutputStreamWriter fw = new OutputStreamWriter(os);
                     CSVWriter writer = new CSVWriter(fw)) {

                    // Write CSV header
                    String[] header = {
                            "DATE_TIME", "DEGREE", "MAGNETIC_FIELD", "SPEED",
                            "DIST_COVERED", "WEATHER", "LATITUDE", "LONGITUDE",
                            "ALTITUDE", "ACCURACY", "SUN_RISE", "SUN_SET", "ADDRESS"
                    };
                    // The header is written before the record checks. By then the file is already
                    // in Downloads, so with no rows or nothing selected it is deleted again.
                    writer.writeNext(header);

                    // size counts all loaded records, not only the selected ones.
                    int size = adapter.listdata.length;
                    if (size < 1) {
                        discardExport(uri);
                        Toast.makeText(History.this, R.string.no_record_export, Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    // Counts only selected records, so a non-empty list with nothing ticked still
                    // ends in discardExport.
                    int exportedCount = 0;

                    // Rows are written in listdata order, which is the order GetHistory returned
                    // them.
                    for (int i = 0; i < size; i++) {
                        compassData record = adapter.listdata[i];
                        if (record.selected) {
                            exportedCount++;

                            // The order must match the header columns. Values get the leading
                            // space that onBindViewHolder shows.
                            String[] data = {
                                    " " + record.date,
                                    " " + record.degrees,
                                    " " + record.magnetic_field,
                                    " " + record.speed,
                                    " " + record.dist,
                                    " " + record.weather,
                                    " " + record.latitude,
                                    " " + record.longitude,
                                    " " + record.altitude,
                                    " " + record.accuracy,
                                    " " + record.sun_rise,
                                    " " + record.sun_set,
                                    " " + record.loc_address
                            };
                            writer.writeNext(data);
                        }
                    }

                    if (exportedCount == 0) {
                        discardExport(uri);
                        Toast.makeText(History.this, R.string.no_record_selected, Toast.LENGTH_SHORT).show();
                    } else {
                        // Both branches above place the file in the Downloads folder, so the
                        // message shows that folder plus the file name.
                        String message = getString(R.string.record_exported) + " Downloads/" + fileName;
                        Toast.makeText(History.this, message, Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    // Any exception from opening or writing the stream is printed and shown to the
                    // user with its message.
                    e.printStackTrace();
                    Toast.makeText(History.this, getString(R.string.export_failed) + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            return true;
        } return super.onOptionsItemSelected(item);
    }

    /**
     * Removes an export file that got no records: through MediaStore from Android 10, as a plain
     * file below that.
     */
    private void discardExport(Uri uri) {
        // For a file URI getPath gives the absolute path that File needs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) getContentResolver().delete(uri, null, null);
        else new File(uri.getPath()).delete();
    }

    /**
     * Deletes by timestamp text, so all database rows with that same timestamp go too. The count
     * shown is the number of selected records, not the number of deleted database rows.
     */
    void deleteRecords() {
        int size = adapter.listdata.length;
        int cnt = 0;
        for (int i = 0; i < size; i++) {
            compassData record = adapter.listdata[i];

            if( record.selected ) {
                // The shared handler is created here when MainActivity has not set one yet.
                if (MainActivity.dbHandler == null) MainActivity.dbHandler = new DbHandler(this);
                // The record holds the timestamp as stored.
                String dtime = record.date;
                MainActivity.dbHandler.DeleteHistoryDT( dtime );
                cnt++;
            }
        }
        Toast.makeText(this, cnt+ " " + getString(R.string.record_deleted), Toast.LENGTH_SHORT).show();
        // refresh reloads from the database, since listdata is a fixed array and cannot drop the
        // deleted entries in place.
        refresh();
    }

    /**
     * Builds the confirm dialog on the given context: Yes runs deleteRecords, No only closes the
     * dialog.
     */
    public void deleteDialogue(Context ctx){
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ctx);
        builder.setMessage(ctx.getResources().getString(R.string.delete_records))
                .setPositiveButton(ctx.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteRecords();
                    }
                }).setNegativeButton(ctx.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

    private void set_theme() {
        int theme_index = 0;
        // theme101 is stored as a string index into MainActivity.theme_coll and theme_coll2; a
        // non-numeric value makes parseInt throw, and an index outside the arrays makes the
        // lookups below throw.
        theme_index = Integer.parseInt( MainActivity.ADMOD == 1 ? MainActivity.getPref( getApplicationContext(),"theme101","0" ) : MainActivity.getPref( getApplicationContext(),"theme101","0") );
        setTheme( MainActivity.theme_coll[theme_index] );
        getWindow().setNavigationBarColor( MainActivity.theme_coll2[theme_index] );
        // Asks for dark navigation bar icons; this call sets the decor view's whole flag value,
        // replacing any other system UI flags set on it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    /**
     * Turns each DbHandler history map into a compassData record, keeping the returned order; an
     * empty history gives an empty array and an empty list.
     */
    private compassData[] getData() {
        ArrayList<HashMap<String, String>> history;
        DbHandler db = new DbHandler( this );
        history = db.GetHistory();
        compassData[] data = new compassData[history.size()];

        for (int i = 0; i < history.size(); i++) {
            HashMap<String, String> map = history.get(i);
            compassData cmp = new compassData(
                    Integer.parseInt(Objects.requireNonNull(map.get("ID"))),
                    map.get("timestamp"),
                    map.get("degrees"),
                    map.get("mag_field"),
                    map.get("speed"),
                    map.get("dist"),
                    map.get("weather"),
                    map.get("lat"),
                    map.get("log"),
                    map.get("alt"),
                    map.get("accu"),
                    map.get("sunrise"),
                    map.get("sunset"),
                    map.get("loc")
            );
            data[i] = cmp;
        }
        return data;
    }

    /**
     * One history row held as the database strings, plus the selection flag that the views and
     * menu actions share.
     */
    static class compassData {
        int id;
        String date;
        String degrees;
        String magnetic_field;
        String speed;
        String dist;
        String weather;
        String latitude;
        String longitude;
        String altitude;
        String accuracy;
        String sun_rise;
        String sun_set;
        String loc_address;
        /** Whether the row's checkbox is ticked; kept here so it stays with the record, not the view. */
        boolean selected;

        compassData(int id, String date, String degrees, String magnetic_field, String speed, String dist, String weather, String latitude, String longitude, String altitude, String accuracy, String sun_rise, String sun_set, String loc_address) {
            this.id = id;
            this.date = date;
            this.degrees = degrees;
            this.magnetic_field = magnetic_field;
            this.speed = speed;
            this.dist = dist;
            this.weather = weather;
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.accuracy = accuracy;
            this.sun_rise = sun_rise;
            this.sun_set = sun_set;
            this.loc_address = loc_address;
        }
    }

    /**
     * Inner class so its holders can reach the activity's holder list, dialogs and getString; it
     * binds a fixed array, so its item count never changes.
     */
    class compassAdapter extends RecyclerView.Adapter<compassAdapter.compassViewHolder> {
        private final compassData[] listdata;

        compassAdapter(compassData[] listdata) {
            this.listdata = listdata;
        }

        @NonNull
        @Override
        public compassViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View listItem= layoutInflater.inflate(R.layout.history, parent, false);
            // RecyclerView reuses holders, so the list grows with the number of views created, not
            // with scrolling.
            mcompassHolderInst = new compassViewHolder(listItem);
            CompassHoldersList.add(mcompassHolderInst);
            return mcompassHolderInst;
        }

        /**
         * Returns the holder from the latest onCreateViewHolder call, not the one for any
         * particular position.
         */
        public compassViewHolder getcompassViewHolder(){
            return mcompassHolderInst;
        }

        @Override
        public void onBindViewHolder(@NonNull compassViewHolder holder, int position) {
            // Every field gets a leading space. genShare trims it back off where it needs the raw
            // value.
            holder.date.setText(" " + listdata[position].date);
            holder.degrees.setText(" " + listdata[position].degrees);
            holder.magnetic_field.setText(" " + listdata[position].magnetic_field);
            holder.speed.setText(" " + listdata[position].speed);
            holder.dist.setText(" " + listdata[position].dist);
            holder.weather.setText(" " +listdata[position].weather);
            holder.latitude.setText(" " +listdata[position].latitude);
            holder.longitude.setText(" " +listdata[position].longitude);
            holder.altitude.setText(" " +listdata[position].altitude);
            holder.accuracy.setText(" " +listdata[position].accuracy);
            holder.sun_rise.setText(" " +listdata[position].sun_rise);
            holder.sun_set.setText(" " + listdata[position].sun_set);
            holder.loc_address.setText(" " + listdata[position].loc_address);
            // Restores the checkbox from the record, so a recycled view shows the right state for
            // its new position.
            holder.hselect.setChecked(listdata[position].selected);
        }

        @Override
        public int getItemCount() {
            return listdata.length;
        }

        class compassViewHolder extends RecyclerView.ViewHolder {
            TextView id;
            TextView date;
            TextView degrees;
            TextView magnetic_field;
            TextView speed;
            TextView dist;
            TextView weather;
            TextView latitude;
            TextView longitude;
            TextView altitude;
            TextView accuracy;
            TextView sun_rise;
            TextView sun_set;
            TextView loc_address;
            CheckBox hselect;
            Button hshare;
            Drawable dw;
            /**
             * Read once when the holder is created; rows created earlier keep the value they read.
             */
            boolean isVibrate = MainActivity.getPref(act, "vibrate", false);

            compassViewHolder(View v) {
                super(v);
                date = v.findViewById(R.id.date);
                degrees = v.findViewById(R.id.degrees);
                magnetic_field = v.findViewById(R.id.magneticfield);
                speed =  v.findViewById(R.id.instspeed);
                dist =  v.findViewById(R.id.distcov);
                weather = v.findViewById(R.id.weather);
                latitude = v.findViewById(R.id.lat);
                longitude = v.findViewById(R.id.log);
                altitude = v.findViewById(R.id.alt);
                accuracy = v.findViewById(R.id.accu);
                sun_rise = v.findViewById(R.id.srise);
                sun_set = v.findViewById(R.id.sset);
                loc_address = v.findViewById(R.id.loc);
                hshare = v.findViewById(R.id.hshare);
                hselect = v.findViewById(R.id.select);

                // Sets MainActivity's shared preferences from this view's context before the
                // night_mode lookup below.
                MainActivity.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(v.getContext());

                // In night mode the white share icon is used as it is; otherwise it is tinted dark
                // gray for a light card.
                if( MainActivity.getPref(act, "night_mode", false ) ) {
                    hshare.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.ic_share_white_24dp));
                } else {
                    dw = getResources().getDrawable(R.drawable.ic_share_white_24dp);
                    hshare.setBackgroundDrawable(dw);
                    DrawableCompat.setTint(dw, Color.DKGRAY);
                }

                hshare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if( isVibrate)
                                MainActivity.vibe.vibrate(100);

                            if( MainActivity.ADMOD == 1 )
                                showpurchasedialogue(getApplicationContext());
                            else {
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                // The text comes from this holder's views as now bound, so it
                                // describes the row whose share button was tapped.
                                String shareBody = genShare();
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recent_trip));
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
                            }
                        }
                    });

                // On ADMOD 1 the click still toggles the checkbox. This listener keeps the new
                // state with the row's record, and adds the vibration and the dialog.
                hselect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // getBindingAdapterPosition maps the tapped view back to its record;
                            // the checkbox has already toggled when onClick runs, so isChecked
                            // gives the new value.
                            listdata[getBindingAdapterPosition()].selected = hselect.isChecked();
                            if( isVibrate )
                                MainActivity.vibe.vibrate(100);

                            if( MainActivity.ADMOD == 1 )
                                showpurchasedialogue(getApplicationContext());
                        }
                    });

            }
            /**
             * Builds the share text from the row's shown values: the date line, then twelve lines
             * of label, tab and value, a blank line and the recorded-by line with the store URL.
             * Values are trimmed to drop the space onBindViewHolder added; for example " 45"
             * becomes label + tab + "45". The date line keeps its space.
             */
            private String genShare(){
                String shareBody = "";
                String newline = "\n";
                String tab = "\t";

                String msg1 = date.getText().toString();

                String msg2 = getString(R.string.degrees_xml) + tab + degrees.getText().toString().trim();
                String msg3 = getString(R.string.magnetic_field_xml) + tab + magnetic_field.getText().toString().trim();
                String msg4 = getString(R.string.speed_xml) + tab + speed.getText().toString().trim();
                String msg5 = getString(R.string.distance_covered_xml) + tab + dist.getText().toString().trim();
                String msg6 = getString(R.string.weather_xml) + tab + weather.getText().toString().trim();
                String msg7 = getString(R.string.latitude_xml) + tab + latitude.getText().toString().trim();
                String msg8 = getString(R.string.longitude_xml) + tab + longitude.getText().toString().trim();
                // Altitude and location get a colon after their label here, unlike the other
                // lines.
                String msg9 = getString(R.string.alt_xml) + ":" + tab + altitude.getText().toString().trim();
                String msg10 = getString(R.string.accuracy_xml) + tab + accuracy.getText().toString().trim();
                String msg11 = getString(R.string.sun_rise_xml) + tab + sun_rise.getText().toString().trim();
                String msg12 = getString(R.string.sun_set_xml) + tab + sun_set.getText().toString().trim();
                String msg13 = getString(R.string.location_xml) + ":" + tab + loc_address.getText().toString().trim();

                shareBody = shareBody + msg1 +
                        newline + msg2 +
                        newline + msg3 +
                        newline + msg4 +
                        newline + msg5 +
                        newline + msg6 +
                        newline + msg7 +
                        newline + msg8 +
                        newline + msg9 +
                        newline + msg10 +
                        newline + msg11 +
                        newline + msg12 +
                        newline + msg13;

                shareBody = shareBody + newline + newline + getString(R.string.recorded_by) + " " + MainActivity.APP_STORE_URL;
                return shareBody;
            }
        }
    }
    @Override
    public void onBackPressed() {
        // After the default back handling, FirstRun is stored and MainActivity is started again,
        // as the home button does.
        super.onBackPressed();
        MainActivity.putPref(getApplicationContext(),"FirstRun", "1");
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad view is a static field on AdAdmob, so it is null-checked along with this
        // activity's adAdmob before resuming.
        if(adAdmob != null && AdAdmob.mAdView != null) AdAdmob.mAdView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(adAdmob != null && AdAdmob.mAdView != null) AdAdmob.mAdView.pause();
        // Dismisses the shared popup whenever the screen is paused.
        if( popupWindow != null)
            popupWindow.dismiss();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the shared ad view when this activity ends.
        if(adAdmob != null && AdAdmob.mAdView != null) AdAdmob.mAdView.destroy();
        if( popupWindow != null)
            popupWindow.dismiss();
    }

}
