/*
 * Wraps the Presage ad library in one shared instance so native game code can start it, load and
 * show ads, and receive the results. init must run first: it gives the listener the GL surface
 * view and starts the library. onResume loads an ad and show displays one, and both pass the same
 * listener. Each listener callback is queued onto the GL thread with queueEvent and then calls the
 * matching native method, so native code receives ad events on its rendering thread.
 */
package com.lansaria;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import io.presage.IADHandler;
import io.presage.Presage;

public class PresageWrapper {

    private static PresageWrapper instance = new PresageWrapper();

    private Activity activity = null;

    public static PresageWrapper getInstance() {
        return instance;
    }

    /**
     * Must come before onResume and show, because listener callbacks use the surface view set
     * here.
     */
    public void init(Activity activity, GLSurfaceView glSurfaceView) {
        this.activity = activity;
        presageListener.setGLSurfaceView(glSurfaceView);
        Presage.getInstance().setContext(activity.getBaseContext());
        Presage.getInstance().start();
    }

    /**
     * Starts a new ad load on each resume, and the results arrive through presageListener.
     */
    public void onResume() {
        Presage.getInstance().load(presageListener);
    }

    public boolean canShow() {
        return Presage.getInstance().canShow();
    }

    public void show() {
        Presage.getInstance().show(presageListener);
    }

    PresageListener presageListener = new PresageListener();

    private class PresageListener implements IADHandler {
        private GLSurfaceView glSurfaceView;

        public void setGLSurfaceView(GLSurfaceView glSurfaceView) {
            this.glSurfaceView = glSurfaceView;
        }

        @Override
        public void onAdAvailable() {
            // queueEvent runs the runnable on the GL thread, not on the thread that delivered this
            // callback.
            glSurfaceView.queueEvent(new Runnable() {
                public void run() {
                    PresageWrapper.onAdAvailable();
                }
            });
        }

        public void onAdLoaded() {
            glSurfaceView.queueEvent(new Runnable() {
                public void run() {
                    PresageWrapper.onAdLoaded();
                }
            });
        }

        public void onAdNotAvailable() {
            glSurfaceView.queueEvent(new Runnable() {
                public void run() {
                    PresageWrapper.onAdNotAvailable();
                }
            });
        }

        public void onAdClosed() {
            glSurfaceView.queueEvent(new Runnable() {
                public void run() {
                    PresageWrapper.onAdClosed();
                }
            });
        }

        @Override
        public void onAdError(final int code) {
            glSurfaceView.queueEvent(new Runnable() {
                public void run() {
                    // code is final so that the queued runnable can capture it.
                    PresageWrapper.onAdError(code);
                }
            });
        }

        public void onAdDisplayed() {
            glSurfaceView.queueEvent(new Runnable() {
                public void run() {
                    PresageWrapper.onAdDisplayed();
                }
            });
        }
    }

    private static native void onAdAvailable();

    private static native void onAdError(int code);

    private static native void onAdNotAvailable();

    private static native void onAdDisplayed();

    private static native void onAdLoaded();

    private static native void onAdClosed();
}
