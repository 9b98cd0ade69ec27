/*
 * Checks that ad events passed through SupersonicWrapper and PresageWrapper reach the engine
 * natives in order and on the GL thread. start() empties the shared Engine.calls record and
 * launches the activity, so every expected list begins with the three start-up events from the
 * no-fill IronSource and Presage classes. Each test then fires listener callbacks by hand, and
 * engineCalls polls until the expected count arrives, checks each call's thread and strips it
 * before the comparison.
 */
package com.lansaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyreria.ttf1.Engine;
import com.cyreria.ttf1.TapTheFrog1Activity;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import io.presage.IADHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	@Before
	public void start() {
		// Cleared under the same lock Engine.called takes, because a GL thread from an earlier
		// test may still be adding to the list.
		synchronized (Engine.calls) {
			Engine.calls.clear();
		}
		Robolectric.buildActivity(TapTheFrog1Activity.class).setup();
	}

	/** Waits for the GL thread to run the queued events, and checks each ran there. */
	private static List<String> engineCalls(int count) throws InterruptedException {
		// Polls every 10 ms for at most 500 rounds, about 5 seconds; if fewer calls arrive, the
		// list is returned short and the assertEquals fails instead.
		for (int i = 0; i < 500 && Engine.calls.size() < count; i++)
			Thread.sleep(10);
		List<String> calls = new ArrayList<String>();
		synchronized (Engine.calls) {
			for (String call : Engine.calls) {
				assertTrue(call, call.contains(" on GLThread "));
				// Cuts at the last " on ", so "onAdError(7) on GLThread 12" becomes
				// "onAdError(7)", even when an argument message itself contains " on ".
				calls.add(call.substring(0, call.lastIndexOf(" on ")));
			}
		}
		return calls;
	}

	@Test
	public void ironSourceEventsReachTheEngineOnTheGlThread() throws InterruptedException {
		SupersonicWrapper ads = SupersonicWrapper.getInstance();
		assertFalse(ads.isInterstitialReady());
		assertFalse(ads.isRewardedVideoAvailable());
		// With nothing loaded, both shows fail with code 509; these failures are the fourth and
		// fifth expected entries.
		ads.showInterstitial("Level");
		ads.showRewardedVideo("Bonus");
		// Runs the work queued on the main thread before the hand-fired events, so the show
		// failures come first in the record.
		shadowOf(Looper.getMainLooper()).idle();
		InterstitialListener interstitial = ads.interstitialListener;
		interstitial.onInterstitialAdReady();
		interstitial.onInterstitialAdOpened();
		interstitial.onInterstitialAdShowSucceeded();
		interstitial.onInterstitialAdClicked();
		interstitial.onInterstitialAdClosed();
		// A load failure arriving after a close is still passed on, with its code 1 and message
		// unchanged.
		interstitial.onInterstitialAdLoadFailed(new IronSourceError(1, "Timeout"));
		RewardedVideoListener video = ads.rewardedVideoListener;
		video.onRewardedVideoAvailabilityChanged(true);
		video.onRewardedVideoAdOpened();
		video.onRewardedVideoAdStarted();
		video.onRewardedVideoAdEnded();
		// No click entry is expected, so a rewarded-video click must not reach the engine; the
		// reward's Placement arrives flattened to name, reward name and amount.
		video.onRewardedVideoAdClicked(new Placement("Bonus", "Coins", 50));
		video.onRewardedVideoAdRewarded(new Placement("Bonus", "Coins", 50));
		video.onRewardedVideoAdClosed();
		// 17 = 3 start-up events + 2 failed shows + 6 interstitial events + 6 video events, with
		// the click dropped.
		assertEquals(Arrays.asList("onVideoAvailabilityChanged(false)", "onInterstitialLoadFailed(509, No fill)",
				"onAdNotAvailable()", "onInterstitialShowFailed(509, No interstitial loaded for Level)",
				"onRewardedVideoShowFail(509, No rewarded video available for Bonus)", "onInterstitialReady()",
				"onInterstitialOpen()", "onInterstitialShowSuccess()", "onInterstitialClick()", "onInterstitialClose()",
				"onInterstitialLoadFailed(1, Timeout)", "onVideoAvailabilityChanged(true)", "onRewardedVideoAdOpen()",
				"onVideoStart()", "onVideoEnd()", "onRewardedVideoAdRewarded(Bonus, Coins, 50)", "onRewardedVideoAdClosed()"),
				engineCalls(17));
	}

	@Test
	public void presageEventsReachTheEngineOnTheGlThread() throws InterruptedException {
		PresageWrapper ads = PresageWrapper.getInstance();
		assertFalse(ads.canShow());
		// The refused show gives the second onAdNotAvailable in the expected list.
		ads.show();
		IADHandler handler = ads.presageListener;
		handler.onAdAvailable();
		handler.onAdLoaded();
		handler.onAdDisplayed();
		handler.onAdClosed();
		handler.onAdError(7);
		// 9 = 3 start-up events + 1 refused show + the 5 hand-fired events, in the order they were
		// fired.
		assertEquals(Arrays.asList("onVideoAvailabilityChanged(false)", "onInterstitialLoadFailed(509, No fill)",
				"onAdNotAvailable()", "onAdNotAvailable()", "onAdAvailable()", "onAdLoaded()", "onAdDisplayed()",
				"onAdClosed()", "onAdError(7)"), engineCalls(9));
	}
}
