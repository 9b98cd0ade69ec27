/*
 * Links the IronSource ad SDK to native game code for interstitial and rewarded video ads through
 * one shared instance. init stores the activity, gives the GL surface view to both listeners,
 * registers them, initializes the SDK for both ad units and starts loading an interstitial. It
 * must run before any other method, since they use the stored activity or the SDK. Queries read
 * SDK state directly and show calls are posted to the UI thread. Each SDK callback is queued onto
 * the GL thread before it calls its native counterpart, so native code receives ad events on its
 * rendering thread.
 */
package com.lansaria;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;

public class SupersonicWrapper {

    private static SupersonicWrapper instance = new SupersonicWrapper();

    private Activity activity = null;

    public static SupersonicWrapper getInstance() {
        return instance;
    }

    public void init(Activity activity, GLSurfaceView glSurfaceView, String appKey) {
        this.activity = activity;
        interstitialListener.setGLSurfaceView(glSurfaceView);
        rewardedVideoListener.setGLSurfaceView(glSurfaceView);
        // Both listeners are registered before init runs, so they are in place for any callback
        // the SDK makes from then on.
        IronSource.setInterstitialListener(interstitialListener);
        IronSource.setRewardedVideoListener(rewardedVideoListener);
        IronSource.init(activity, appKey, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO);
        // Only the first interstitial is requested here; later loads happen only through
        // loadInterstitial.
        IronSource.loadInterstitial();
    }

    /**
     * onPause and onResume pass the activity saved by init to the SDK's lifecycle hooks, so they
     * need init to have run first.
     */
    public void onPause() {
        IronSource.onPause(activity);
    }

    public void onResume() {
        IronSource.onResume(activity);
    }

    InterstitialListener interstitialListener = new InterstitialListener();
    RewardedVideoListener rewardedVideoListener = new RewardedVideoListener();

    /**
     * Always returns true and does not ask the SDK.
     */
    public boolean isInitialized() {
        return true;
    }

    public boolean isRewardedVideoAvailable() {
        return IronSource.isRewardedVideoAvailable();
    }

    public boolean isRewardedVideoPlacementCapped(String placementName) {
        return IronSource.isRewardedVideoPlacementCapped(placementName);
    }

