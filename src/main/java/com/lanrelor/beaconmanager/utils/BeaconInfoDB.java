/*
 * Keeps each beacon's uuid, major and minor in the SQLite table beaconsData, keyed by the hashCode
 * of the beacon's string identifier. updateInfo writes a row with REPLACE, so writing the same key
 * again overwrites it. getBeaconInfo reads the row back as a BeaconInfo, or null when none exists.
 * deleteBeaconInfo removes one row and cleanDatabase removes all of them. A database version
 * change drops and recreates the table, losing every stored row.
 */
package com.lanrelor.beaconmanager.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BeaconInfoDB extends SQLiteOpenHelper{

    private static final String LOG_TAG = "pBeaconInfoDB";

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "pBeaconsInfo";
    private static final String[] COLUMNS = {"id","uuid","major", "minor" };

    public BeaconInfoDB(Context context){
        super(context,DATABASE_NAME,null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(LOG_TAG, "onCreate Database");
        String createTable = "CREATE TABLE IF NOT EXISTS beaconsData (id INTEGER PRIMARY KEY, uuid TEXT, major TEXT, minor TEXT);";
        db.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(LOG_TAG, "onUpgrade");
        db.execSQL("DROP TABLE IF EXISTS beaconsData");
        onCreate(db);
    }

    public void updateInfo(String beaconMac, BeaconInfo data){
        // Two identifiers with equal hashCode share one row, so the later write replaces the
        // earlier one.
        int beaconId = beaconMac.hashCode();
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "REPLACE INTO beaconsData (id, uuid, major, minor) VALUES (?, ?, ?, ?);";
        // String.valueOf turns a null field into the text "null" rather than a SQL NULL.
        db.execSQL(sql, new Object[] { beaconId, String.valueOf(data.getUuid()), String.valueOf(data.getMajor()), String.valueOf(data.getMinor()) });
        db.close();
    }

    public void cleanDatabase(){
        Log.w(LOG_TAG,"cleanDatabase");
        SQLiteDatabase db=this.getWritableDatabase();
        db.delete("beaconsData", null, null);
    }

    public BeaconInfo getBeaconInfo(String beaconMac){

        BeaconInfo data = null;
        int beaconId = beaconMac.hashCode();
        SQLiteDatabase db= this.getReadableDatabase();
        Cursor cursor= db.query("beaconsData", COLUMNS,"id=?",new String[] { String.valueOf(beaconId)},
                null, null, null, null);
        cursor.moveToFirst();
        db.close();
        if(cursor!=null && cursor.getCount()!=0){
            // Indexes follow COLUMNS: 0 is id, and 1 to 3 are uuid, major and minor.
            data = new BeaconInfo(cursor.getString(1),cursor.getString(2),cursor.getString(3));
        }else{
            Log.w(LOG_TAG,"Ningún elemento encontrado para la mac: "+beaconMac);
        }
        cursor.close();
        return data;
    }

    public void deleteBeaconInfo(String beaconMac){
        int beaconId = beaconMac.hashCode();
        SQLiteDatabase db=this.getWritableDatabase();
        // The id is an int, so a negative hash such as -42 produces the clause "id=-42".
        db.delete("beaconsData", "id=" + beaconId, null);
        db.close();
    }



}
