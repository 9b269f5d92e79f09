/*
 * Shows a beacon promotion described by the launching intent: a web page in an inflated WebView, a
 * video in a VideoView, or the URL handed to an outside viewer, while type 3 or a screen that is
 * off turns it into a notification and closes at once. While web or video content is on screen, a
 * delayed runnable posts a web notification and finishes the activity after the intent's
 * seconds-alive. The first touch on the content cancels that runnable and records the view through
 * Analytics, and isHandlerAvailable keeps that record to once per timer. Back, pause or
 * closeActivity finish the activity, and onDestroy drops pending callbacks and the loading dialog.
 */
package com.lanrelor.beaconmanager.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.lanrelor.beaconmanager.utils.Analytics;
import com.lanrelor.beaconmanager.utils.BeaconInfoDB;
import com.lanrelor.beaconmanager.utils.Notifier;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity to show a beacon promotion (web page or video)
 */
public class BeaconActivity extends Activity {

	private final static String		TAG = "pBeaconActivity";
	private BeaconActivityData		activityData;
	/**
	 * Set true only after a type 1 or 2 layout is shown, so onPause closes the activity only once
	 * content is actually on screen.
	 */
	private boolean					isLaunched;

	private Handler					handler;
	/**
	 * True from when a timer is set until the first touch or close; it makes clearKillTimeout
	 * report the view only once.
	 */
	private boolean					isHandlerAvailable;

	private ProgressDialog			progressDialog;

	private int						stopPosition;
	/**
	 * Debounce flag for the video touch handler, cleared 200 ms after each handled touch.
	 */
	private boolean					isTouching;

	public BeaconActivity() {
		super();
		isLaunched = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		getIntent().putExtra("used", true);

		activityData = new BeaconActivityData(getIntent());
		super.onCreate(savedInstanceState);

		// Type 3 never shows a layout here: it raises an in-app notification and finishes at once,
		// so no timer is set.
		if (activityData.getType() == 3) {
			// Notificacion interna
			Notifier.notify(getApplicationContext(), true, true);
			Notifier.launchInAppNotification(getApplicationContext(), activityData);
			finish();
		}
		else {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

			// With the screen off the promotion becomes a web notification instead; with it on,
			// content is shown and the timer starts with getSecsAlive, which is 600 seconds when
			// the intent has no adTime extra.
			if (pm.isScreenOn()) {
				launchActivity();
				setSelfKillTimeout (activityData.getSecsAlive());
			}
			else {
				Notifier.notify(getApplicationContext(), true, true);
				Notifier.launchWebNotification(getApplicationContext(), activityData.getTitle(), "Toca para conocer los detalles", activityData.getUrl(), activityData.getId(), activityData.getStatus(), activityData.getMac(),activityData.getNotificationImage());
				finish();
			}
		}
	}

	/**
	 * When clearHandler is true the timer restarts first, which also sets isHandlerAvailable again
	 * so the next touch is tracked again.
	 */
	protected void launchActivity (boolean clearHandler) {

		if (clearHandler) {
			setSelfKillTimeout (activityData.getSecsAlive());			
		}
		launchActivity();
	}

	private void launchActivity () {

		if (activityData.getType() == 1) {

			Log.w(TAG, "Lanzamos actividad TIPO_URL: " + activityData.getUrl());
			launchWebViewLayout(activityData.getUrl(), activityData.getLayout(), activityData.getResource());
		}
		else if (activityData.getType() == 2) {

			Log.w(TAG, "Lanzamos actividad TIPO_VIDEO: " + activityData.getUrl());
			launchVideoView(activityData.getUrl(), activityData.getLayout(), activityData.getResource());
		}
		else if (activityData.getType() == 9999) {

			// Type 9999 opens the URL in whatever app handles ACTION_VIEW and records the view
			// right away, since no touch reaches this activity; the early return leaves isLaunched
			// false.
			Log.w(TAG, "Lanzamos web con url: " + activityData.getUrl() + ", status: " + activityData.getStatus() + ", url: " + activityData.getUrl());

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activityData.getUrl()));
			startActivity(intent);

