/*
 * Cordova plugin that forwards JavaScript calls to NeoBeaconManager. execute dispatches on the
 * action name on Cordova's thread pool, and each handled action answers its CallbackContext with
 * one PluginResult. The initialized flag is set by init and checked by start and stop.
 * permissionCb carries a pending callback from requestLocationPermission to
 * onRequestPermissionResult. launchData is captured in pluginInitialize from the activity's "data"
 * extra, the beacon JSON that Notifier.launchInAppNotification attaches, and is returned by
 * getLaunchData.
 */
package com.lanrelor.neobeacons;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.lanrelor.beaconmanager.NeoBeaconManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class neobeacons extends CordovaPlugin {

	private static final String TAG = "NEOBEACON_PLUGIN";
	/**
	 * Server used when the NeoBeaconsServerUrl preference is not set.
	 */
	private static final String API_URL = "https://api.beacons.example";
	
	private static final String COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Request code passed to requestPermission and matched in onRequestPermissionResult.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 43051573;
    
	/**
	 * Set only while a permission dialog is pending, and cleared once answered.
	 */
	private CallbackContext permissionCb;
	/**
	 * Not persisted, so each plugin instance starts uninitialized until init runs.
	 */
	private boolean initialized;
	private JSONObject launchData;
	
	@Override
	protected void pluginInitialize() {
		initialized = false;
	    permissionCb = null;
		launchData = null;
		// Me fijo si vengo de una notificación
		String data = cordova.getActivity().getIntent().getStringExtra("data");
		if (data != null) {
			Log.d(TAG, "VENGO DE NOTIFICACIÓN: " + data);
			try {
				launchData = new JSONObject(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "SIN NOTIFICACIÓN");
		}
	}
	
	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Running on the thread pool lets execute return at once; each result reaches JavaScript
		// later through its callback.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				if (action.equals("start")) {
					start(callbackContext);
				} else if (action.equals("stop")) {
					stop(callbackContext);
				} else if (action.equals("init")) {
					try {
						// args[0] is the API key; if it is missing, the catch below answers with
						// an error.
						init(args.getString(0), callbackContext);
					} catch (JSONException e) {
						e.printStackTrace();
						PluginResult result = new PluginResult (PluginResult.Status.ERROR, "Error getting token");
						callbackContext.sendPluginResult(result);
					}
				} else if (action.equals("requestLocationPermission")) {
					requestLocationPermission(callbackContext);
				} else if (action.equals("setSmallIcon")) {
					try {
						setSmallIcon(args.getString(0), callbackContext);
					} catch (JSONException e) {
						e.printStackTrace();
						PluginResult result = new PluginResult (PluginResult.Status.ERROR, "Error getting resource");
						callbackContext.sendPluginResult(result);
					}
				} else if (action.equals("setBigIcon")) {
					try {
						setBigIcon(args.getString(0), callbackContext);
					} catch (JSONException e) {
						e.printStackTrace();
						PluginResult result = new PluginResult (PluginResult.Status.ERROR, "Error getting resource");
						callbackContext.sendPluginResult(result);
					}
				} else if (action.equals("getLaunchData")) {
					getLaunchData(callbackContext);
				} else {
					// An unknown action is only logged and gets no plugin result.
					Log.w(TAG, "Invalid action: " + action);
				}
			}
		});
		
		// true is returned for every action, unknown ones included, so Cordova never flags an
		// action as invalid itself.
		return true;		
	}
	
	private void init (String apiKey, CallbackContext callbackContext) {
		NeoBeaconManager.init(cordova.getActivity().getApplicationContext(), preferences.getString("NeoBeaconsServerUrl", API_URL), apiKey);
		initialized = true;
		// Every init resets the small icon to the drawable named "icon", so setSmallIcon must be
		// called after init to change it.
		NeoBeaconManager.setNotificationSmallIcon(cordova.getActivity().getApplicationContext(), "icon");
		callbackContext.sendPluginResult(new PluginResult (PluginResult.Status.OK));
	}
	
	private void start (CallbackContext callbackContext) {
		PluginResult result;
		if (!initialized) {
			result = new PluginResult (PluginResult.Status.ERROR, "Library not initialized");
		} else if (!hasLocationPermission()) {
			result = new PluginResult (PluginResult.Status.ERROR, "Permission not granted");
		} else {
			NeoBeaconManager.start(cordova.getActivity().getApplicationContext());
			result = new PluginResult (PluginResult.Status.OK);
		}
		callbackContext.sendPluginResult(result);
	}
	
	private void stop (CallbackContext callbackContext) {
		PluginResult result;
		if (!initialized) {
			result = new PluginResult (PluginResult.Status.ERROR, "Library not initialized");	
		} else {
			NeoBeaconManager.stop(cordova.getActivity().getApplicationContext());
			result = new PluginResult (PluginResult.Status.OK);
		}
		callbackContext.sendPluginResult(result);
	}
	
	private void requestLocationPermission(CallbackContext callbackContext) {
	    if (hasLocationPermission()) {
            callbackContext.sendPluginResult(new PluginResult (PluginResult.Status.OK));
	    } else {
            // A second request made before the first is answered overwrites this, and the earlier
            // callback gets no result.
            permissionCb = callbackContext;
            cordova.requestPermission(this, PERMISSION_REQUEST_COARSE_LOCATION, COARSE_LOCATION);
	    }
	}
	
	private boolean hasLocationPermission() {
        // Before Android M there are no runtime permissions, so the install-time grant counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return cordova.hasPermission(COARSE_LOCATION);
        } else {
            return true;
        }
	}
	
	private void getLaunchData (CallbackContext callbackContext) {
		if (launchData != null) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, launchData));
		} else {
			// The error carries no message when the app was not opened from a notification.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
		}
	}
	
	private void setSmallIcon(String res, CallbackContext callbackContext) {
		NeoBeaconManager.setNotificationSmallIcon(cordova.getActivity().getApplicationContext(), res);
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}
	
	private void setBigIcon(String res, CallbackContext callbackContext) {
		NeoBeaconManager.setNotificationLargeIcon(cordova.getActivity().getApplicationContext(), res);
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}
	
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // A single denied permission rejects the pending callback, as does a dismissed dialog, which
        // grants none. Otherwise all are granted when the code reaches the switch.
        for (int i : grantResults) {
        	if (i == PackageManager.PERMISSION_DENIED) {
        		if (permissionCb != null) {
        		    permissionCb.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Permission rejected"));
        		    permissionCb = null;
        		}
        		return;
        	}
        }
        switch(requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
        		// An empty grantResults array counts as rejected; OK is sent only when at least
        		// one permission was granted.
        		permissionCb.sendPluginResult(grantResults.length > 0 ? new PluginResult (PluginResult.Status.OK) : new PluginResult(PluginResult.Status.ERROR, "Permission rejected"));
        		permissionCb = null;
        		break;
            }
        }
	}
}
