/*
 * Hosts the game: onCreate stacks the intro video over the GL view, and when the video ends or
 * stopVideo is called, the video view is removed and the renderer may draw. The static fields are
 * shared with the GL thread, which reads enableGLRender and exitStatus on each frame. The back key
 * only signals an exit; doExitGame, run from the renderer, then finishes the activity on the UI
 * thread. The lifecycle callbacks pass resume and pause on to the GL view and the ad wrappers,
 * clear reminders while the game is visible, set them when it stops, and offer activity results to
 * billing first.
 */
package com.cyreria.ttf1;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.lansaria.PresageWrapper;
import com.lansaria.SupersonicWrapper;
import com.lansaria.ttfdoodle1.R;

/**
 * The game's activity: shows the GL view, plays the intro video over it until stopVideo, and
 * joins the ads, billing and return reminders to the activity lifecycle.
 */
public class TapTheFrog1Activity extends Activity {
	static {
		// The engine must be loaded before any native call or ad event can come.
		System.loadLibrary("ttf1");
	}

	private static final String TAG = "TTF1";
	private static final String SUPERSONIC_APP_KEY = "YOUR_IRONSOURCE_APP_KEY";

	/**
	 * Running until the back key; ExitSignaled until the renderer's next frame calls doExitGame;
	 * Exit from then on, when frames draw nothing.
	 */
	enum ExitStatus {
		Running,
		ExitSignaled,
		Exit
	}

	static volatile ExitStatus exitStatus = ExitStatus.Running;
	/**
	 * Stamped by the renderer on each frame, even while the intro video plays, and left unchanged
	 * once exitStatus is Exit, as GameTest checks.
	 */
	static volatile long lastDraw;
	// Off while the intro video plays
	static volatile boolean enableGLRender;

	/**
	 * The one live instance, set in onCreate, which the static stopVideo, doExitGame and
	 * getActivity reach through; null until the first onCreate.
	 */
	private static TapTheFrog1Activity activity;

	private FrameLayout layout;
	GlTTF2View glView;
	TTF2VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		activity = this;
		// Reset here because statics outlive a finished activity: a new instance would otherwise
		// start already in Exit and never draw.
		exitStatus = ExitStatus.Running;
		enableGLRender = false;

		layout = new FrameLayout(this);
		glView = new GlTTF2View(this);
		layout.addView(glView);
		videoView = new TTF2VideoView(this);
		videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				stopVideo();
			}
		});
		// Added after the GL view so it lies on top of it, centred at its own measured size.
		layout.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(layout);
		videoView.start();

		SupersonicWrapper.getInstance().init(this, glView, SUPERSONIC_APP_KEY);
		PresageWrapper.getInstance().init(this, glView);
		// Billing is set up here and released in onDestroy through the static
		// GoogleBillingHelper.dispose.
		new GoogleBillingHelper().init(this);
	}

	/**
	 * Removes the intro video and turns GL rendering on; called on the UI thread.
	 */
	static void stopVideo() {
		// The null check makes repeated calls harmless: the completion listener and a touch on the
		// video can both lead here, and only the first removes the view.
		if (activity.videoView != null) {
			activity.videoView.stopPlayback();
			activity.layout.removeView(activity.videoView);
			activity.videoView = null;
		}
		enableGLRender = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// No return reminders while the game is in front
		AlarmService.cancelAlarm(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		glView.onResume();
		SupersonicWrapper.getInstance().onResume();
		PresageWrapper.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		SupersonicWrapper.getInstance().onPause();
		// The ad wrapper and the GL view pause before the superclass does, the reverse of the
		// order in onResume.
		glView.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// The player left: remind in 2 days, then in 7
		AlarmService.setAlarm(this, 2);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		GoogleBillingHelper.dispose();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing sees the result first; only a request code it does not own goes on to the
		// superclass.
		if (!GoogleBillingHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The next frame exits on the GL thread
		exitStatus = ExitStatus.ExitSignaled;
	}

	/**
	 * Called by the renderer on the GL thread; later frames draw nothing.
	 */
	static void doExitGame() {
		exitStatus = ExitStatus.Exit;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.finish();
			}
		});
	}

	static Activity getActivity() {
		return activity;
	}

	static String getNumber(Activity activity) {
		// The device's secure ANDROID_ID, which analytics events carry as Android_ID, as
		// BillingTest checks.
		return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
