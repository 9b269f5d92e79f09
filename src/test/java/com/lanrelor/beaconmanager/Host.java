package com.lanrelor.beaconmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Parcel;

import com.lanrelor.beaconmanager.utils.Network;

import java.io.File;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part for the tests and the example: starts the promotions stub, hands the
 * Intents that the code starts to their components as Android does, and delivers the sightings
 * that the Bluetooth radio would.
 */
public final class Host {

    public static final String STUB = "http://127.0.0.1:3000/api/";

    public static void startStub() throws Exception {
        if (Network.getFromEndPoint(STUB + "records").getCode() != 200) {
            Process stub = new ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true)
                    .redirectOutput(new File("target/stub.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            for (int i = 0; i < 100 && Network.getFromEndPoint(STUB + "records").getCode() != 200; i++) {
                Thread.sleep(100);
            }
        }
    }

    /** What the stub has recorded: {sightings: [...], views: [...]}. */
    public static JSONObject records() throws Exception {
        return new JSONObject(Network.getFromEndPoint(STUB + "records").getText());
    }

    /** Runs an IntentService as Android does: with a parceled copy of the intent, on its own looper, destroyed once it is handled. */
    public static void handle(Intent sent) throws Exception {
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        for (int i = 0; i < 1000 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        service.destroy();
    }

    /** The device's notification sound, which Notifier plays. */
    public static void notificationSound(Context context) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo());
    }

    /** A sighting; with txPower -59, rssi -59 is 0.97 m away, -70 is 1.9 m and -80 is 4 m. */
    public static Beacon beacon(int minor, int rssi) {
        // The distance calculator that AltBeacon's own service sets on a device.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        return new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1")
                .setId3(String.valueOf(minor)).setTxPower(-59).setRssi(rssi).build();
    }
}
