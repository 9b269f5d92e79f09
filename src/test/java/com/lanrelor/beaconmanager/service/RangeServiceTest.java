/*
 * Drives RangeService directly with its full configuration and checks which requests each round of
 * sightings starts. start builds the service with Intent extras for the distances, leave time,
 * forwarding time and quiet window, then calls onStartCommand itself; statusesRequested drains the
 * started services and returns their statuses in order. No request service is run, so the tests
 * also call BeaconAdUtils directly to record an answer, lock a beacon or read the throttle. The
 * throttle records persist in BeaconAdUtils' store between calls within a test, which the later
 * sightings depend on.
 */
package com.lanrelor.beaconmanager.service;

import static com.lanrelor.beaconmanager.Host.beacon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lanrelor.beaconmanager.utils.BeaconAdUtils;
import com.lanrelor.beaconmanager.utils.BeaconUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class RangeServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /**
     * from and until are HHMM times; the tests pass -1 to both where no quiet window is wanted.
     */
    private RangeService start(int from, int until, int timeLeaveBeacon) {
        Intent config = new Intent(app, RangeService.class).putExtra("appID", "app1")
                .putExtra("api", "http://127.0.0.1:3000/api/").putExtra("distImmediate", 1).putExtra("distNear", 3)
                .putExtra("timeLeaveBeacon", timeLeaveBeacon).putExtra("defaultForwardingTime", 600)
                .putExtra("from", from).putExtra("until", until);
        // Built with create() only; onStartCommand is then called directly with the same Intent.
        RangeService service = Robolectric.buildService(RangeService.class, config).create().get();
        service.onStartCommand(config, 0, 1);
        return service;
    }

    private List<String> statusesRequested() {
        List<String> statuses = new ArrayList<>();
        // Every started service must be a BeaconNotifierIntentService aimed at the api URL plus
        // "promotion_beacon"; the loop empties the queue, so each call sees only new requests.
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) {
            assertEquals(BeaconNotifierIntentService.class.getName(), i.getComponent().getClassName());
            assertEquals("http://127.0.0.1:3000/api/promotion_beacon", i.getStringExtra("api"));
            statuses.add(i.getStringExtra("status"));
        }
        return statuses;
    }

    @Test
    public void sightingsAreClassedByDistanceAndRequestedOncePerBeaconAndProximity() {
        RangeService service = start(-1, -1, 30);
        // With the 1 m and 3 m limits, 0.97 m is immediate, 1.9 m is near and 4 m is far.
        service.didRangeBeaconsInRegion(Arrays.asList(beacon(1, -59), beacon(2, -70), beacon(3, -80)), null);
        assertEquals(Arrays.asList("immediate", "near", "far"), statusesRequested());

        // Locked while the request is out, then held back until its forwarding time has passed.
        service.didRangeBeaconsInRegion(Arrays.asList(beacon(1, -59)), null);
        // Recording an answer with no forwardingTime replaces the lock, and the default 600 s then
        // holds the beacon back.
        new BeaconAdUtils(app).updateBeacon(BeaconUtils.getBeaconId(beacon(1, -59)), new JSONObject(), "immediate", app);
        service.didRangeBeaconsInRegion(Arrays.asList(beacon(1, -59)), null);
        assertEquals(Collections.emptyList(), statusesRequested());
        // The same beacon at another proximity is a request of its own.
        service.didRangeBeaconsInRegion(Arrays.asList(beacon(1, -70)), null);
        assertEquals(Arrays.asList("near"), statusesRequested());
    }

    @Test
    public void sightingsInsideTheQuietWindowAreIgnored() {
        // The current time as HHMM; 14:05, for example, gives 1405.
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 100 + Calendar.getInstance().get(Calendar.MINUTE);
        // A window from 0 until 2359 covers the current minute, so the sighting is dropped.
        start(0, 2359, 30).didRangeBeaconsInRegion(Arrays.asList(beacon(1, -59)), null);
        assertNull(shadowApp.getNextStartedService());
        // A window that wraps past midnight: from 23:59 until 23:58 the next day.
        start(2359, 2358, 30).didRangeBeaconsInRegion(Arrays.asList(beacon(1, -59)), null);
        assertNull(shadowApp.getNextStartedService());
        // A wrapping window that leaves the current minute out.
        start(now + 2, now - 2, 30).didRangeBeaconsInRegion(Arrays.asList(beacon(1, -59)), null);
        assertEquals(Arrays.asList("immediate"), statusesRequested());
    }

    @Test
    public void aBeaconNotSeenForTimeLeaveBeaconIsReportedAsExit() throws Exception {
        RangeService service = start(-1, -1, 0);
        service.didRangeBeaconsInRegion(Arrays.asList(beacon(1, -80)), null);
        assertEquals(Arrays.asList("far"), statusesRequested());
        service.didRangeBeaconsInRegion(Collections.<Beacon>emptyList(), null);
        // A round soon after the sighting is not yet an exit, even with a leave time of 0.
        assertNull("still in range", shadowApp.getNextStartedService());
        Thread.sleep(1100);
        service.didRangeBeaconsInRegion(Collections.<Beacon>emptyList(), null);
        assertEquals(Arrays.asList("exit"), statusesRequested());
        // After the exit, the beacon is no longer tracked as in range.
        assertFalse(BeaconUtils.isBeaconInRange(BeaconUtils.getBeaconId(beacon(1, -80))));
    }

    @Test
    public void throttleRecordsFollowTheServersForwardingTimeAndMode() throws Exception {
        BeaconAdUtils ad = new BeaconAdUtils(app);
        // A forwarding time of -5 s puts the end of the hold already in the past.
        ad.updateBeacon("b1", new JSONObject("{\"forwardingTime\": -5}"), "near", app);
        assertTrue("past its own forwarding time", ad.shouldUpdateBeacon("b1", 600, "near"));
        ad.updateBeacon("b1", new JSONObject("{\"forwardingTime\": 0}"), "near", app);
        assertFalse("whole seconds compared strictly", ad.shouldUpdateBeacon("b1", 600, "near"));
        ad.updateBeacon("b1", new JSONObject(), "near", app);
        // Without a stored forwarding time, the default argument decides: -1 lets the request
        // through, while 600 holds it.
        assertTrue("no forwarding time: the default one", ad.shouldUpdateBeacon("b1", -1, "near"));
        assertFalse(ad.shouldUpdateBeacon("b1", 600, "near"));

        // Mode 1 throttles all three proximities at once.
        ad.updateBeacon("b2", new JSONObject("{\"mode\": 1}"), "far", app);
        for (String s : new String[] {"far", "near", "immediate"}) {
            // A record in mode 1 holds back far, near and immediate alike, because one record
            // covers them all.
            assertFalse(s, ad.shouldUpdateBeacon("b2", 600, s));
        }
    }

    @Test
    public void startingCleansObsoleteAndLockOnlyRecords() throws Exception {
        BeaconAdUtils ad = new BeaconAdUtils(app);
        ad.updateBeacon("old", new JSONObject("{\"forwardingTime\": -5}"), "far", app);
        ad.updateBeacon("fresh", new JSONObject(), "far", app);
        ad.lockBeacon("locked", "far");
        // Starting the service is expected to clean the store: expired and lock-only records are
        // dropped, fresh ones kept.
        start(-1, -1, 30);
        assertTrue(ad.shouldUpdateBeacon("old", 600, "far"));
        assertFalse(ad.shouldUpdateBeacon("fresh", 600, "far"));
        assertTrue("a lock left by a lost request is cleared", ad.shouldUpdateBeacon("locked", 600, "far"));
        // After that cleaning, a second pass finds nothing left to remove.
        assertEquals(0, ad.cleanObsoleteRecords());
    }
}