			BeaconInfoDB bInfoDB = new BeaconInfoDB(getApplicationContext());
			String api = getApplicationContext().getSharedPreferences("neoBeaconPreferences", Context.MODE_PRIVATE).getString("api", "error");
			Analytics.trackPromotionViewed(api, activityData.getId(), activityData.getStatus(), bInfoDB.getBeaconInfo(activityData.getMac()));
			bInfoDB.close();
			finish();
			return;
		}
		else {
			// Any other type, including the -1 default for a missing extra, only logs and
			// finishes.
			Log.e(TAG, "No podemos lanzar ninguna actividad. Tipo: " + activityData.getType() + " URL: " + activityData.getUrl());
			finish();
			return;
		}
		isLaunched = true;
	}

	private void setSelfKillTimeout (int secs) {

		Log.i(TAG, "SET KILLER: " + secs);

		// Removing callbacks from the old handler before replacing it keeps one killer pending at
		// most; for example secs 600 posts it 600000 ms later.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		isHandlerAvailable = true;
		handler = new Handler();

		Runnable killer = new Runnable() {
			@Override
			public void run () {
				Notifier.notify (getApplicationContext(), true, true);
				Notifier.launchWebNotification (getApplicationContext(), activityData.getTitle(), "Toca para conocer los detalles", activityData.getUrl(), activityData.getId(), activityData.getStatus(), activityData.getMac(),activityData.getNotificationImage());
				Log.w(TAG, "EXECUTE KILLER");
				finish();
			}
		};
		handler.postDelayed(killer, (secs * 1000));
	}

	/**
	 * Precondition: setSelfKillTimeout has already run, as handler is used without a null check;
	 * onCreate sets it right after launching, before any touch can arrive.
	 */
	private void clearKillTimeout () {
		handler.removeCallbacksAndMessages(null);

		if (isHandlerAvailable) {

			BeaconInfoDB bInfoDB = new BeaconInfoDB(getApplicationContext());
			// The api value falls back to "error" when the preference is missing.
			String api = getApplicationContext().getSharedPreferences("neoBeaconPreferences", Context.MODE_PRIVATE).getString("api", "error");
			Analytics.trackPromotionViewed(api, activityData.getId(), activityData.getStatus(), bInfoDB.getBeaconInfo(activityData.getMac()));
			bInfoDB.close();
		}

		isHandlerAvailable = false;		
	}

	private void launchWebViewLayout (String url, int layoutID, int resourceID) {

		ViewGroup layout;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = (ViewGroup) inflater.inflate(layoutID, null);
		setContentView(layout);

		// These headers together with clearCache(true) make each launch fetch the page fresh.
		Map<String, String> noCacheHeaders = new HashMap<String, String>(2);
		noCacheHeaders.put("Pragma", "no-cache");
		noCacheHeaders.put("Cache-Control", "no-cache");

	    WebView webView = (WebView) findViewById (resourceID);
	    webView.clearCache(true);
	    webView.setWebViewClient(new WebViewClient());
	    webView.setInitialScale(100);
	    webView.getSettings().setBuiltInZoomControls(true);
	    webView.getSettings().setDisplayZoomControls(false);
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.loadUrl(url, noCacheHeaders);

	    webView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					clearKillTimeout();
					// Returning false lets the WebView still scroll, zoom and follow links after
					// the timer is cancelled.
					return false;
				}
			});
	}

	private void launchVideoView (String url, int layoutID, int resourceID) {

		ViewGroup layout;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = (ViewGroup) inflater.inflate(layoutID, null);
		setContentView(layout);

		progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		progressDialog.setTitle(activityData.getTitle());
		progressDialog.setMessage("Cargando...");
		progressDialog.setCancelable(true);
		progressDialog.show();

		final VideoView videoView = (VideoView) findViewById(resourceID);
		videoView.setVideoURI(Uri.parse(url));
		final ImageButton imView = (ImageButton) layout.findViewWithTag("videoImage");
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared (MediaPlayer mediaPlayer) {

					// Resize the video to a 16:9 frame
					int left = videoView.getLeft();
					int right = videoView.getRight();
					int width = right - left;
					// Example: a view 1080 px wide gets height 1080 * 9 / 16 = 607 after integer
					// division; layout keeps left, right and top and moves bottom to top + 607.
					int height = width * 9 / 16;
					int bottom = videoView.getBottom();
					int top = videoView.getTop();

					Log.i(TAG, "VIDEO INFO: left: " + left + ", right: " + right + ", top: " + top + ", bottom: " + bottom + ", width: " + width + ", height: " + height);

					videoView.layout(left, top, right, top + height);
					progressDialog.dismiss();
					videoView.seekTo(0);
					videoView.start();
					// The button tagged videoImage appears only once playback has begun.
					imView.setVisibility(View.VISIBLE);
				}
			});
		videoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				clearKillTimeout();
				boolean result = false;

				// One tap delivers several MotionEvents to this listener; only the first within a
				// 200 ms window toggles play and pause, so a tap cannot undo itself.
				if (isTouching == false) {

					isTouching = true;

					if (videoView.isPlaying()) {
						videoView.pause();
						stopPosition = videoView.getCurrentPosition();
					}
					else {

						// A video that reached its end restarts from the beginning instead of
						// resuming at the end.
						if (videoView.getCurrentPosition() == videoView.getDuration()) {
							stopPosition = 0;
						}

						videoView.seekTo(stopPosition - 1);
						videoView.start();
					}

					// Ignore further touches for a short time
					Handler tmpHandler = new Handler();

					Runnable resetTouching = new Runnable() {
						@Override
						public void run () {
							isTouching = false;
						}
					};
					tmpHandler.postDelayed(resetTouching, 200);
					result = true;
				}
				// True only for the touch that toggled playback; touches inside the debounce
				// window return false.
				return result;
			}
		});
	}

	public void closeActivity (View v) {
		// Clearing the flag means a touch arriving while the activity finishes records no view.
		isHandlerAvailable = false;
		BeaconActivity.this.finish();
	}

	@Override
	public void onBackPressed () {
		BeaconActivity.this.closeActivity(null);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen ends a shown promotion rather than keeping it in the background.
		if (isLaunched) {
			BeaconActivity.this.closeActivity(null);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy () {

		Log.i(TAG, "Destroy callBacks and messages");

		// The loading dialog may still be up if the video never prepared; it and any pending kill
		// runnable are dropped so neither outlives the activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}
}
