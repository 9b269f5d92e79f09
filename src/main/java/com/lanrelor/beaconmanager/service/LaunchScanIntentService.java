/*
 * Decides whether beacon scanning should run and, if so, fetches the scan configuration and starts
 * RangeService with it. onHandleIntent reads the working mode, token and api base from
 * neoBeaconPreferences and configUrl from the intent, then checkServiceStart decides whether
 * configStep runs. In mode 1, scanning goes ahead only when the active_promotions endpoint answers
 * 200 with a JSON body whose active flag is true; any other mode goes straight to configStep.
 * configStep turns the config JSON into RangeService extras and sets the shared petition timeout
 * before starting the service.
 */
package com.lanrelor.beaconmanager.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanrelor.beaconmanager.utils.Constants;
import com.lanrelor.beaconmanager.utils.Network;
import com.lanrelor.beaconmanager.utils.NetworkResponse;

import java.net.HttpURLConnection;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class LaunchScanIntentService extends IntentService {
    private static String TAG = "LaunchScanIntentService";

    private String configUrl;
    private String token;
    private String api;
    private int mode;

    public LaunchScanIntentService() {
        super(LaunchScanIntentService.class.getName());
    }
    public LaunchScanIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        SharedPreferences sp = getSharedPreferences("neoBeaconPreferences", MODE_PRIVATE);
        // -1 is returned when the preference was never written, and it skips the promotions check
        // like any mode other than 1.
        mode = sp.getInt("workingMode", -1);
        token = sp.getString("mainAppToken", "");
        api = sp.getString("mainApiURL","");

        configUrl = intent.getStringExtra("configUrl");
        checkServiceStart();
    }

    private void checkServiceStart() {
        if(mode == 1) {
            // The URL is built by plain concatenation: api "base/" and token "t1" give
            // "base/active_promotions/t1", so api has to end with a separator.
            String urlPromotions = api + "active_promotions/" + token;
            NetworkResponse response = Network.getFromEndPoint(urlPromotions);
            if (response.getCode() == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject responseData = new JSONObject(response.getText());
                    // A missing or false active flag ends handling without scanning, as do a
                    // non-200 code and an unparsable body below.
                    if (responseData == null || !responseData.optBoolean("active", false)) {
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                return;
            }
        }
        Log.d(TAG, "Should scan. Get config");
        configStep();

    }

    private void configStep() {
        // A non-200 response, or a config missing a key or holding a mistyped one, ends here and
        // starts nothing.
        NetworkResponse response = Network.getFromEndPoint(configUrl);
        if(response.getCode() == HttpURLConnection.HTTP_OK){
            try{
                JSONObject configData = new JSONObject(response.getText());
                Intent scanIntent = new Intent(this, RangeService.class);
                scanIntent.putExtra("appID",        configData.getString("appID"));
                scanIntent.putExtra("api",          configData.getString("api"));
                scanIntent.putExtra("freqEscaneo",  configData.getInt("freqEscaneo"));
                scanIntent.putExtra("distNear",     configData.getInt("distNear"));
                scanIntent.putExtra("distImmediate",configData.getInt("distImmediate"));
                scanIntent.putExtra("timeLeaveBeacon", configData.getInt("timeLeaveBeacon"));
                scanIntent.putExtra("defaultForwardingTime", configData.getInt("defaultForwardingTime"));
                // The config gives timeOut in seconds and RangeService takes milliseconds, so a
                // value of 5 becomes 5000.
                scanIntent.putExtra("timeOut",      configData.getInt("timeOut")*1000);
                // The quiet window is passed only when both bounds exist; otherwise RangeService
                // reads -1 and never applies it.
                if(configData.has("from") && configData.has("until")){
                    scanIntent.putExtra("from",          configData.getInt("from"));
                    scanIntent.putExtra("until",          configData.getInt("until"));
                }
                // RangeService.onStartCommand later replaces this static timeout, setting it to
                // defaultForwardingTime.
                Constants.setPetitionTimeout(configData.getInt("timeOut")*1000);
                this.startService(scanIntent);
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
    }
}
