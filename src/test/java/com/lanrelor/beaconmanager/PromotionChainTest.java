/*
 * Follows a promotion from the scan launch to the screen or notification and the reported view,
 * against the promotions stub. The helpers chain together: launch stores the settings, runs the
 * LaunchScanIntentService and returns the RangeService Intent it starts; ranging builds that
 * service; sight feeds it beacons, runs the request service this starts and returns the activity
 * opened, if any. Between tests, state carries over in the stub's records, BeaconAdUtils' throttle
 * records and the visited list, so assertions are scoped to one beacon minor or promotion id.
 * leaks checks, through ShadowCloseGuard, that the library closed what it opened.
 */
package com.lanrelor.beaconmanager;

import static com.lanrelor.beaconmanager.Host.beacon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.lanrelor.beaconmanager.activity.BeaconActivity;
import com.lanrelor.beaconmanager.service.RangeService;
import com.lanrelor.beaconmanager.utils.BeaconAdUtils;
import com.lanrelor.beaconmanager.utils.BeaconUtils;
import com.lanrelor.neobeacons.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCloseGuard;

/** From the scan's start to the promotion shown and its view reported, against the promotions stub. */
@RunWith(RobolectricTestRunner.class)
public class PromotionChainTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @BeforeClass
    public static void stub() throws Exception {
        // Started once for the class; startStub launches node only when nothing answers at the
        // records endpoint yet.
        Host.startStub();
    }

    @Before
    public void device() {
        // Registered before each test, because Robolectric clears shadow state between tests and
        // Notifier plays this sound.
        Host.notificationSound(app);
    }

    /** The app's init and the scan launch: the RangeService intent, or null. */
    private Intent launch(String token, int mode) throws Exception {
        NeoBeaconManager.init(app, "http://127.0.0.1", token, mode);
        NeoBeaconManager.init(app);
        // Runs the LaunchScanIntentService, which fetches the app configuration; the next started
        // service is the RangeService Intent, or null when the configuration says not to scan.
        Host.handle(shadowApp.getNextStartedService());
        return shadowApp.getNextStartedService();
    }

    private RangeService ranging(int timeLeaveBeacon) throws Exception {
        // The timeLeaveBeacon extra overrides the configured one, so each test sets how quickly an
        // unseen beacon counts as gone.
        Intent config = launch("demo-token", 0).putExtra("timeLeaveBeacon", timeLeaveBeacon);
        return Robolectric.buildService(RangeService.class, config).create().startCommand(0, 1).get();
    }

    /** The radio reports the beacons; the sighting is reported. Returns the promotion screen it opens, or null. */
    private Intent sight(RangeService range, Beacon... beacons) throws Exception {
        // Region is null; the sighting starts one request service for each beacon and proximity
        // the throttle lets through.
        range.didRangeBeaconsInRegion(Arrays.asList(beacons), null);
        // Runs the BeaconNotifierIntentService for the sighting; its answer decides whether an
        // activity is started.
        Host.handle(shadowApp.getNextStartedService());
        return shadowApp.getNextStartedActivity();
    }

    private boolean released(Beacon b, String status) {
        // True when a new request for this beacon and status would be let through; -1 leaves the
        // default forwarding time unset, so only the stored record decides, as RangeServiceTest
        // shows.
        return new BeaconAdUtils(app).shouldUpdateBeacon(BeaconUtils.getBeaconId(b), -1, status);
    }

    private JSONObject viewOf(String id) throws Exception {
        // Polls about 5 s, 100 times 50 ms apart, because the view reaches the stub some time
        // after the touch; returns null if it never arrives.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            JSONArray views = Host.records().getJSONArray("views");
            for (int v = 0; v < views.length(); v++) {
                if (views.getJSONObject(v).getString("id").equals(id)) {
                    return views.getJSONObject(v);
                }
            }
        }
        return null;
    }

    /** What the library opened and left open: cursors, databases, streams. */
    private List<Throwable> leaks() {
        List<Throwable> open = new ArrayList<>();
        for (Throwable t : ShadowCloseGuard.getErrors()) {
            // ShadowCloseGuard holds one Throwable per object left unclosed; only those whose
            // stack trace passes through the library's packages are kept.
            if (Log.getStackTraceString(t).contains("com.lanrelor")) {
                open.add(t);
            }
        }
        return open;
    }

    private Notification lastNotification() {
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    @Test
    public void theScanStartsWithTheServersConfiguration() throws Exception {
        // "quiet-token" has no active promotions, so ONLY_IF_PROMOTION starts no scan; an unknown
        // token starts none either.
        assertNull("no active promotions", launch("quiet-token", NeoBeaconManager.ONLY_IF_PROMOTION));
        assertNull("unknown token", launch("nobody", 0));
        Intent range = launch("demo-token", NeoBeaconManager.ONLY_IF_PROMOTION);
        assertEquals(RangeService.class.getName(), range.getComponent().getClassName());
        assertEquals("http://127.0.0.1:3000/api/", range.getStringExtra("api"));
        assertEquals("demo-app", range.getStringExtra("appID"));
        assertEquals(30000, range.getIntExtra("timeOut", 0));
        // No quiet window here; quiet-token in mode 0 carries from 2200 and until 600 as HHMM, a
        // window from 22:00 that wraps midnight to 06:00.
        assertFalse(range.hasExtra("from"));
        Intent quiet = launch("quiet-token", 0);
        assertEquals(2200, quiet.getIntExtra("from", -1));
        assertEquals(600, quiet.getIntExtra("until", -1));
    }

    @Test
    public void aSightingIsReportedAndItsPromotionOpened() throws Exception {
        RangeService range = ranging(30);
        Intent promotion = sight(range, beacon(1, -59));
        assertEquals(BeaconActivity.class.getName(), promotion.getComponent().getClassName());
        assertEquals("p1", promotion.getStringExtra("id"));
        assertEquals(R.layout.beacon_webview, promotion.getIntExtra("layout_id", 0));
        assertEquals(R.id.webView, promotion.getIntExtra("resource_id", 0));
        // After the stub answered with promotion p1, the record holds the beacon for the
        // forwarding time.
        assertFalse("held for the server's forwarding time", released(beacon(1, -59), "immediate"));
        JSONObject visit = NeoBeaconManager.getBeaconsVisited(app).getJSONObject(0);
        assertEquals("1", visit.getString("minor"));

        // For beacon 5 the stub answers {}: no screen opens and the beacon is released at once,
        // but the visit is still recorded.
        assertNull("answered {}", sight(range, beacon(5, -70)));
        assertTrue(released(beacon(5, -70), "near"));
        assertEquals(2, NeoBeaconManager.getBeaconsVisited(app).length());

        // An appID the stub does not know gets an error answer: released, and not added to the
        // visited list.
        Intent unknownApp = new Intent(app, RangeService.class).putExtra("appID", "nobody").putExtra("api", Host.STUB);
        range = Robolectric.buildService(RangeService.class, unknownApp).create().startCommand(0, 1).get();
        assertNull("answered with an error", sight(range, beacon(6, -80)));
        assertTrue(released(beacon(6, -80), "far"));
        assertEquals(2, NeoBeaconManager.getBeaconsVisited(app).length());

        // Port 0 takes any free port; this server answers every request with 503 and no body.
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/", x -> { x.sendResponseHeaders(503, -1); x.close(); });
        down.start();
        Intent unavailable = new Intent(app, RangeService.class).putExtra("appID", "demo-app").putExtra("api", "http://127.0.0.1:" + down.getAddress().getPort() + "/");
        range = Robolectric.buildService(RangeService.class, unavailable).create().startCommand(0, 1).get();
        assertNull("answered 503 without a body", sight(range, beacon(7, -80)));
        down.stop(0);
        // Even a failed request releases the beacon, so a later sighting can retry.
        assertTrue(released(beacon(7, -80), "far"));
        // Checked after the error paths, where an unclosed stream or cursor would be easiest to
        // leave behind.
        assertEquals(Collections.emptyList(), leaks());
    }

    @Test
    public void aDelayedPromotionOpensOnlyWhileItsBeaconIsInRange() throws Exception {
        RangeService range = ranging(30);
        assertNull(sight(range, beacon(4, -59)));
        // Promotion p4 opens after a delay posted on the main looper; idling 2 s runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("p4", shadowApp.getNextStartedActivity().getStringExtra("id"));

        // Clearing the throttle records lets beacon 4 be requested again.
        new BeaconAdUtils(app).cleanDatabase();
        assertNull(sight(range, beacon(4, -59)));
        BeaconUtils.startBeaconExitChecker(app); // the scan restarts and has not seen it since
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The delayed open checks the beacon is still in range and drops the promotion when it is
        // not.
        assertNull("gone by then", shadowApp.getNextStartedActivity());
    }

    @Test
    public void anExitInMode1IsReportedAndReleased() throws Exception {
        // With timeLeaveBeacon 0, a beacon unseen for more than a second counts as gone, hence the
        // 1100 ms sleep.
        RangeService range = ranging(0);
        sight(range, beacon(2, -70));
        Thread.sleep(1100);
        // A round with no beacons reports the exit; the stub answers it with p5 and status "exit".
        Intent goodbye = sight(range);
        assertEquals("p5", goodbye.getStringExtra("id"));
        assertEquals("exit", goodbye.getStringExtra("status"));
        assertTrue(released(beacon(2, -70), "exit"));
    }

    @Test
    public void aWebPromotionReportsItsFirstTouchAndClosesOnBack() throws Exception {
        Intent promotion = sight(ranging(30), beacon(1, -59));
        Activity screen = Robolectric.buildActivity(BeaconActivity.class, promotion).setup().get();
        WebView web = screen.findViewById(R.id.webView);
        assertEquals("http://127.0.0.1:3000/promotions/welcome", shadowOf(web).getLastLoadedUrl());
        long now = SystemClock.uptimeMillis();
        // Touching the web view sends a view report with the sighting's status and minor.
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        JSONObject view = viewOf("p1");
        assertEquals("immediate", view.getString("status"));
        assertEquals("1", view.getString("minor"));
        // 30 s would close an untouched promotion, as the next test shows; a touched one stays
        // open until back is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse("touched: stays open", screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anUntouchedPromotionClosesIntoAWebNotificationThatOpensTheBrowser() throws Exception {
        // These settings must be stored before the sighting, since the notification is built from
        // them when the screen closes.
        NeoBeaconManager.setNotificationSmallIcon(app, "icon");
        NeoBeaconManager.setNotificationLargeIcon(app, "icon");
        NeoBeaconManager.setNotificationBgColor(app, 0xFF00796B);
        Intent promotion = sight(ranging(30), beacon(1, -59));
        Activity screen = Robolectric.buildActivity(BeaconActivity.class, promotion).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(screen.isFinishing());

        Notification shown = lastNotification();
        assertEquals("Welcome", shown.extras.getString(Notification.EXTRA_TITLE));
        // The small icon is resolved from its drawable name.
        assertEquals(app.getResources().getIdentifier("icon", "drawable", app.getPackageName()), shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        assertEquals(0xFF00796B, shown.color);
        // The picture is fetched after the notification is first posted; the loop idles the main
        // looper up to 100 times, 50 ms apart, until the picture appears.
        for (int i = 0; i < 100 && !lastNotification().extras.containsKey(Notification.EXTRA_PICTURE); i++, Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("the promotion's image", lastNotification().extras.get(Notification.EXTRA_PICTURE));

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // The tap Intent carries type 9999, and BeaconActivity started with it opens the
        // promotion's URL in a browser and reports the view.
        assertEquals(9999, tap.getIntExtra("type", 0));
        Robolectric.buildActivity(BeaconActivity.class, tap).setup();
        Intent browser = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:3000/promotions/welcome", browser.getDataString());
        assertNotNull(viewOf("p1"));
    }

    @Test
    public void withTheScreenOffThePromotionBecomesANotification() throws Exception {
        // With the device non-interactive, the screen finishes at once and the promotion is posted
        // as a notification that reopens BeaconActivity.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        Intent promotion = sight(ranging(30), beacon(1, -59));
        assertTrue(Robolectric.buildActivity(BeaconActivity.class, promotion).setup().get().isFinishing());
        assertEquals(BeaconActivity.class.getName(), shadowOf(lastNotification().contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("no icon chosen: the app's", app.getApplicationInfo().icon, lastNotification().getSmallIcon().getResId());
    }

    @Test
    public void aVideoPromotionPlaysAndItsButtonClosesIt() throws Exception {
        Intent promotion = sight(ranging(30), beacon(2, -70));
        assertEquals(R.layout.beacon_video, promotion.getIntExtra("layout_id", 0));
        Activity screen = Robolectric.buildActivity(BeaconActivity.class, promotion).setup().get();
        VideoView video = screen.findViewById(R.id.videoView);
        // Robolectric's VideoView does not prepare media itself, so the captured listener is
        // called by hand to start playback.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        // The close button is looked up by tag on the decor view, since it has no id.
        View close = screen.getWindow().getDecorView().findViewWithTag("videoImage");
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anInAppPromotionBecomesANotificationThatOpensTheApp() throws Exception {
        // Beacon 3 at -80 is 4 m away and its promotion is in-app: the screen finishes, and the
        // tap opens CordovaActivity with the promotion and beacon as JSON in "data".
        Intent promotion = sight(ranging(30), beacon(3, -80));
        assertTrue(Robolectric.buildActivity(BeaconActivity.class, promotion).setup().get().isFinishing());
        Intent tap = shadowOf(lastNotification().contentIntent).getSavedIntent();
        assertEquals(CordovaActivity.class.getName(), tap.getComponent().getClassName());
        JSONObject data = new JSONObject(tap.getStringExtra("data"));
        assertEquals("p3", data.getString("id"));
        assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", data.getString("uuid"));
        assertEquals("3", data.getString("minor"));
    }
}
