/*
 * Runs continuous beacon ranging and turns each sighting or departure into a status update for the
 * server. onStartCommand loads the scan configuration from its intent extras, falling back to
 * Constants defaults. launchScan then picks a beacon layout, tunes the shared BeaconManager and
 * binds to it, and onBeaconServiceConnect starts ranging a region that matches every beacon. Each
 * ranging cycle calls didRangeBeaconsInRegion, which maps found beacons to immediate, near or far
 * and reports beacons that BeaconUtils returns as gone with the status exit. adUpdateBeacon lets
 * BeaconAdUtils decide whether a beacon and status pair needs sending, then locks the beacon and
 * starts BeaconNotifierIntentService.
 */
package com.lanrelor.beaconmanager.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lanrelor.beaconmanager.utils.BeaconAdUtils;
import com.lanrelor.beaconmanager.utils.BeaconUtils;
import com.lanrelor.beaconmanager.utils.Constants;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.jetbrains.annotations.Nullable;

public class RangeService extends Service implements RangeNotifier, BeaconConsumer {
    private static final String LOG_TAG = "RangeMonitorService";
    private static final String TAG = "RangeService";
    private static final int SCAN_PERIOD = 1100; // 1.1 seconds.
    private static final String REGION_NAME = "NeoBeaconWildcardRegion";

    private BeaconManager beaconManager;
    private BackgroundPowerSaver backgroundPowerSaver;

    private String appId;
    private String api;
    /**
     * This is the pause between scans in seconds, converted to milliseconds in launchScan.
     */
    private int freqEscaneo;
    /**
     * getStatus compares these thresholds with the library's distance estimate, which is in
     * meters.
     */
    private int distImmediate;
    private int distNear;
    private int timeLeaveBeacon;

    /**
     * The quiet window is held as HHMM integers, so 2230 means 22:30, and -1 in either bound
     * disables it.
     */
    private int from;
    private int until;

    private int timeOut;
    private int defaultForwardingTime;

    private BeaconAdUtils adUtils = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_REDELIVER_INTENT normally hands back the last intent on restart, so a null intent
        // leaves no configuration to scan with and the service stops.
        if (intent == null) {
            stopSelf();
        } else {
            appId = intent.getStringExtra("appID");
            api = intent.getStringExtra("api");
            freqEscaneo = intent.getIntExtra("freqEscaneo", Constants.DEF_FREQ_ESCANEO);
            distNear = intent.getIntExtra("distNear", Constants.DEF_DIST_NEAR);
            distImmediate = intent.getIntExtra("distImmediate", Constants.DEF_DIST_IMMEDIATE);
            timeLeaveBeacon = intent.getIntExtra("timeLeaveBeacon", Constants.DEF_TIME_LEAVE_BEACON);
            defaultForwardingTime = intent.getIntExtra("defaultForwardingTime", Constants.DEF_FORWARDING_TIME);

            from = intent.getIntExtra("from", -1);
            until = intent.getIntExtra("until", -1);

            // The shared petition timeout takes defaultForwardingTime here, replacing the value
            // LaunchScanIntentService set; the per-request timeOut comes separately from the
            // extras.
            Constants.setPetitionTimeout(defaultForwardingTime);
            timeOut = intent.getIntExtra("timeOut", Constants.PETITION_TIMEOUT);


            // beaconType must name a String constant field of Constants, because launchScan reads
            // it by reflection; commit saves api synchronously before scanning starts.
            SharedPreferences sp = getSharedPreferences("neoBeaconPreferences", MODE_PRIVATE);
            String beaconType = sp.getString("beaconType", "IBEACON");
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("api", api);
            editor.commit();

            Log.i(LOG_TAG, "onStartCommand without intent. beaconType: "+ beaconType);
            backgroundPowerSaver = new BackgroundPowerSaver(this);
            launchScan(beaconType);

        }

