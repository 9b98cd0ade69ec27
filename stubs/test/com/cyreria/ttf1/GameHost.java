package com.cyreria.ttf1;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The Android host's part, not a test: starts the game under Robolectric as a device would. It
 * registers the billing stand-in, runs TapTheFrog1Activity through create, start and resume,
 * delivers the GL thread's surface-created, surface-changed and one frame callbacks (Robolectric
 * has no EGL to make them), and ends. The engine stand-in prints what reached it.
 * Run it with: mvn test -Dtest=GameHost
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
	@Test
	public void run() throws InterruptedException {
		InAppBillingService.register(RuntimeEnvironment.getApplication());
		ActivityController<TapTheFrog1Activity> game = start();
		GLSurfaceView.Renderer renderer = renderer(game.get().glView);
		// The renderer gets null GL and config objects, a fixed 1280 by 800 surface and a single
		// frame, where a device passes live GL objects and the real size.
		onGlThread(game.get().glView, () -> {
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, 1280, 800);
			renderer.onDrawFrame(null);
		});
		shadowOf(Looper.getMainLooper()).idle();
		game.pause().stop().destroy();
	}

	static ActivityController<TapTheFrog1Activity> start() {
		return Robolectric.buildActivity(TapTheFrog1Activity.class).setup();
	}

	static GLSurfaceView.Renderer renderer(GlTTF2View view) {
		return ReflectionHelpers.getField(view, "renderer");
	}

	/** Runs work on the view's GL thread, as the GL thread would, and waits for it. */
	static void onGlThread(GLSurfaceView view, Runnable work) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		view.queueEvent(() -> {
			work.run();
			done.countDown();
		});
		if (!done.await(5, TimeUnit.SECONDS))
			throw new IllegalStateException("GL thread did not run the work");
	}
}
