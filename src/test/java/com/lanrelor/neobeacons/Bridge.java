package com.lanrelor.neobeacons;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The JavaScript side of Cordova's bridge, as cordova.js drives it in polling mode: opens the
 * host's CordovaActivity at its page and calls cordova.exec(ok, fail, "neobeacons", action, args).
 */
public final class Bridge {

    private static final String ORIGIN = "file:///android_asset/www/index.html";
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    public final CordovaActivity activity;
    private final CordovaBridge bridge;
    private final int secret;
    private final StringBuilder received = new StringBuilder();
    private int calls;

    public Bridge(Intent intent) throws Exception {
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

    /** Returns the call's callback id. */
    public String send(String action, String args) {
        String cb = "neobeacons" + (++calls);
        received.append(bridge.promptOnJsPrompt(ORIGIN, args, "gap:[" + secret + ",\"neobeacons\",\"" + action + "\",\"" + cb + "\"]"));
        return cb;
    }

    /** The result as the callback gets it: "S01 sOK", or "F09 s" and the error. */
    public String result(String cb) throws Exception {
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

    /** Answers the permission dialog that the plugin opened as Android's does, once it opens; returns what it asked for. */
    public String[] answerPermission(int answer) throws Exception {
        IntentForResult dialog = null;
        for (int i = 0; i < 250 && dialog == null; i++, Thread.sleep(20)) {
            dialog = shadowOf(activity).getNextStartedActivityForResult();
        }
        String[] asked = dialog.intent.getStringArrayExtra(NAMES);
        int[] answers = new int[asked.length];
        Arrays.fill(answers, answer);
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, asked).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", answers));
        return asked;
    }

    public String exec(String action, String args) throws Exception {
        return result(send(action, args));
    }
}
