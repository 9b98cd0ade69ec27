package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

/**
 * Stand-in for the IronSource ad mediation SDK, which no registry here serves: an ad network
 * with no fill. Nothing is ever ready or available; loads and shows answer through the
 * registered listeners with their failure events.
 */
public class IronSource {
	public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO }

	public static final int ERROR_NO_FILL = 509;

	private static InterstitialListener interstitialListener;
	private static RewardedVideoListener rewardedVideoListener;

	public static void setInterstitialListener(InterstitialListener listener) {
		interstitialListener = listener;
	}

	public static void setRewardedVideoListener(RewardedVideoListener listener) {
		rewardedVideoListener = listener;
	}

	/**
	 * Contacts no network; it only reports rewarded video as unavailable, synchronously and only
	 * to a listener that was set beforehand.
	 */
	public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
		if (rewardedVideoListener != null)
			rewardedVideoListener.onRewardedVideoAvailabilityChanged(false);
	}

	/**
	 * Lifecycle calls do nothing here.
	 */
	public static void onPause(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void loadInterstitial() {
		if (interstitialListener != null)
			interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(ERROR_NO_FILL, "No fill"));
	}

	public static boolean isInterstitialReady() {
		return false;
	}

	public static boolean isInterstitialPlacementCapped(String placementName) {
		return false;
	}

	public static void showInterstitial(String placementName) {
		if (interstitialListener != null)
			interstitialListener.onInterstitialAdShowFailed(new IronSourceError(ERROR_NO_FILL, "No interstitial loaded for " + placementName));
	}

	public static boolean isRewardedVideoAvailable() {
		return false;
	}

	public static boolean isRewardedVideoPlacementCapped(String placementName) {
		return false;
	}

	public static void showRewardedVideo(String placementName) {
		if (rewardedVideoListener != null)
			rewardedVideoListener.onRewardedVideoAdShowFailed(new IronSourceError(ERROR_NO_FILL, "No rewarded video available for " + placementName));
	}
}
