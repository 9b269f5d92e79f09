/*
 * Checks NeoBeaconManager's static entry points through two observable effects: what they write to
 * the "neoBeaconPreferences" file and which services the shadow application records as started or
 * stopped. The tests cover the init sequence and the permanent stop flag, the notification
 * settings, the visited-beacon list kept by BeaconVisited, and the inflation of a promotion layout
 * by resource name. Each test reads preferences fresh through prefs(), so values written by the
 * code under test are seen straight away.
 */
package com.lanrelor.beaconmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;

import com.lanrelor.beaconmanager.service.LaunchScanIntentService;
import com.lanrelor.beaconmanager.service.RangeService;
import com.lanrelor.beaconmanager.utils.BeaconVisited;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class NeoBeaconManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is the file the tests expect NeoBeaconManager to write.
        return app.getSharedPreferences("neoBeaconPreferences", 0);
    }

    @Test
    public void initStoresTheServerAndInitLaunchesTheScan() {
        // Before any configuration is stored, init(context) is expected to start no service.
        NeoBeaconManager.init(app);
        assertNull("never configured: nothing starts", shadowApp.getNextStartedService());

        // The four-argument form only stores settings: the host gets ":3000/api/" appended, and
        // ONLY_IF_PROMOTION is stored as 1.
        NeoBeaconManager.init(app, "http://127.0.0.1", "tok", NeoBeaconManager.ONLY_IF_PROMOTION);
        assertEquals("http://127.0.0.1:3000/api/", prefs().getString("mainApiURL", null));
        assertEquals(1, prefs().getInt("workingMode", -1));

        // The one-argument form reads the stored settings and launches LaunchScanIntentService
        // with a configUrl made of the API URL, "appconfig/" and the token.
        NeoBeaconManager.init(app);
        Intent launch = shadowApp.getNextStartedService();
        assertEquals(LaunchScanIntentService.class.getName(), launch.getComponent().getClassName());
        assertEquals("http://127.0.0.1:3000/api/appconfig/tok", launch.getStringExtra("configUrl"));

        // commit writes the flag synchronously, before init reads it back.
        prefs().edit().putBoolean("permanentStopped", true).commit();
        NeoBeaconManager.init(app);
        assertNull("permanently stopped: init(context) starts nothing", shadowApp.getNextStartedService());
        // start is expected to clear the permanent stop and launch the scan even when the flag is
        // set.
        NeoBeaconManager.start(app);
        assertEquals(LaunchScanIntentService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean("permanentStopped", true));

        NeoBeaconManager.stop(app);
        // stop is expected to stop RangeService itself; the shadow queues stopped services
        // separately from started ones.
        assertEquals(RangeService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void notificationLooksAreStoredAndEmptyNamesIgnored() {
        NeoBeaconManager.setNotificationSmallIcon(app, "icon");
        // Empty and null names must not overwrite a stored name, so "icon" survives the empty call
        // and largeIcon stays unset.
        NeoBeaconManager.setNotificationSmallIcon(app, "");
        NeoBeaconManager.setNotificationLargeIcon(app, null);
        NeoBeaconManager.setNotificationBgColor(app, 0xFF00AA00);
        assertEquals("icon", prefs().getString("smallIcon", null));
        assertNull(prefs().getString("largeIcon", null));
        assertEquals(0xFF00AA00, prefs().getInt("bgColor", -1));
    }

    @Test
    public void visitedBeaconsKeepTheirFirstVisit() throws Exception {
        BeaconVisited visited = new BeaconVisited(app);
        // BeaconVisited writes the list that getBeaconsVisited returns as JSON objects with string
        // fields.
        visited.addBeacon("mac1", "u", "1", "2");
        String first = NeoBeaconManager.getBeaconsVisited(app).getJSONObject(0).getString("date");
        // Waits 5 ms so that the second visit's millisecond timestamp is strictly later than the
        // first.
        Thread.sleep(5);
        visited.addBeacon("mac1", "u", "1", "2");
        JSONArray list = NeoBeaconManager.getBeaconsVisited(app);
        // The same mac added twice stays one entry; date keeps the first visit, while last_viewed
        // moves to the later one.
        assertEquals(1, list.length());
        assertEquals(first, list.getJSONObject(0).getString("date"));
        assertTrue(Long.parseLong(list.getJSONObject(0).getString("last_viewed")) > Long.parseLong(first));
    }

    @Test
    public void promotionLayoutsInflateByName() {
        // getIdentifier looks resources up by name and returns 0 when none matches; the root is
        // null, so the layout is inflated unattached.
        int layout = app.getResources().getIdentifier("beacon_video", "layout", app.getPackageName());
        int video = app.getResources().getIdentifier("videoView", "id", app.getPackageName());
        View root = LayoutInflater.from(app).inflate(layout, null);
        assertEquals(android.widget.VideoView.class, root.findViewById(video).getClass());
        // The close button is found by its tag and not by an id.
        assertEquals(android.widget.ImageButton.class, root.findViewWithTag("videoImage").getClass());
    }
}
