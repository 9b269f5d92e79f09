/*
 * Posts Android notifications for beacon events and can also give plain vibration or sound
 * feedback. Each public entry point gets a base Notification.Builder from buildNotification, which
 * applies the icon and color choices stored in the "neoBeaconPreferences" shared preferences. It
 * then attaches a content intent and passes the builder to the private showNotification. That
 * method posts the notification at once. If an image URL is given, it downloads the image on an
 * AsyncTask and reposts under the same id with a big-picture style. Notification ids are hash
 * codes of title plus url or action, so a repeated pair replaces its earlier notification instead
 * of adding another.
 */
package com.lanrelor.beaconmanager.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import com.lanrelor.beaconmanager.activity.BeaconActivity;
import com.lanrelor.beaconmanager.activity.BeaconActivityData;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Notifier {
        
    /**
     * Vibration length in milliseconds, passed to Vibrator.vibrate(long).
     */
    private static final long VIBRATE_TIME = 300;
    private static final String TAG = "pBeaconUtils" + "UTILS";
        
    /**
     * Vibrates and/or plays the default notification sound.
     * @param c
     * @param vibration
     * @param sound
     */
    public static void notify(Context c, boolean vibration, boolean sound) {
        // The two flags are independent, so either, both or neither effect runs, and no
        // notification is posted here.
        if (vibration) {
            Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(VIBRATE_TIME);
        }
        
        if (sound) {
            // Resolves the device's default notification sound and plays it once through a
            // Ringtone.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(c, notification);
            r.play();
        }
    }
    
    /**
     * Launches a notification that will open the built-in web browser.
     * @param context
     * @param title
     * @param action
     * @param url
     * @param id
     * @param status
     * @param mac
     * @param image
     */
    public static void launchWebNotification(Context context, String title, String action, String url, String id, String status, String mac, String image) {
        // Passing -1 means no caller icon, so the small icon comes from the stored preference or
        // the app icon.
        Notification.Builder notification = buildNotification(context, title, action, -1);
        
        Intent intent = new Intent(context, BeaconActivity.class);
        // Each id and status pair gets its own action. PendingIntent matching ignores extras, so
        // with request code 0 and FLAG_UPDATE_CURRENT, notifications sharing an action would share
        // one intent and overwrite each other's extras.
        intent.setAction(id + status);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra("type", 9999);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("status", status);
        intent.putExtra("id", id);
        intent.putExtra("mac", mac);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(pIntent);
        // The id is derived from title plus url. For example, two calls with the same title and
        // url give the same hash, so the second replaces the first.
        showNotification(context, (title + url).hashCode(), notification, image);
    }
    
    /**
     * Opens the host app's own launch activity rather than BeaconActivity and passes the beacon as
     * a JSON string in the "data" extra. The plugin's pluginInitialize reads that extra back as
     * its launch data.
     */
    public static void launchInAppNotification (Context c, BeaconActivityData bd) {
        try {
            Notification.Builder notification = buildNotification(c, bd.getTitle(), "Pulse para conocer los detalles", -1);
            
            PackageManager pm = c.getPackageManager();
            BeaconInfo beaconInfo = BeaconUtils.getBeaconInfo(bd.getMac());
            // Obtiene el intent de lanzamiento de la app
            Intent intent = pm.getLaunchIntentForPackage(c.getPackageName());
            // The id, mac, uuid, major, minor and url keys make up the object that the plugin
            // later returns from getLaunchData.
            JSONObject beaconJSON = new JSONObject();
            beaconJSON.put("id", bd.getId());
            beaconJSON.put("mac", bd.getMac());
            beaconJSON.put("uuid", beaconInfo.getUuid());
            beaconJSON.put("major", beaconInfo.getMajor());
            beaconJSON.put("minor", beaconInfo.getMinor());
            beaconJSON.put("url", bd.getUrl());
            
            intent.putExtra("data", beaconJSON.toString());
            // Package name plus the title and url hash keeps actions distinct across beacons, for
            // the same PendingIntent-matching reason as in launchWebNotification.
            intent.setAction(c.getPackageName() + "_" + (bd.getTitle() + bd.getUrl()).hashCode());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With NEW_TASK, CLEAR_TASK recreates the launch activity, so it starts with this
            // intent and its extras rather than keeping an older intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            PendingIntent pIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setContentIntent(pIntent);
            showNotification(c, (bd.getTitle() + bd.getUrl()).hashCode(), notification, bd.getNotificationImage());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
    
  
    /**
     * Builds and displays a notification with provided parameters.
     * @param context
     * @param title
     * @param action
     * @param icon
     */
    public static void showNotification(Context context, String title, String action, int icon) {
        // An empty background string skips the picture download. The id is the hash of title plus
        // action.
        Notification.Builder notification = buildNotification(context, title, action, icon);
        showNotification(context, (title + action).hashCode(), notification, "");      
    }
        
    /**
     * Builds a notification with basic features.
     * @param c
     * @param title
     * @param action
     * @param img
     * @return the builder, or null if the application info can't be found
     */
    private static Notification.Builder buildNotification (Context c, String title, String action, int img) {
        // With auto-cancel set, tapping the notification also dismisses it.
        Notification.Builder mBuilder =
            new Notification.Builder(c)
                .setContentTitle(title)
                .setContentText(action)
                .setTicker(action)
                .setAutoCancel(true);
        try {
            PackageManager pm = c.getPackageManager();
            SharedPreferences sp = c.getSharedPreferences("neoBeaconPreferences", Context.MODE_PRIVATE);
            
            // Setting small icon
            String smallIconStr = sp.getString("smallIcon", "NeoNoSmallIcon");
            if(!smallIconStr.equals("NeoNoSmallIcon")) {
            	// getIdentifier returns 0 when no drawable has that name, and then the app icon is
            	// used instead.
            	int resId = c.getResources().getIdentifier (smallIconStr, "drawable", c.getPackageName());
            	if(resId != 0) {
            		mBuilder.setSmallIcon (resId);
            	} else {
            		ApplicationInfo app = pm.getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            		mBuilder.setSmallIcon(app.icon);
            	}
            } else {
            	// A notification needs a small icon: without a chosen one, the app's own is used.
            	mBuilder.setSmallIcon(pm.getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA).icon);
            }
            // An icon given by the caller (-1 is none) takes the small icon's place.
            if(img != -1) {
            	mBuilder.setSmallIcon(img);
            }
            
            // Setting large icon
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String largeIconStr = sp.getString("largeIcon", "NeoNoLargeIcon");
                if(!largeIconStr.equals("NeoNoLargeIcon")) {
                	int resId = c.getResources().getIdentifier(largeIconStr, "drawable", c.getPackageName());
                    if(resId != 0) {
                    	Drawable largeIcon = c.getResources().getDrawable(resId);
                    	// The drawable is read as a BitmapDrawable to get the Bitmap that
                    	// setLargeIcon takes.
                    	Bitmap iconBM = ((BitmapDrawable)largeIcon).getBitmap();
                    	mBuilder.setLargeIcon(iconBM);
                    }
                }
                
                // -1 doubles as the unset marker, so a stored color equal to -1, which is opaque
                // white, leaves the default color.
                int color = sp.getInt("bgColor", -1);
                if (color != -1) {
                	mBuilder.setColor(color);
                }            	
            }
            return mBuilder;
        } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
        }
        
    }
            
    private static void showNotification(final Context context, final int id, final Notification.Builder notification, final String background) {
            final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting before the download means the notification appears without waiting on the
            // network.
            mNotificationManager.notify (id, notification.build());
            
            if (background.equals("")) {
                    return;
            }
            
            // doInBackground runs off the main thread, while onPostExecute runs on the main thread
            // with its result.
            AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... url) {
                    Bitmap picture = null;
                    try {
                            InputStream in = new URL(url[0]).openStream();
                            picture = BitmapFactory.decodeStream(in);
                            in.close();
                    } catch (Exception e) {
                            // Any failure here, such as a bad URL, a network error or an
                            // undecodable stream, leaves picture null.
                            Log.e(TAG, "Error downloading bitmap");
                    }
                    return picture;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    // On null the plain notification already posted stays as it is.
                    if (result != null) {
            			notification.setStyle(new Notification.BigPictureStyle()
            			        .bigPicture(result)
            			        .setSummaryText("Toca para conocer los detalles"));
            			// Reposting under the same id updates the existing notification in place
            			// with the big picture.
            			mNotificationManager.notify (id, notification.build());
                    }
                }
            };
            task.execute(background);
    }
}
