/*
 * Robolectric tests that drive the plugin's actions through Bridge as cordova.js would, checking
 * the "S01"/"F09" callback strings, what lands in SharedPreferences and which services start or
 * stop. Each test builds its own Bridge, so each opens a fresh CordovaActivity. Location
 * permission is set directly on the shadow application or answered through Bridge's permission
 * dialog.
 */
package com.lanrelor.neobeacons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.lanrelor.beaconmanager.service.LaunchScanIntentService;
import com.lanrelor.beaconmanager.service.RangeService;

import org.apache.cordova.CordovaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class NeobeaconsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; init and the icon setters write here, so the tests read
        // their results back from it.
        return app.getSharedPreferences("neoBeaconPreferences", 0);
    }

    @Test
    public void initStartAndStopFollowTheirChecks() throws Exception {
        Bridge js = new Bridge(new Intent(app, CordovaActivity.class));
        // Order matters: start and stop must fail before any init, and init without a token
        // argument fails too.
        assertEquals("F09 sLibrary not initialized", js.exec("start", "[]"));
        assertEquals("F09 sLibrary not initialized", js.exec("stop", "[]"));
        assertEquals("F09 sError getting token", js.exec("init", "[]"));

        assertEquals("S01 sOK", js.exec("init", "[\"tok\"]"));
        // The token "tok" becomes the last path segment of the stored config URL.
        assertEquals("http://127.0.0.1:3000/api/appconfig/tok", prefs().getString("configUrl", null));
        assertEquals("icon", prefs().getString("smallIcon", null));
        // A successful init does not grant location, so start still fails here.
        assertEquals("F09 sPermission not granted", js.exec("start", "[]"));

        shadowApp.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("S01 sOK", js.exec("start", "[]"));
        assertEquals(LaunchScanIntentService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals("S01 sOK", js.exec("stop", "[]"));
        assertEquals(RangeService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void locationPermissionIsAskedThroughCordova() throws Exception {
        Bridge js = new Bridge(new Intent(app, CordovaActivity.class));
        // Denied is tried first, then granted, on one Bridge; the callback ids go neobeacons1,
        // neobeacons2.
        for (int answer : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            // send, not exec, because the result only comes once the dialog is answered; exec
            // would poll for 5 seconds (250 × 20 ms) and fail.
            String cb = js.send("requestLocationPermission", "[]");
            assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, js.answerPermission(answer)[0]);
            assertEquals(answer == PackageManager.PERMISSION_GRANTED ? "S01 sOK" : "F09 sPermission rejected", js.result(cb));
        }
        shadowApp.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the permission already held, no dialog opens and the call succeeds straight away.
        assertEquals("already granted", "S01 sOK", js.exec("requestLocationPermission", "[]"));
    }

    @Test
    public void iconsAreStoredForLaterNotifications() throws Exception {
        Bridge js = new Bridge(new Intent(app, CordovaActivity.class));
        assertEquals("S01 sOK", js.exec("setSmallIcon", "[\"small\"]"));
        assertEquals("S01 sOK", js.exec("setBigIcon", "[\"big\"]"));
        // The failed call leaves the earlier "big" in place, as the check on largeIcon confirms.
        assertEquals("F09 sError getting resource", js.exec("setBigIcon", "[]"));
        assertEquals("small", prefs().getString("smallIcon", null));
        assertEquals("big", prefs().getString("largeIcon", null));
    }

    @Test
    public void launchDataIsTheNotificationThatOpenedTheApp() throws Exception {
        Bridge js = new Bridge(new Intent(app, CordovaActivity.class));
        assertEquals("F09 sError", js.exec("getLaunchData", "[]"));
        // A second activity started with a "data" extra stands for the notification that opened
        // the app.
        js = new Bridge(new Intent(app, CordovaActivity.class).putExtra("data", "{\"id\":\"p1\"}"));
        assertEquals("S01 {\"id\":\"p1\"}", js.exec("getLaunchData", "[]"));
    }
}
