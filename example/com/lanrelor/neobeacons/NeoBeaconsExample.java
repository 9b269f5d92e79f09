/*
 * Drives the plugin end to end under Robolectric, acting for the app's JavaScript, the user,
 * Android and the radio. A Bridge makes the init, permission and start calls, and the permission
 * is both answered and granted on the shadow application. After each step, handOn drains the
 * Intents the plugin started: it builds RangeService and keeps it in ranging, runs other services
 * through Host.handle, and opens and touches BeaconActivity screens. Two rounds of sightings are
 * then pushed into ranging, and the notifications posted and the stub's records are printed.
 * ranging stays null until the handOn after start, so the sightings must come after that call.
 */
package com.lanrelor.neobeacons;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lanrelor.beaconmanager.Host;
import com.lanrelor.beaconmanager.activity.BeaconActivity;
import com.lanrelor.beaconmanager.service.RangeService;

import java.util.Arrays;

import org.apache.cordova.CordovaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Runs the plugin in its Cordova host against the promotions stub (stubs/server.js), doing the
 * host's part and no more: the app's JavaScript calls, the user's answers, Android handing each
 * Intent to its component, and the Bluetooth radio's sightings. Run with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class NeoBeaconsExample {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records each service and activity the plugin starts, so handOn can dequeue them
     * in order.
     */
    private final ShadowApplication android = shadowOf(app);
    /**
     * Set only by handOn when it meets the RangeService Intent; the sighting calls below
     * dereference it.
     */
    private RangeService ranging;

    @Test
    public void run() throws Exception {
        Host.startStub();
        Host.notificationSound(app);

        Bridge js = new Bridge(new Intent(app, CordovaActivity.class));
        System.out.println("plugin init: " + js.exec("init", "[\"demo-token\"]"));
        // send returns a handle instead of a result; the result is read with result(asked) only
        // after the permission has been answered and granted.
        String asked = js.send("requestLocationPermission", "[]");
        System.out.println("Android asks the user for " + js.answerPermission(PackageManager.PERMISSION_GRANTED)[0] + ": granted");
        // The answer handed to the plugin and the permission state the shadow reports are
        // separate, so both are set before the result is read.
        android.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        System.out.println("plugin requestLocationPermission: " + js.result(asked));
        System.out.println("plugin start: " + js.exec("start", "[]"));
        handOn();

        System.out.println("radio: beacon 1 at 0.97 m and beacon 3 at 4 m");
        // With txPower -59, rssi -59 gives 0.97 m and -80 gives 4 m, per Host.beacon; the region
        // argument is not needed here and is passed as null.
        ranging.didRangeBeaconsInRegion(Arrays.asList(Host.beacon(1, -59), Host.beacon(3, -80)), null);
        // Delivers the request services this round started, and any promotion screens they open.
        handOn();
        // Sleeps just over 3 s so the next round finds beacon 3 unseen for longer than 3 s.
        Thread.sleep(3100);
        System.out.println("radio: beacon 1 at 0.97 m; beacon 3 has not been seen for 3 s");
        ranging.didRangeBeaconsInRegion(Arrays.asList(Host.beacon(1, -59)), null);
        handOn();

        // The shadow NotificationManager lists the notifications posted during the run, and the
        // saved Intent behind each contentIntent shows where a tap leads.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("notification posted: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getString(Notification.EXTRA_TEXT) + ", tap opens " + shadowOf(n.contentIntent).getSavedIntent());
        }
        // A short pause before reading the records, so that reports sent just before are included.
        Thread.sleep(500);
        System.out.println("the stub recorded: " + Host.records().toString(2));
    }

    /** Hands each Intent that the code started to its component, as Android would, until none is left. */
    private void handOn() throws Exception {
        // The non-short-circuit | polls both queues on every pass and definitely assigns both
        // variables, dequeuing at most one service and one activity each time; the loop ends only
        // when both queues are empty together.
        for (Intent service, screen; (service = android.getNextStartedService()) != null | (screen = android.getNextStartedActivity()) != null; ) {
            if (service != null) {
                System.out.println("service started: " + service.getComponent().getShortClassName() + " " + service.getExtras());
                if (new ComponentName(app, RangeService.class).equals(service.getComponent())) {
                    // RangeService is built and kept, not handled as a one-shot service, because
                    // it must stay alive to receive the sightings; startCommand(0, 1) delivers the
                    // Intent with flags 0 and start id 1.
                    ranging = Robolectric.buildService(RangeService.class, service).create().startCommand(0, 1).get();
                } else {
                    // Any other service runs through Host.handle, which waits until it stops
                    // itself or about 10 s have passed.
                    Host.handle(service);
                }
            }
            if (screen != null && new ComponentName(app, BeaconActivity.class).equals(screen.getComponent())) {
                System.out.println("screen started: BeaconActivity " + screen.getExtras());
                // setup takes the activity through create, start and resume, as a launch would.
                Activity promotion = Robolectric.buildActivity(BeaconActivity.class, screen).setup().get();
                // A screen that finishes during setup gets no touch; the tests show this happens
                // for in-app promotions and when the screen is off.
                if (!promotion.isFinishing()) {
                    System.out.println("the user touches the promotion");
                    long now = SystemClock.uptimeMillis();
                    // The resource_id extra names the view to touch; a single ACTION_DOWN at (1,
                    // 1) with equal down and event times is enough for the promotion to count as
                    // touched.
                    promotion.findViewById(screen.getIntExtra("resource_id", 0))
                            .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                }
            } else if (screen != null) {
                System.out.println("screen started: " + screen);
            }
        }
    }
}
