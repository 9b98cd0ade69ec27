/*
 * Drives the activity under Robolectric with a fake billing service, and with native calls
 * recorded in Engine.calls, each entry carrying its thread after " on ". The tests cover the view
 * stack at start, the renderer's frames through the intro and the back-key exit, how touches map
 * to engine codes, stopping the video by touch, the 3:2 measuring of the video view, and the
 * return reminders across stop, alarms, restart and boot.
 */
package com.cyreria.ttf1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.android.vending.billing.InAppBillingService;
import com.lansaria.ttfdoodle1.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private ActivityController<TapTheFrog1Activity> game;
	private TapTheFrog1Activity activity;

	@Before
	public void start() {
		// Cleared under its lock because the GL thread may add to it; it is static, so calls from
		// earlier tests would otherwise leak in.
		synchronized (Engine.calls) {
			Engine.calls.clear();
		}
		InAppBillingService.register(RuntimeEnvironment.getApplication());
		game = GameHost.start();
		activity = game.get();
	}

	/** The engine calls of that name, without the thread. */
	static List<String> calls(String name) {
		// Everything from the last " on " is cut, so a recorded call compares equal to its plain
		// text; matching the name plus "(" keeps one name from matching a longer one.
		List<String> found = new ArrayList<String>();
		synchronized (Engine.calls) {
			for (String call : Engine.calls)
				if (call.startsWith(name + "("))
					found.add(call.substring(0, call.lastIndexOf(" on ")));
		}
		return found;
	}

	@Test
	public void startShowsTheIntroVideoOverTheGlView() {
		FrameLayout layout = (FrameLayout) activity.glView.getParent();
		assertSame(activity.glView, layout.getChildAt(0));
		assertSame(activity.videoView, layout.getChildAt(1));
		ShadowVideoView video = shadowOf(activity.videoView);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertTrue(video.getVideoURIString().endsWith("/" + R.raw.intro));
		// Rendering stays off until the video stops.
		assertFalse(TapTheFrog1Activity.enableGLRender);
	}

	@Test
	public void rendererDrivesTheEngineUntilTheBackKeyExits() throws InterruptedException {
		GLSurfaceView.Renderer renderer = GameHost.renderer(activity.glView);
		// GameHost.onGlThread runs the renderer callbacks on the view's GL thread, where
		// enableGLRender and exitStatus are read.
		GameHost.onGlThread(activity.glView, () -> {
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, 1280, 800);
			renderer.onDrawFrame(null);
		});
		assertEquals(Arrays.asList("native_gl_resume()"), calls("native_gl_resume"));
		assertEquals(Arrays.asList("native_gl_resize(1280, 800)"), calls("native_gl_resize"));
		// The intro video plays: frames are stamped, nothing is rendered
		assertTrue(TapTheFrog1Activity.lastDraw > 0);
		assertEquals(0, calls("native_gl_render").size());

		// Once the video is gone, the next frame renders exactly once.
		TapTheFrog1Activity.stopVideo();
		GameHost.onGlThread(activity.glView, () -> renderer.onDrawFrame(null));
		assertEquals(1, calls("native_gl_render").size());

		activity.onBackPressed();
		assertEquals(TapTheFrog1Activity.ExitStatus.ExitSignaled, TapTheFrog1Activity.exitStatus);
		// The back key only set a flag; this frame sees ExitSignaled, and the finish is posted to
		// the main looper, which is why the looper is idled next.
		GameHost.onGlThread(activity.glView, () -> renderer.onDrawFrame(null));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TapTheFrog1Activity.ExitStatus.Exit, TapTheFrog1Activity.exitStatus);
		assertTrue(activity.isFinishing());

		// After Exit, a frame neither stamps lastDraw nor renders.
		long lastDraw = TapTheFrog1Activity.lastDraw;
		GameHost.onGlThread(activity.glView, () -> renderer.onDrawFrame(null));
		assertEquals(lastDraw, TapTheFrog1Activity.lastDraw);
		assertEquals(1, calls("native_gl_render").size());
	}

	/** A touch with one pointer per x, y pair, with ids 0, 1, ... */
	private static MotionEvent touch(int action, float... xy) {
		// Example: touch(ACTION_MOVE, 11, 21, 31, 41) gives two pointers, id 0 at (11, 21) and id
		// 1 at (31, 41).
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineWithTheirCodes() {
		View view = activity.glView;
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		// Pointer index 1 is packed into the action's index bits, so the engine gets code 32 with
		// the second pointer's position, (30, 40).
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
		// A move reports every pointer: 16 for pointer 0 at (11, 21), then 128 for pointer 1 at
		// (31, 41).
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		// A pointer-up reports only the pointer that left: 64 at pointer 1's position, (31, 41).
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 31, 41));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
		// Cancel reports code 1 with the single pointer's position.
		view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 13, 23));
		assertEquals(Arrays.asList("native_on_touch(4, 10.0, 20.0)", "native_on_touch(32, 30.0, 40.0)",
				"native_on_touch(16, 11.0, 21.0)", "native_on_touch(128, 31.0, 41.0)", "native_on_touch(64, 31.0, 41.0)",
				"native_on_touch(8, 12.0, 22.0)", "native_on_touch(1, 13.0, 23.0)"), calls("native_on_touch"));
	}

	@Test
	public void touchingTheVideoStopsItAndTurnsRenderingOn() {
		FrameLayout layout = (FrameLayout) activity.glView.getParent();
		// A touch sent to the video ends it the way completion would: the view is removed and
		// nulled, and rendering turns on.
		activity.videoView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
		assertNull(activity.videoView);
		assertEquals(1, layout.getChildCount());
		assertTrue(TapTheFrog1Activity.enableGLRender);
	}

	@Test
	public void videoKeepsThreeToTwo() {
		TTF2VideoView video = new TTF2VideoView(activity);
		video.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// 1000 by 800 is narrower than 3:2, so the width grows 10% to 1100 and the height becomes
		// 1100 × 2 / 3 = 733.
		assertEquals(1100, video.getMeasuredWidth());
		assertEquals(733, video.getMeasuredHeight());
		// Wider than 3:2: the height grows at most 10%
		video.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		// 600 grown 10% gives a height of 660, and 660 × 3 / 2 gives a width of 990, less than the
		// 1200 offered.
		assertEquals(990, video.getMeasuredWidth());
		assertEquals(660, video.getMeasuredHeight());
	}

	private String notifiedText() {
		// Reads the text of the notification posted under id 0; both reminders use that id.
		Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0);
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void remindersRunWhileThePlayerIsAway() {
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		long now = System.currentTimeMillis();
		// Stopping the activity sets the first reminder about two days ahead; the delta allows a
		// minute of slack.
		game.pause().stop();
		ShadowAlarmManager.ScheduledAlarm day2 = alarms.peekNextScheduledAlarm();
		assertEquals(now + TimeUnit.DAYS.toMillis(2), day2.getTriggerAtMs(), 60000);

		// Firing the first alarm posts the first message and schedules the next alarm five days
		// after the first's trigger time, seven days after the stop.
		alarms.fireAlarm(day2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.NotifyMessage), notifiedText());
		ShadowAlarmManager.ScheduledAlarm day7 = alarms.peekNextScheduledAlarm();
		assertEquals(day2.getTriggerAtMs() + TimeUnit.DAYS.toMillis(5), day7.getTriggerAtMs());

		alarms.fireAlarm(day7);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.NotifyMessage7), notifiedText());

		// Restarting runs onStart, which cancels the pending reminder.
		game.restart();
		assertEquals(0, alarms.getScheduledAlarms().size());

		// A boot broadcast schedules the two-day reminder again, counted from the current time.
		activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(now + TimeUnit.DAYS.toMillis(2), alarms.peekNextScheduledAlarm().getTriggerAtMs(), 60000);
	}
}
