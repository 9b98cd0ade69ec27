/*
 * Declares the native engine calls the Java side makes: touch input, GL surface resume, resize and
 * per-frame render, and the result of a consumed purchase.
 */
package com.cyreria.ttf1;

/**
 * The game engine's entry points in the native library, which TapTheFrog1Activity loads.
 */
class j {
	// code: 1 cancel, 2 outside, 4 down, 8 up, 16 move, 32/64/128 second pointer down/up/move
	static native void native_on_touch(int code, float x, float y);

	static native void native_gl_resume();

	static native void native_gl_resize(int width, int height);

	static native void native_gl_render();

	// index of the consumed SKU, and the number the engine passed to doBuy
	static native void native_google_buy_result(int index, int number);
}
