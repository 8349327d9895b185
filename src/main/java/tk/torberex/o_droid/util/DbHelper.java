/*
 * Stores timestamped track points in a single SQLite table through one shared helper instance.
 * addLocation inserts a point, getPoints returns the points after a given time in time order, and
 * deleteOldPoints removes rows older than two days.
 */
package tk.torberex.o_droid.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import tk.torberex.o_droid.bean.TrackPoint;

public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "db";
    private static final String TABLE = "points";
    private static final String TIME = "time";
    private static final String LATITUDE = "lat";
    private static final String LONGITUDE = "lng";
    private static final String ALTITUDE = "alt";

    private static volatile DbHelper instance = null;

    private DbHelper(Context context, int dbVersion) {
        super(context, DB_NAME, null, dbVersion);
    }

    /**
     * Double-checked locking on a volatile field builds the helper at most once. The context from
     * the first call is the one kept, and later contexts are ignored.
     */
    public static DbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DbHelper.class) {
                if (instance == null) {
                    instance = new DbHelper(context, 1);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("create table " + TABLE + " (" +
                TIME + " integer," +
                LATITUDE + " real," +
                LONGITUDE + " real," +
                ALTITUDE + " real);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void addLocation(TrackPoint point) {

        final ContentValues values = new ContentValues();
        final SQLiteDatabase db = getWritableDatabase();

        values.put(TIME, point.getTime());
        values.put(LATITUDE, point.getLatitude());
        values.put(LONGITUDE, point.getLongitude());

        db.insert(TABLE, null, values);
    }

    public List<TrackPoint> getPoints(long time){

        final List<TrackPoint> trackPointList = new ArrayList<>();

        Cursor cursor = null;

        final SQLiteDatabase db = getReadableDatabase();

        try {
            // Distinct is true, so rows with equal time, latitude and longitude come back once.
            // The filter is strictly greater, so a point stamped exactly at time is left out, and
            // rows are sorted ascending by time.
            cursor = db.query(true, TABLE, new String[]{TIME, LATITUDE, LONGITUDE}, TIME + " > ?",
                    new String[]{String.valueOf(time)}, null, null, TIME, null);
            // An empty result skips the loop and returns an empty list, never null.
            if (cursor.moveToFirst()) {
                final int timeInd = cursor.getColumnIndex(TIME);
                final int latInd = cursor.getColumnIndex(LATITUDE);
                final int lngInd = cursor.getColumnIndex(LONGITUDE);
                do {

                    TrackPoint point = new TrackPoint();
                    point.setTime(cursor.getLong(timeInd));
                    point.setLatitude(cursor.getDouble(latInd));
                    point.setLongitude(cursor.getDouble(lngInd));

                    trackPointList.add(point);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return trackPointList;
    }

    public void deleteOldPoints(){

        final SQLiteDatabase db = getWritableDatabase();

        // 2 days * 24 h * 3600 s * 1000 ms = 172800000 ms.
        final long twoDays = 172800000;

        // The cutoff is in epoch milliseconds from the wall clock, so this only pairs with TIME
        // values stored on that same clock. A row exactly at the cutoff survives because the
        // comparison is strict.
        db.delete(TABLE, TIME + " < ?",
                new String[]{String.valueOf(System.currentTimeMillis() - twoDays)});
    }
}
