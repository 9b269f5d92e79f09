/*
 * Reports one beacon sighting to a server and, when the reply describes an ad, opens
 * BeaconActivity to show it. Each intent runs on the IntentService worker thread. onHandleIntent
 * copies the extras into fields, then executePetition posts the beacon id, app id, status, device
 * id and the beacon's uuid, major and minor as JSON to the given api. A 200 reply whose body
 * parses records the visit, passes the reply to updateBeacon and, if the reply has both type and
 * url, calls launchAd. Any other reply, or a body that will not parse, still reaches updateBeacon,
 * with an empty JSON object. RangeService calls lockBeacon before starting this service, so on
 * every path handled here that lock is followed by an updateBeacon call.
 */
package com.lanrelor.beaconmanager.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanrelor.beaconmanager.activity.BeaconActivity;
import com.lanrelor.beaconmanager.utils.BeaconAdUtils;
import com.lanrelor.beaconmanager.utils.BeaconInfo;
import com.lanrelor.beaconmanager.utils.BeaconUtils;
import com.lanrelor.beaconmanager.utils.BeaconVisited;
import com.lanrelor.beaconmanager.utils.Device;
import com.lanrelor.beaconmanager.utils.Network;
import com.lanrelor.beaconmanager.utils.NetworkResponse;

import java.net.HttpURLConnection;
import java.util.WeakHashMap;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconNotifierIntentService extends IntentService {
    private final static String TAG = "BeaconNotifierIS";

    private String beaconId;
    private int timeOut;
    private String api;
    private String appId;

    private String status;

    private BeaconAdUtils beaconUtils;
    private BeaconVisited beaconVisited;

    public BeaconNotifierIntentService() {
        super(BeaconNotifierIntentService.class.getName());
    }
    public BeaconNotifierIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A null intent is skipped, so no request is sent and updateBeacon is not called.
        if (intent != null) {
            beaconId = intent.getStringExtra("beaconId");
            timeOut = intent.getIntExtra("timeout", timeOut);
            api = intent.getStringExtra("api");
            appId = intent.getStringExtra("appId");
            status = intent.getStringExtra("status");

            Log.d(TAG, "onHandleIntent with values");
            // The helpers are created after all fields are set, because executePetition and
            // launchAd read both the fields and the helpers.
            beaconUtils = new BeaconAdUtils(this);
            beaconVisited = new BeaconVisited(this);
            executePetition();
        }
    }

    private void executePetition() {
        WeakHashMap<String, String> parameters = new WeakHashMap<>();

        // BeaconUtils derives uuid, major and minor from the beacon id, and the same values go
        // into both the request body and the visit record.
        BeaconInfo info = BeaconUtils.getBeaconInfo(beaconId);
        Log.d(TAG, info.toString());

        parameters.put("mac", beaconId);
        parameters.put("applicationId", appId);
        parameters.put("status", status);
        parameters.put("imei", Device.getDeviceId(this));
        parameters.put("uuid", info.getUuid());
        parameters.put("major", info.getMajor());
        parameters.put("minor", info.getMinor());

        JSONObject petitionData = new JSONObject(parameters);
        NetworkResponse beaconResponseInfo = Network.postFromEndPoint(api, petitionData);
        // Only HTTP 200 counts as success; every other code takes the else branch, which sends an
        // empty JSON update.
        if (beaconResponseInfo.getCode() == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject data = new JSONObject(beaconResponseInfo.getText());
                beaconVisited.addBeacon(beaconId,info.getUuid(),info.getMajor(),info.getMinor());
                unlockBeacon(data);
                // The ad needs both keys to launch. launchAd also reads type, adTime, title and id
                // with getInt or getString, so a reply missing any of them throws inside launchAd
                // and shows no ad.
                if (data.has("type") && data.has("url")) {
                    launchAd(data);
                }
            }catch(JSONException e){
                // A body that is not a JSON object lands here, and updateBeacon still runs, with
                // an empty object.
                e.printStackTrace();
                unlockBeacon();
            }
        } else {
            unlockBeacon();
        }
    }

    private void unlockBeacon(JSONObject data) {
        beaconUtils.updateBeacon(beaconId, data, status, this);
    }

    /**
     * This overload serves the failure paths and sends an empty JSON object in place of the server
     * reply.
     */
    private void unlockBeacon(){
        unlockBeacon(new JSONObject());
    }

    private void launchAd (JSONObject data) {
        try {
            final Intent beaconIntent = new Intent(BeaconNotifierIntentService.this, BeaconActivity.class);
            // NEW_TASK is needed to start an activity from a service context, and MULTIPLE_TASK
            // lets a second ad open in its own task.
            beaconIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            beaconIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            beaconIntent.putExtra("type", data.getInt("type"));
            // url is read with optString, so unlike the other required keys it cannot throw here.
            beaconIntent.putExtra("url", data.optString("url"));
            beaconIntent.putExtra("adTime", data.getInt("adTime"));
            beaconIntent.putExtra("title", data.getString("title"));
            beaconIntent.putExtra("status", status);
            beaconIntent.putExtra("id", data.getString("id"));
            beaconIntent.putExtra("mac", beaconId);

            if(data.has("image")){
                beaconIntent.putExtra("notification_image", data.getString("image"));
            }

            // -23 stays as the marker when type is neither 1 nor 2. For types 1 and 2 the ids are
            // looked up by resource name in the host app's package at runtime, and getIdentifier
            // returns 0 when a name is missing.
            int layoutID = -23, resourceID=-23;
            if(data.getInt("type") == 1){
                layoutID = getResources().getIdentifier("beacon_webview", "layout", getPackageName());
                resourceID = getResources().getIdentifier("webView","id",getPackageName());
            } else if(data.getInt("type") == 2){
                layoutID = getResources().getIdentifier("beacon_video","layout",getPackageName());
                resourceID = getResources().getIdentifier("videoView","id",getPackageName());
            }

            beaconIntent.putExtra("layout_id",layoutID);
            beaconIntent.putExtra("resource_id", resourceID);

            // delay is in seconds. A missing key gives -1, which launches at once just as 0 does;
            // a delay of 5 posts the launch 5000 ms later.
            int delay = data.optInt("delay", -1);
            if(delay > 0) {
                Log.i(TAG, "Execute beacon with delay: "+delay);
                // The main looper outlives this service's own, which quits once the intent is handled.
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable delayedLaunch = new Runnable() {
                    @Override
                    public void run() {
                        // The range check runs again when the delay ends, so a beacon left behind
                        // during the wait shows no ad.
                        if(BeaconUtils.isBeaconInRange(beaconId)) {
                            Log.i(TAG, "Beacon "+beaconId+" continua al alcance.");
                            startActivity(beaconIntent);
                        }
                    }
                };
                handler.postDelayed(delayedLaunch, delay*1000);
            } else {
                startActivity(beaconIntent);
            }

        }catch(JSONException e){
            e.printStackTrace();
        }
    }
}
