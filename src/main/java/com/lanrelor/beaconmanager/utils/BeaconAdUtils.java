package com.lanrelor.beaconmanager.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-beacon throttle state in one table. Each id is the hashCode of a mac+status string. Each
 * info value is JSON with updateDate (ms), forwardingTime (seconds, or -1 for the default) and an
 * optional isLocked flag.
 */
public class BeaconAdUtils extends SQLiteOpenHelper {

	private static final String LOG_TAG = "pBeaconAdUtils";

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "pBeaconsPromotions";
	private static final String[] COLUMNS = {"id","info"};
	
	private static final String T_BTW_PETITIONS="forwardingTime";
	private static final String UPDATE_DATE="updateDate";

	public BeaconAdUtils(Context context){
		super(context,DATABASE_NAME,null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(LOG_TAG, "onCreate Database");
	    String createTable = "CREATE TABLE IF NOT EXISTS beacons (id INTEGER PRIMARY KEY, info TEXT);";
		db.execSQL(createTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(LOG_TAG, "onUpgrade");
		// An upgrade drops every stored record rather than migrating it.
		db.execSQL("DROP TABLE IF EXISTS beacons");
		onCreate(db);
	}

	public void updateBeaconInDatabase(int beaconID,JSONObject beacon){
		String bString=beacon.toString();
		SQLiteDatabase db= this.getWritableDatabase();
		// REPLACE overwrites the whole info JSON for the id, so fields missing from the new object
		// are lost. A write from updateBeacon therefore leaves no isLocked flag.
		String sql= "REPLACE INTO beacons (id, info) VALUES (?, ?);";
		db.execSQL(sql, new Object[] { beaconID, bString });
		db.close();
	}

	/**
	 * Consulta la información de un beacon de la base de datos
	 */
	private JSONObject getBeaconFromDatabase(int beaconID){
		JSONObject beacon=null;
		SQLiteDatabase db= this.getReadableDatabase();
		Cursor cursor= db.query("beacons", COLUMNS,"id=?",new String[] { String.valueOf(beaconID)},
				null, null, null, null);
		cursor.moveToFirst();
		db.close();
		if(cursor!=null && cursor.getCount()!=0){
			try{
				beacon=new JSONObject((cursor.getString(1)));

			}catch(JSONException e){
				Log.e(LOG_TAG,e.toString());
			}
		}
		cursor.close();
		return beacon;
	}

	/**
	 * Borra todos los registros de la base de datos
	 */
	public void cleanDatabase(){
		Log.w(LOG_TAG,"cleanDatabase");
		SQLiteDatabase db=this.getWritableDatabase();
		db.delete("beacons", null, null);
		db.close();
	}
	/**
	 * Limpia los registros obsoletos de la base de datos de promociones.
	 * @return Numero de entradas eliminadas
	 */
	public int cleanObsoleteRecords(){
		Log.d(LOG_TAG,"cleanObsoleteRecords");
		SQLiteDatabase db = this.getWritableDatabase();
		int i=0;
		Cursor cursor	= db.rawQuery("SELECT * FROM beacons", null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String beaconJson=cursor.getString(1);
			// Records that fail to parse also count as obsolete and are deleted.
			if(shouldCleanCurrent(beaconJson)){
				i++;
				Log.i(LOG_TAG, "Limpiamos beacon: " + cursor.getString(0));
				db.delete("beacons","id="+cursor.getString(0), null);
			}
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return i;
	}
	/**
	 * Comprueba si un registro de la base de datos es obsoleto basandose en los datos que contiene.
	 * @param j Cadena JSON con el contenido de un registro de la base de datos
	 */
	private boolean shouldCleanCurrent(String j){
		// Starts as true, so a record without updateDate or forwardingTime is cleaned. For
		// example, a lock-only {isLocked:true} makes getString throw, and the record is removed.
		boolean shouldClean=true;
		JSONObject beaconInfo;
		try {
			beaconInfo = new JSONObject(j);
			long now = System.currentTimeMillis();
			long viejo = Long.parseLong(beaconInfo.getString(UPDATE_DATE));
			long intervalo=now - viejo;
			if(beaconInfo.getInt(T_BTW_PETITIONS)!=-1){
				// Whole seconds are compared strictly. With forwardingTime 600, an age of 600999
				// ms gives 600, which is not > 600, so the record is kept until 601 s.
				shouldClean=(intervalo/1000)>beaconInfo.getInt(T_BTW_PETITIONS);
			}
			else{
				// Sin intervalo propio se usan 1800 segundos
				shouldClean=(intervalo/1000)>1800;

			}
		} catch (JSONException e) {
			Log.e(LOG_TAG,"Checking obsolete records error: " + e.toString());
		}
		return shouldClean;
		
	}
	
	
	/**
	 * Funcion para actualizar los datos de un beacon. Se encarga de añadir el beacon a la BBDD en caso de que no exista.
	 */
	public synchronized void updateBeacon(String beaconMac,JSONObject beaconData, String promotionStatus,Context context){
		try{
			JSONObject smallBeacon=new JSONObject();
			smallBeacon.put(UPDATE_DATE,System.currentTimeMillis());
			if(beaconData.has(T_BTW_PETITIONS)){
				smallBeacon.put(T_BTW_PETITIONS,beaconData.getInt(T_BTW_PETITIONS));
			}
			else{
				smallBeacon.put(T_BTW_PETITIONS,-1);

			}
			Log.d(LOG_TAG,beaconMac + ": interval between beacons: " + smallBeacon.getInt(T_BTW_PETITIONS));
			// In mode 1, outside the exit case, the same record is stored under the far, near and
			// immediate keys, so one request throttles all three proximities.
			if (beaconData.optInt("mode", -1)==1 && !"exit".equals(promotionStatus)){
				updateBeaconInDatabase((beaconMac+"far").hashCode(), smallBeacon);
				updateBeaconInDatabase((beaconMac+"near").hashCode(), smallBeacon);
				updateBeaconInDatabase((beaconMac+"immediate").hashCode(), smallBeacon);
			}else {
				updateBeaconInDatabase((beaconMac + promotionStatus).hashCode(), smallBeacon);
			}
		}
		catch(JSONException e){
			Log.e(LOG_TAG,e.toString());

		}
	}

	/**
	 * Comprueba si debe realizarse una nueva peticion al servidor en base a la informacion obtenida en peticiones previas.
	 * En caso de encontrarse bloqueado devuelve false.
	 * Si es la primera petición que recibe o se ha superado el tiempo de espera de la anterior, return true.
	 */
	public boolean shouldUpdateBeacon(String beaconMac,int intervalDefault,String status){
		JSONObject beaconInfo;
		boolean shouldUpdate=true;
		try {
			beaconInfo = getBeaconFromDatabase((beaconMac+status).hashCode());
			if (beaconInfo!=null && beaconInfo.optBoolean("isLocked",false)){
				shouldUpdate=false;
				Log.i(LOG_TAG,"BLOQUEADO: TRUE");
			}else{
				Log.i(LOG_TAG,"BLOQUEADO: FALSE");
				if(beaconInfo !=null){
					long viejo= Long.parseLong(beaconInfo.getString(UPDATE_DATE));
					long intervalo=System.currentTimeMillis()-viejo;
					int timeBetweenPetitions=beaconInfo.getInt(T_BTW_PETITIONS);
					if(timeBetweenPetitions!=-1){
						Log.i(LOG_TAG,"Comparacion especifica: " + beaconMac + ", " + beaconInfo.getInt(T_BTW_PETITIONS)+ ", " + intervalo+ ", "+timeBetweenPetitions);
						shouldUpdate=beaconInfo.getInt(T_BTW_PETITIONS) < intervalo/1000;
					}
					else{
						Log.i(LOG_TAG,"Comparacion generica: " + intervalDefault + ", " + (intervalo/1000)+ ", "+intervalDefault);
						shouldUpdate=intervalDefault< intervalo/1000;
					}
					
				
				}else{
					Log.w(LOG_TAG,"Ninguna petición previa a " + beaconMac + ": " + status);
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG,e.toString());
		}
		return shouldUpdate;
	}

	/**
	 * Establece el estado de bloqueo de un beacon a true.
	 */
	public synchronized void lockBeacon(String beaconMac, String status){
		JSONObject beaconInfo;
		try {
			beaconInfo=getBeaconFromDatabase((beaconMac+status).hashCode());
			if(beaconInfo!=null){
				beaconInfo.put("isLocked",true);
			}else{
				beaconInfo=new JSONObject("{isLocked: true}");
			}
			updateBeaconInDatabase((beaconMac + status).hashCode(), beaconInfo);

		} catch (JSONException e) {
			Log.e(LOG_TAG,"ERROR LOCKING BEACON");
		}


	}





}
