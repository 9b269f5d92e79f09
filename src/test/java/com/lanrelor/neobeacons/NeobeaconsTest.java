package com.lanrelor.neobeacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.lanrelor.beaconmanager.service.LaunchScanIntentService;
import com.lanrelor.beaconmanager.service.RangeService;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;

/** The plugin in Cordova's host, reached through the bridge as cordova.js reaches it. */
@RunWith(RobolectricTestRunner.class)
public class NeobeaconsTest {

    private static final String ORIGIN = "file:///android_asset/www/index.html";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private CordovaActivity activity;
    private CordovaBridge bridge;
    private int secret;
    private int calls;
    private final StringBuilder received = new StringBuilder();

    private void open(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(CordovaActivity.class, intent).setup().get();
        activity.loadUrl(ORIGIN);
        bridge = (CordovaBridge) field(SystemWebViewEngine.class, "bridge",
                ((CordovaWebView) field(CordovaActivity.class, "appView", activity)).getEngine());
        secret = Integer.parseInt(bridge.promptOnJsPrompt(ORIGIN, "", "gap_init:0"));
    }

    private static Object field(Class<?> type, String name, Object owner) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** cordova.exec(ok, fail, "neobeacons", action, args): returns the callback id. */
    private String send(String action, String args) {
        String cb = "neobeacons" + (++calls);
        received.append(bridge.promptOnJsPrompt(ORIGIN, args, "gap:[" + secret + ",\"neobeacons\",\"" + action + "\",\"" + cb + "\"]"));
        return cb;
    }

    /** The result as the callback gets it, like "F09 sLibrary not initialized". */
    private String result(String cb) throws Exception {
        for (int i = 0; i < 250; i++, Thread.sleep(20)) {
            String messages = received.append(bridge.promptOnJsPrompt(ORIGIN, "", "gap_poll:" + secret)).toString();
            int at = messages.indexOf(" " + cb + " ");
            if (at >= 0) {
                return messages.substring(at - 3, at + 1) + messages.substring(at + cb.length() + 2);
            }
        }
        fail("no result for " + cb);
        return null;
    }

    private String exec(String action, String args) throws Exception {
        return result(send(action, args));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("neoBeaconPreferences", 0);
    }

    @Test
    public void initStartAndStopFollowTheirChecks() throws Exception {
        open(new Intent(app, CordovaActivity.class));
        assertEquals("F09 sLibrary not initialized", exec("start", "[]"));
        assertEquals("F09 sLibrary not initialized", exec("stop", "[]"));
        assertEquals("F09 sError getting token", exec("init", "[]"));

        assertEquals("S01 sOK", exec("init", "[\"tok\"]"));
        assertEquals("http://127.0.0.1:3000/api/appconfig/tok", prefs().getString("configUrl", null));
        assertEquals("icon", prefs().getString("smallIcon", null));
        assertEquals("F09 sPermission not granted", exec("start", "[]"));

        shadowApp.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("S01 sOK", exec("start", "[]"));
        assertEquals(LaunchScanIntentService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals("S01 sOK", exec("stop", "[]"));
        assertEquals(RangeService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void locationPermissionIsAskedThroughCordova() throws Exception {
        open(new Intent(app, CordovaActivity.class));
        PermissionsRequest asked = null;
        for (int answer : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            PermissionsRequest before = asked;
            String cb = send("requestLocationPermission", "[]");
            for (int i = 0; i < 250 && asked == before; i++, Thread.sleep(20)) {
                asked = shadowOf(activity).getLastRequestedPermission();
            }
            assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {answer});
            assertEquals(answer == PackageManager.PERMISSION_GRANTED ? "S01 sOK" : "F09 sPermission rejected", result(cb));
        }
        shadowApp.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("already granted", "S01 sOK", exec("requestLocationPermission", "[]"));
    }

    @Test
    public void iconsAreStoredForLaterNotifications() throws Exception {
        open(new Intent(app, CordovaActivity.class));
        assertEquals("S01 sOK", exec("setSmallIcon", "[\"small\"]"));
        assertEquals("S01 sOK", exec("setBigIcon", "[\"big\"]"));
        assertEquals("F09 sError getting resource", exec("setBigIcon", "[]"));
        assertEquals("small", prefs().getString("smallIcon", null));
        assertEquals("big", prefs().getString("largeIcon", null));
    }

    @Test
    public void launchDataIsTheNotificationThatOpenedTheApp() throws Exception {
        open(new Intent(app, CordovaActivity.class));
        assertEquals("F09 sError", exec("getLaunchData", "[]"));
        open(new Intent(app, CordovaActivity.class).putExtra("data", "{\"id\":\"p1\"}"));
        assertEquals("S01 {\"id\":\"p1\"}", exec("getLaunchData", "[]"));
    }
}
