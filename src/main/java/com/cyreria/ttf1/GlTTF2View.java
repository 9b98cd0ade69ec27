/*
 * Hosts the game's OpenGL surface and passes touches and renderer events to j's native methods.
 * onTouchEvent turns Android touch actions into the numeric codes listed below, with coordinates.
 * The inner renderer resumes, resizes and draws through native calls on the GL thread and checks
 * the activity's exit state on each frame. A debug mode renders at a fixed 320x240 and shifts
 * touch y to match.
 */
package com.cyreria.ttf1;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GlTTF2View extends GLSurfaceView {

	public GlTTF2View(Context context) {
		super(context);
		renderer = new MyRenderer();
		setRenderer(renderer);
		// setPreserveEGLContextOnPause exists only from Honeycomb on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setPreserveEGLContextOnPause(true);

		requestFocus();
		setFocusableInTouchMode(true);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Log.d("TTF_gl", "onDetachedFromWindow");
	}

	// Native touch codes: 1 cancel, 2 outside, 4 down, 8 up, 16 move,
	// 32 second pointer down, 64 second pointer up, 128 second pointer move
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Masking strips the pointer index bits, so multi-touch actions compare equal to the plain
		// constants.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		int code = 16;
		int ptrId = 0;

		switch (action) {

		case MotionEvent.ACTION_DOWN:
			code = 4;
			break;

		case MotionEvent.ACTION_UP:
			// If pointer id 0 is lifted it is reported as a primary up (8), and any other id as a
			// second-pointer up (64).
			ptrId = event.getPointerId(0);
			if (ptrId == 0)
				code = 8;
			else
				code = 64;
			break;

		case MotionEvent.ACTION_MOVE: {
			int points = event.getPointerCount();
			if (points > 0) {
				// Each moving pointer is sent on its own: id 0 as 16 and id 1 as 128, while higher
				// ids are dropped.
				for (int i = 0; i < points; i++) {
					ptrId = event.getPointerId(i);
					if (ptrId == 1) {
						j.native_on_touch(128,
								event.getX(i), getEventY(event.getY(i)));
					} else if (ptrId == 0) {
						j.native_on_touch(16,
								event.getX(i), getEventY(event.getY(i)));
					}
				}
				return true;
			}
		}
			break;
		case MotionEvent.ACTION_CANCEL:
			code = 1;
			break;

		case MotionEvent.ACTION_OUTSIDE:
			code = 2;
			break;

		case MotionEvent.ACTION_POINTER_DOWN: {
			// The index comes from the action's pointer bits, so the coordinates belong to the
			// pointer that went down and not to the first pointer.
			int idx = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			synchronized(lockObject) {
				j.native_on_touch(32, event.getX(idx), getEventY(event.getY(idx)));
			}
			return true;
		}

		case MotionEvent.ACTION_POINTER_UP: {
			int idx = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			synchronized(lockObject) {
				// Here the choice between 8 and 64 uses the pointer index, not the pointer id.
				j.native_on_touch(idx == 0 ? 8
						: 64, event.getX(idx), getEventY(event.getY(idx)));
			}
			return true;
		}

		default:
			// Unlisted actions get -1, so the code > 0 test below sends nothing.
			code = -1;
			break;
		}
		synchronized(lockObject) {
			if (code > 0)
				j.native_on_touch(code, event.getX(), getEventY(event.getY()));
		}

		return true;
	}

	/**
	 * In debug mode y moves up by the gap between the real and debug heights: with a real height
	 * of 480 and a debug height of 240, a touch at y=300 becomes 60.
	 */
	private float getEventY(float y) {
		if (!debug)
			return y;
		return y - (realHeight-debugHeight);
	}
	
	private int realWidth, realHeight;
	private int debugWidth = 320;
	private int debugHeight = 240;
	private boolean debug = false;

	@Override
    public void onPause() {
		Log.d("TTF_GL", "onPause");
		super.onPause();
	}
	
	@Override
    public void onResume() {
		Log.d("TTF_GL", "onResume");
		super.onResume();
	}

	class MyRenderer implements GLSurfaceView.Renderer
	{
	    public void onSurfaceCreated(GL10 gl, EGLConfig config)
	    {
	      Log.d("TTF_GL", "onSurfaceCreated");
	      j.native_gl_resume();
	      
	    }

	    public void onSurfaceChanged(GL10 gl, int width, int height)
	    {
	      Log.d("TTF_GL", "onSurfaceChanged");
	      if (debug) {
	    	  realWidth = width;
	    	  realHeight = height;
	    	  // Saves the real size for getEventY before native code is told to use the fixed
	    	  // debug size.
	    	  width = debugWidth;
	    	  height = debugHeight;
	      }
	      j.native_gl_resize(width, height);
	    }

	    public void onDrawFrame(GL10 gl)
	    {
	      // Once the status is Exit, frames are skipped. ExitSignaled runs doExitGame on the GL
	      // thread at the next frame.
	      if (TapTheFrog1Activity.exitStatus==TapTheFrog1Activity.ExitStatus.Exit) {
	    	  // do nothing
	    	  return;
	      }
	      else if (TapTheFrog1Activity.exitStatus==TapTheFrog1Activity.ExitStatus.ExitSignaled) {
	    	  TapTheFrog1Activity.doExitGame();
	    	  return;
	      }
	      // lastDraw is stamped on every frame, even when enableGLRender turns rendering off.
	      TapTheFrog1Activity.lastDraw = System.currentTimeMillis();

	      if (TapTheFrog1Activity.enableGLRender)
	        j.native_gl_render();
	    }
	}
	
	/**
	 * Being static, this lock serializes touch dispatch across every instance of this view.
	 */
	private static final Object lockObject = new Object();
	private MyRenderer renderer = null;
}