        // Redelivery means a restarted service receives the same configuration extras again.
        return START_REDELIVER_INTENT;
    }

    private void launchScan(String beaconType) {
        String beaconLayout;
        try {
            // Reflection on the field name. An unknown name or an inaccessible field falls back to
            // the iBeacon layout.
            beaconLayout = (String) Constants.class.getDeclaredField(beaconType).get(null);
        } catch (IllegalAccessException e) {
            Log.w(LOG_TAG, "IllegalAccessException: "+beaconType);
            beaconLayout = Constants.IBEACON;
        } catch (NoSuchFieldException e) {
            Log.w(LOG_TAG, "NoSuchFieldException: "+beaconType);
            beaconLayout = Constants.IBEACON;
        }

        beaconManager = BeaconManager.getInstanceForApplication(this);

        // Each scan lasts 1.1 s in both foreground and background; with freqEscaneo at 10, the
        // pause between scans is 10000 ms.
        beaconManager.setBackgroundScanPeriod(SCAN_PERIOD);
        beaconManager.setForegroundScanPeriod(SCAN_PERIOD);

        beaconManager.setBackgroundBetweenScanPeriod(freqEscaneo * 1000);
        beaconManager.setForegroundBetweenScanPeriod(freqEscaneo * 1000);

        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(beaconLayout));
        beaconManager.bind(this);
        // onBeaconServiceConnect clears this registration and adds it again, so once connected
        // this service is registered exactly once.
        beaconManager.addRangeNotifier(this);

        BeaconUtils.startBeaconExitChecker(this);
        // The BeaconAdUtils created here serves every adUpdateBeacon call and is closed in
        // onDestroy.
        adUtils = new BeaconAdUtils(this);
        adUtils.cleanObsoleteRecords();

        Log.d(LOG_TAG, "Start beacon scan");
    }

    @Override
    public void onBeaconServiceConnect() {
        Log.d(TAG, "onBeaconServiceConnect");
        beaconManager.removeAllRangeNotifiers();
        beaconManager.addRangeNotifier(this);

        try{
            // A region with all identifiers null matches every beacon the parsers decode, and the
            // shared name makes the stop apply to the same region the start begins.
            beaconManager.stopRangingBeaconsInRegion(new Region(REGION_NAME, null, null, null));
            beaconManager.startRangingBeaconsInRegion(new Region(REGION_NAME, null, null, null));
        }catch(RemoteException e){
            Log.w(LOG_TAG, "RemoteException");
            Log.w(LOG_TAG, e.toString());
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
        Log.d(TAG, "didRangeBeaconsInRegion: "+collection.size());

        // Sightings are ignored while isSafeHour is true, that is, inside the quiet window. The
        // exit check below still runs every cycle, even when the collection is empty.
        if(collection.size() > 0 && !isSafeHour()) {
            Iterator<Beacon> itr = collection.iterator();
            while (itr.hasNext()) {
                Beacon beacon = itr.next();
                beaconFound(beacon);
            }
        }

        // beaconFound feeds BeaconUtils.updateBeaconTime, and each mac returned here for
        // timeLeaveBeacon is reported with the status exit; null means none.
        Object[] beacons = BeaconUtils.checkBeaconsAvailables(timeLeaveBeacon);
        if(beacons != null){
            for (Object mac : beacons) {
                exitBeacon((String)mac);
            }
        }
    }

    @Override
    public void onDestroy(){
        Log.d(TAG, "onDestroy");
        // beaconManager and adUtils stay null when no intent ever reached launchScan, which is why
        // both are checked.
        if(beaconManager!=null){
            beaconManager.unbind(this);
            beaconManager.removeAllRangeNotifiers();
        }
        if(adUtils!=null){
            adUtils.close();
        }
        super.onDestroy();
    }

    public void beaconFound(Beacon neoBeacon){
        // Only one beaconFound call at a time runs on this instance, so the shouldUpdateBeacon
        // check and lockBeacon call of two sightings do not interleave.
        synchronized(this){
            if(neoBeacon != null){
                Log.i("BEACON FOUND: ", neoBeacon.getId1()+" - "+ neoBeacon.getId2() + " - "+ neoBeacon.getId3());
                BeaconUtils.updateBeaconTime(neoBeacon, this);
                updateBeacon(BeaconUtils.getBeaconId(neoBeacon), getStatus(neoBeacon));
            }
        }
    }

    private String getStatus(Beacon beacon){
        double distance = beacon.getDistance();
        String beaconId = BeaconUtils.getBeaconId(beacon);
        Log.i(LOG_TAG, "getStatus: "+beaconId+", distance: "+distance);
        // With distImmediate 1 and distNear 3, a distance of 0.5 gives immediate, 2.0 gives near
        // and 3.0 gives far, since both comparisons are strict.
        return distance < distImmediate ? "immediate" : (distance < distNear ? "near" : "far");
    }

    private void exitBeacon(String beaconMac){
        Log.i(LOG_TAG, "exitBeacon: "+beaconMac);
        updateBeacon(beaconMac, "exit");
    }

    private void updateBeacon(final String beaconId, final String status) {
        adUpdateBeacon(beaconId, status);
    }

    private void adUpdateBeacon(final String beaconMac, final String status){
        Log.d(TAG, "beaconMac: "+beaconMac+", status: "+status);
        // shouldUpdateBeacon decides from defaultForwardingTime and the status whether this beacon
        // is due. The lock is taken before the notifier starts, and BeaconNotifierIntentService
        // calls updateBeacon once its request finishes.
        if(adUtils.shouldUpdateBeacon(beaconMac, defaultForwardingTime, status)){
            adUtils.lockBeacon(beaconMac, status);
            Log.i(LOG_TAG, "Last sync not valid, update: "+beaconMac+", status: "+status);
            Intent notifierIntent = new Intent(this, BeaconNotifierIntentService.class);
            notifierIntent.putExtra("beaconId", beaconMac);
            notifierIntent.putExtra("timeout", timeOut);
            // The notifier posts to api followed by promotion_beacon, so api needs a trailing
            // separator.
            notifierIntent.putExtra("api", api+"promotion_beacon");
            notifierIntent.putExtra("appId", appId);
            notifierIntent.putExtra("status", status);
            this.startService(notifierIntent);
        } else {
            Log.i(LOG_TAG, "Last sync still valid or beacon locked: "+beaconMac+", status: "+status);
        }
    }

    private boolean isSafeHour(){
        // True when the current time (HHMM) lies inside the configured from/until window
        if(from!=-1 && until!=-1){
            Calendar now = Calendar.getInstance();
            int hora = now.get(Calendar.HOUR_OF_DAY);
            int min = now.get(Calendar.MINUTE);

            // HHMM encoding turns 14:05 into 1405, matching the from/until format.
            int current = hora*100+min;

            // from below until is a same-day window, so 900 to 1800 holds 1200. Otherwise the
            // window wraps midnight: 2200 to 600 holds 2330 and 415 but not 1200, and equal bounds
            // match every minute of the day.
            if(from < until) {
                if(current >= from && current <= until) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if(current <= until || current >= from) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }
}
