package com.cyreria.ttf1;

import com.lansaria.PresageWrapper;
import com.lansaria.SupersonicWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the game's native library under Robolectric: shadows of the natives of j,
 * PresageWrapper and SupersonicWrapper (listed in robolectric.properties) that print each call
 * with its arguments and keep it, with the calling thread, for tests to read. It decides nothing.
 */
public class Engine {
	/** Each call as "name(arg, ...) on thread-name". */
	public static final List<String> calls = new ArrayList<String>();

	/**
	 * The shadowed natives only do this. Arguments are rendered by Arrays.toString with its
	 * brackets stripped, so called("onAdError", 7) on thread "GLThread 12" stores "onAdError(7) on
	 * GLThread 12", and a call with no arguments stores "name()".
	 */
	static void called(String name, Object... args) {
		String list = Arrays.toString(args);
		String call = name + "(" + list.substring(1, list.length() - 1) + ") on " + Thread.currentThread().getName();
		System.out.println("engine: " + call);
		synchronized (calls) {
			calls.add(call);
		}
	}

	@Implements(className = "com.cyreria.ttf1.j")
	public static class J {
		@Implementation
		protected static void native_on_touch(int code, float x, float y) {
			called("native_on_touch", code, x, y);
		}

		@Implementation
		protected static void native_gl_resume() {
			called("native_gl_resume");
		}

		@Implementation
		protected static void native_gl_resize(int width, int height) {
			called("native_gl_resize", width, height);
		}

		@Implementation
		protected static void native_gl_render() {
			called("native_gl_render");
		}

		@Implementation
		protected static void native_google_buy_result(int index, int number) {
			called("native_google_buy_result", index, number);
		}
	}

	@Implements(PresageWrapper.class)
	public static class Presage {
		@Implementation
		protected static void onAdAvailable() {
			called("onAdAvailable");
		}

		@Implementation
		protected static void onAdError(int code) {
			called("onAdError", code);
		}

		@Implementation
		protected static void onAdNotAvailable() {
			called("onAdNotAvailable");
		}

		@Implementation
		protected static void onAdDisplayed() {
			called("onAdDisplayed");
		}

		@Implementation
		protected static void onAdLoaded() {
			called("onAdLoaded");
		}

		@Implementation
		protected static void onAdClosed() {
			called("onAdClosed");
		}
	}

	@Implements(SupersonicWrapper.class)
	public static class Supersonic {
		@Implementation
		protected static void onInterstitialLoadFailed(int errorCode, String errorMessage) {
			called("onInterstitialLoadFailed", errorCode, errorMessage);
		}

		@Implementation
		protected static void onVideoEnd() {
			called("onVideoEnd");
		}

		@Implementation
		protected static void onVideoStart() {
			called("onVideoStart");
		}

		@Implementation
		protected static void onInterstitialClick() {
			called("onInterstitialClick");
		}

		@Implementation
		protected static void onInterstitialClose() {
			called("onInterstitialClose");
		}

		@Implementation
		protected static void onInterstitialReady() {
			called("onInterstitialReady");
		}

		@Implementation
		protected static void onInterstitialOpen() {
			called("onInterstitialOpen");
		}

		@Implementation
		protected static void onInterstitialShowSuccess() {
			called("onInterstitialShowSuccess");
		}

		@Implementation
		protected static void onInterstitialShowFailed(int errorCode, String errorMessage) {
			called("onInterstitialShowFailed", errorCode, errorMessage);
		}

		@Implementation
		protected static void onRewardedVideoAdClosed() {
			called("onRewardedVideoAdClosed");
		}

		@Implementation
		protected static void onRewardedVideoAdOpen() {
			called("onRewardedVideoAdOpen");
		}

		@Implementation
		protected static void onVideoAvailabilityChanged(boolean available) {
			called("onVideoAvailabilityChanged", available);
		}

		@Implementation
		protected static void onRewardedVideoAdRewarded(String placementName, String rewardName, int rewardAmount) {
			called("onRewardedVideoAdRewarded", placementName, rewardName, rewardAmount);
		}

		@Implementation
		protected static void onRewardedVideoShowFail(int errorCode, String errorMessage) {
			called("onRewardedVideoShowFail", errorCode, errorMessage);
		}
	}
}
