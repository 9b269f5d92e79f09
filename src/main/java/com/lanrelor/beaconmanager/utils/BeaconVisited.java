/*
 * Keeps a lasting history of visited beacons in the SQLite table beaconsVisited. There is one row
 * per hashCode of the beacon identifier, holding uuid, major, minor, and the first and last visit
 * times as epoch-millisecond text. addBeacon inserts or updates a row while keeping its
 * first-visit time. getBeaconList exports every row as a JSON array, and cleanDatabase empties the
 * table. A database version change drops the table and its whole history.
 */
package com.lanrelor.beaconmanager.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconVisited extends SQLiteOpenHelper{

    /**
     * This tag is the same text BeaconInfoDB uses, so filtering logs by tag shows both classes.
     */
    private static final String LOG_TAG = "pBeaconInfoDB";

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "pBeaconVisited";
    private static final String[] COLUMNS = {"id","uuid","major", "minor", "date", "last_viewed"};


    public BeaconVisited(Context context){

        super(context,DATABASE_NAME,null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(LOG_TAG, "onCreate Database");
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(LOG_TAG, "onUpgrade");
        db.execSQL("DROP TABLE IF EXISTS beaconsVisited");
        createTable(db);
    }

    /**
     * onCreate and onUpgrade both call this so they build the same schema; IF NOT EXISTS makes a
     * repeated call harmless.
     */
    private void createTable(SQLiteDatabase db) {
        String createTable = "CREATE TABLE IF NOT EXISTS beaconsVisited (id INTEGER PRIMARY KEY, uuid TEXT, major TEXT, minor TEXT, date TEXT, last_viewed TEXT);";
        db.execSQL(createTable);
    }

    public void addBeacon(String beaconMac, String uuid, String major, String minor){
        // Identifiers with equal hashCode share one history row.
        int beaconId = beaconMac.hashCode();
        Long tsLong = System.currentTimeMillis();
        String date = tsLong.toString();
        SQLiteDatabase db = this.getWritableDatabase();
        // Conserva la fecha de la primera visita y actualiza la de la ultima
        String sql = "INSERT OR REPLACE INTO beaconsVisited (id, uuid, major, minor, date, last_viewed) " +
                        "VALUES (?, ?, ?, ?, COALESCE((SELECT date FROM beaconsVisited WHERE id=?), ?), ?)";
        // Arguments go in placeholder order: id, uuid, major, minor, then id again for the
        // subquery, then now as the fallback date, then now as last_viewed. A first visit at t1
        // stores date=t1 and last_viewed=t1. A later visit at t2 keeps date=t1, sets
        // last_viewed=t2 and overwrites uuid, major and minor with the new values.
        db.execSQL(sql, new Object[] { beaconId, String.valueOf(uuid), String.valueOf(major), String.valueOf(minor), beaconId, date, date });
        db.close();
    }

    public void cleanDatabase(){
        Log.w(LOG_TAG,"cleanDatabase");
        SQLiteDatabase db=this.getWritableDatabase();
        db.delete("beaconsVisited", null, null);
        db.close();
    }

    public JSONArray getBeaconList(){
        SQLiteDatabase db = this.getReadableDatabase() ;
        Cursor cursor	= db.rawQuery("SELECT * FROM beaconsVisited", null);
        JSONArray beaconArray = new JSONArray();


        try {
            // moveToFirst returns false on an empty table, and the method then returns an empty
            // array.
            if(cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    JSONObject current = new JSONObject();
                    // Columns are found by name, so their order in the table does not matter here.
                    current.put("uuid",cursor.getString(cursor.getColumnIndex("uuid")));
                    current.put("major",cursor.getString(cursor.getColumnIndex("major")));
                    current.put("minor",cursor.getString(cursor.getColumnIndex("minor")));
                    current.put("date",cursor.getString(cursor.getColumnIndex("date")));
                    current.put("last_viewed",cursor.getString(cursor.getColumnIndex("last_viewed")));
                    beaconArray.put(current);
                    cursor.moveToNext();
                }

            }else {Log.w(LOG_TAG,"NO HAY ELEMENTOS EN LA BBDD");}
        }catch(JSONException e){
            // A failure ends the loop, but rows already added stay in the returned array.
            Log.e(LOG_TAG,e.toString());

        }
        cursor.close();
        db.close();


        return beaconArray;

    }

}
