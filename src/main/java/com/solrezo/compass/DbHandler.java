package com.solrezo.compass;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The saved readings: one history row per save, every value kept as the screen showed it.
 */
public class DbHandler extends SQLiteOpenHelper {
    // Column order of AddHistory's arguments; also the keys of GetHistory's maps (with "ID").
    private static final String[] COLS = {"timestamp", "degrees", "mag_field", "speed", "dist", "weather", "lat", "log",
            "alt", "accu", "sunrise", "sunset", "loc"};

    public DbHandler(Context context) {
        super(context, "compass.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, " + TextUtils.join(" TEXT, ", COLS) + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** timestamp (yyyy-MM-dd HH:mm:ss), degrees, mag_field, speed, dist, weather, lat, log, alt, accu, sunrise, sunset, loc. */
    public void AddHistory(String... values) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < COLS.length; i++) cv.put(COLS[i], values[i]);
        getWritableDatabase().insert("history", null, cv);
    }

    /** Every row, newest first. */
    public ArrayList<HashMap<String, String>> GetHistory() {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM history ORDER BY id DESC", null)) {
            while (c.moveToNext()) {
                HashMap<String, String> row = new HashMap<>();
                row.put("ID", c.getString(0));
                for (int i = 0; i < COLS.length; i++) row.put(COLS[i], c.getString(i + 1));
                rows.add(row);
            }
        }
        return rows;
    }

    public void DeleteHistoryDT(String timestamp) {
        getWritableDatabase().delete("history", "timestamp = ?", new String[]{timestamp});
    }
}
