package com.lanrelor.beaconmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.lanrelor.beaconmanager.service.LaunchScanIntentService;
import com.lanrelor.beaconmanager.service.RangeService;
import com.lanrelor.beaconmanager.utils.BeaconVisited;

import org.json.JSONArray;

/**
 * Manager Class for ng iBeacon
 */
public final class NeoBeaconManager 
{
	private static final String LOG_TAG = "pBeaconNeoBeaconManager";
	public  static final int ONLY_IF_PROMOTION = 1;
	
	/**
	 * Deny instantiate
	 */
	private NeoBeaconManager ()
	{	
	}

	/**
	 * Store the scan service configuration for the server and app selected
	 * 
	 * @param context Application context to store the preferences
	 */
	public static final void init (Context context, String serverURL, String appToken)
	{
		// Check Minimum API level (18 Android 4.3)
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Log.w(LOG_TAG, "Invalid API Level, minimal verson: Android 4.3");
			return;
		}
		
        Log.d(LOG_TAG, "init");
        SharedPreferences prefs = context.getSharedPreferences("neoBeaconPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        String configUrl = serverURL + ":3000/api/appconfig/" + appToken;
        ed.putString("configUrl", configUrl);
		ed.putString("mainAppToken", appToken);
		ed.putString("mainApiURL", serverURL+":3000/api/");
		// Clearing the flag here lets a later init(Context) launch the service again.
		ed.putBoolean("permanentStopped", false);
		
		// commit() writes synchronously, so the values can be read as soon as this returns.
		ed.commit();
	}
	
    /**
     * Store the scan service configuration with the server, app and working mode
     * selected.
     * 
     * @param context Application context to store the preferences
     * @param workingMode Integer value to set working mode
     */
    public static final void init (Context context, String serverURL, String appToken, int workingMode)
    {
			// Check Minimum API level (18 Android 4.3)
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				Log.w(LOG_TAG, "Invalid API Level, minimal verson: Android 4.3");
				return;
			}
			
			SharedPreferences prefs = context.getSharedPreferences ("neoBeaconPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			// The working mode is written before delegating, but nothing is stored on API levels
			// below 18 because of the check above.
			ed.putInt("workingMode", workingMode);
			ed.commit();
			init(context, serverURL, appToken);
    }

    /**
     * Initialize service
     */
    public static final void init(Context context)
    {
		// Check Minimum API level (18 Android 4.3)
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Log.w(LOG_TAG, "Invalid API Level, minimal verson: Android 4.3");
			return;
		}

        SharedPreferences prefs = context.getSharedPreferences("neoBeaconPreferences", Context.MODE_PRIVATE);
        Boolean permanentStopped = prefs.getBoolean("permanentStopped", false);
        
        // init(Context, String, String) and start(Context) clear this flag. While it is set, this
        // method does nothing but log.
        if (permanentStopped) {
        	Log.w(LOG_TAG, "Permanent Stop status. Unlock with NeoBeaconManager.init(Context, String)");
        }
        else {
	        // "noConfig" is the default when no server was ever stored; launchService logs an
	        // error for it and starts nothing.
	        String configUrl = prefs.getString("configUrl", "noConfig");
	        launchService(context, configUrl);
        }
    }

    /**
     * Start scan service
     * Unlock service if it's in permanentStopped status
     */
    public static final void start(Context context)
    {
		// Check Minimum API level (18 Android 4.3)
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Log.w(LOG_TAG, "Invalid API Level, minimal verson: Android 4.3");
			return;
		}

        SharedPreferences prefs = context.getSharedPreferences("neoBeaconPreferences", Context.MODE_PRIVATE);
        String configUrl = prefs.getString("configUrl", "noConfig");
        // Unlike init(Context), start clears permanentStopped first, so it launches even after a
        // permanent stop.
        SharedPreferences.Editor ed = context.getSharedPreferences ("neoBeaconPreferences", Context.MODE_PRIVATE).edit();
        ed.putBoolean("permanentStopped", false);
		ed.commit();
        launchService(context, configUrl);
    }

    /**
     * Stop scan service
     */
    public static final void stop(Context context)
    {
        // This does not set permanentStopped, so a later init(Context) starts scanning again. It
        // also has no API level check.
        Intent rangeIntent = new Intent(context, RangeService.class);
        context.stopService(rangeIntent);
    }

	/**
	 * 
	 * @param context Application context to set small icon
	 * @param drawable_icon imageName OR appName:imageName OR appName:subFolder/imageName
	 */
	public static final void setNotificationSmallIcon (Context context, String drawable_icon)
	{
		// Null or empty names are ignored, and any previously stored icon stays in place.
		if (drawable_icon != null && !drawable_icon.equals("")) {
			SharedPreferences.Editor ed = context.getSharedPreferences ("neoBeaconPreferences", Context.MODE_PRIVATE).edit();
			ed.putString("smallIcon", drawable_icon);
			ed.commit();
		}
	}

	/**
	 * 
	 * @param context Application context to set large icon
	 * @param drawable_icon imageName OR appName:imageName OR appName:subFolder/imageName
	 */
    public static final void setNotificationLargeIcon (Context context, String drawable_icon)
    {
    	if (drawable_icon != null && !drawable_icon.equals("")) {
			SharedPreferences.Editor ed = context.getSharedPreferences ("neoBeaconPreferences", Context.MODE_PRIVATE).edit();
			ed.putString("largeIcon", drawable_icon);
			ed.commit();
		}
	}
	
	public static final void setNotificationBgColor (Context context, int color)
	{
		SharedPreferences.Editor ed = context.getSharedPreferences ("neoBeaconPreferences", Context.MODE_PRIVATE).edit();
		ed.putInt("bgColor", color);
		ed.commit();
	}
	
	/**
	 * Launch application startup service
	 * 
	 * @param context Application context
	 * @param url Configuration URL
	 */
    private final static void launchService(Context context, String url)
    {
        // This must match the default used by init(Context) and start(Context).
        if (url.equals("noConfig")) {
            Log.e(LOG_TAG, "No se ha podido acceder a la URL de configuracion");
        }
        else {
            Log.d(LOG_TAG, "launchService");
            Intent launchScanIntent = new Intent (context.getApplicationContext(), LaunchScanIntentService.class);
            launchScanIntent.putExtra("configUrl", url);
            context.startService(launchScanIntent);
        }
    }
    
    public static JSONArray getBeaconsVisited (Context context) {
    	
    	BeaconVisited bv = new BeaconVisited(context);
    	return bv.getBeaconList();
    }
}