    public void showRewardedVideo(final String placementName) {
        // The show is posted to the UI thread so this method can be called from any thread; it
        // returns before the ad appears.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IronSource.showRewardedVideo(placementName);
            }
        });
    }

    public boolean isInterstitialReady() {
        return IronSource.isInterstitialReady();
    }

    public boolean isInterstitialPlacementCapped(String placementName) {
        return IronSource.isInterstitialPlacementCapped(placementName);
    }

    public void showInterstitial(final String placementName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IronSource.showInterstitial(placementName);
            }
        });
    }

    public void loadInterstitial() {
        IronSource.loadInterstitial();
    }


    /**
     * Each callback is posted with queueEvent to the GL thread and then sent on to the matching
     * native method, so setGLSurfaceView must have run first.
     */
    private class InterstitialListener implements com.ironsource.mediationsdk.sdk.InterstitialListener {

        private GLSurfaceView glSurfaceView;

        public void setGLSurfaceView(GLSurfaceView glSurfaceView) {
            this.glSurfaceView = glSurfaceView;
        }

        @Override
        public void onInterstitialAdReady() {
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    SupersonicWrapper.onInterstitialReady();
                }
            });
        }

        @Override
        public void onInterstitialAdLoadFailed(final IronSourceError supersonicError) {
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // The error is split into an int code and a String message inside the
                    // runnable, on the GL thread, because the native method takes only those plain
                    // values.
                    SupersonicWrapper.onInterstitialLoadFailed(supersonicError.getErrorCode(), supersonicError.getErrorMessage());
                }
            });
        }

        @Override
        public void onInterstitialAdOpened() {
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    SupersonicWrapper.onInterstitialOpen();
                }
            });
        }

        @Override
        public void onInterstitialAdClosed() {
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    SupersonicWrapper.onInterstitialClose();
                }
            });
        }

        @Override
        public void onInterstitialAdShowSucceeded() {
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    SupersonicWrapper.onInterstitialShowSuccess();
                }
            });
        }

        @Override
        public void onInterstitialAdShowFailed(final IronSourceError supersonicError) {
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    SupersonicWrapper.onInterstitialShowFailed(supersonicError.getErrorCode(), supersonicError.getErrorMessage());
                }
            });
        }

        @Override
        public void onInterstitialAdClicked() {
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    SupersonicWrapper.onInterstitialClick();
                }
            });
        }
    }

    /**
     * Passes rewarded video events on in the same way, except for clicks, which are dropped.
     */
    private class RewardedVideoListener implements com.ironsource.mediationsdk.sdk.RewardedVideoListener {

        private GLSurfaceView glSurfaceView;

        public void setGLSurfaceView(GLSurfaceView glSurfaceView) {
            this.glSurfaceView = glSurfaceView;
        }

        /**
         * Invoked when the RewardedVideo ad view has opened.
         */
        @Override
        public void onRewardedVideoAdOpened() {
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    SupersonicWrapper.onRewardedVideoAdOpen();
                }
            });
        }

        /*
         * Invoked when the RewardedVideo ad view is closed.
         */
        @Override
        public void onRewardedVideoAdClosed() {
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    SupersonicWrapper.onRewardedVideoAdClosed();
                }
            });
        }

        /**
         * Invoked when there is a change in the ad availability status.
         *
         * @param available true when rewarded videos are available, false otherwise.
         */
        @Override
        public void onRewardedVideoAvailabilityChanged(final boolean available) {
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // available is final, so the queued runnable delivers the value this callback
                    // received.
                    SupersonicWrapper.onVideoAvailabilityChanged(available);
                }
            });
        }

        /**
         * Invoked when the user completed the video and should be rewarded.
         *
         * @param placement the Placement the user completed a video from.
         */
        @Override
        public void onRewardedVideoAdRewarded(final Placement placement) {
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // The reward is sent as its placement name, reward name and amount, which are
                    // read from placement when the runnable runs on the GL thread.
                    SupersonicWrapper.onRewardedVideoAdRewarded(placement.getPlacementName(), placement.getRewardName(), placement.getRewardAmount());
                }
            });
        }

        /**
         * Invoked when a call to show a rewarded video has failed.
         * IronSourceError contains the reason for the failure.
         */
        @Override
        public void onRewardedVideoAdShowFailed(final IronSourceError supersonicError) {
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    SupersonicWrapper.onRewardedVideoShowFail(supersonicError.getErrorCode(), supersonicError.getErrorMessage());
                }
            });
        }

        /**
         * Invoked when the RewardedVideo ad view has been clicked; ignored.
         */
        @Override
        public void onRewardedVideoAdClicked(Placement placement) {

        }

        /**
         * Called each time a rewarded video is starting
         */
        @Override
        public void onRewardedVideoAdStarted() {
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    SupersonicWrapper.onVideoStart();
                }
            });
        }

        /**
         * Called each time a rewarded video has ended
         */
        @Override
        public void onRewardedVideoAdEnded() {
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    SupersonicWrapper.onVideoEnd();
                }
            });
        }
    }

    /**
     * These native handlers receive every forwarded event; JNI binds them to the loaded native
     * library.
     */
    private static native void onInterstitialLoadFailed(int errorCode, String errorMessage);

    private static native void onVideoEnd();

    private static native void onVideoStart();

    private static native void onInterstitialClick();

    private static native void onInterstitialClose();

    private static native void onInterstitialReady();

    private static native void onInterstitialOpen();

    private static native void onInterstitialShowSuccess();

    private static native void onInterstitialShowFailed(int errorCode, String errorMessage);

    private static native void onRewardedVideoAdClosed();

    private static native void onRewardedVideoAdOpen();

    private static native void onVideoAvailabilityChanged(boolean available);

    private static native void onRewardedVideoAdRewarded(String placementName, String rewardName, int rewardAmount);

    private static native void onRewardedVideoShowFail(int errorCode, String errorMessage);
}
