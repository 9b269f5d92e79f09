/*
 * Reports that a promotion was viewed by posting a JSON event to the server on a background
 * AsyncTask. trackPromotionViewed collects the promotion id, its status and the current epoch time
 * in milliseconds, plus the beacon's uuid, major and minor when a beacon is given. It sends them
 * to the api base followed by "open_promotion" and ignores the reply.
 */
package com.lanrelor.beaconmanager.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.util.WeakHashMap;

import org.json.JSONObject;


public class Analytics {

	private static final String LOG_TAG = "pBeaconsAnalytics";
	public static void trackPromotionViewed (String api, String promotionID, String status, BeaconInfo bInfo){

		Log.d(LOG_TAG, api + " | " + promotionID + " | " + status);

		// api is joined directly to "open_promotion", so it must already end with a path
		// separator.
		final String url = api + "open_promotion";
		final WeakHashMap<String,String> parameters = new WeakHashMap<String,String>();
		long date = System.currentTimeMillis();
		parameters.put("id", promotionID);
		parameters.put("status", status);
		parameters.put("date", Long.toString(date));
		if (bInfo != null){
			parameters.put("uuid", bInfo.getUuid());
			parameters.put("major", bInfo.getMajor());
			parameters.put("minor", bInfo.getMinor());
		}else{Log.d(LOG_TAG, "Beacon es null");}
		
		
		new AsyncTask<Object, Integer, Object>()
		{

		    @Override
		    protected Void doInBackground(Object... obj) {
				// The request runs in doInBackground because Android forbids network calls on the
				// main thread.
				Network.postFromEndPoint(url, new JSONObject(parameters));
		        return null;
		    }

		    @Override
		    protected void onPostExecute(Object nada) {
                Log.v(LOG_TAG, "Post execute");
		    }

		}.execute();
	}
}
