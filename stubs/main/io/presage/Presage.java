package io.presage;

import android.content.Context;

/**
 * Stand-in for the Presage ad SDK, which no registry here serves: an ad network with no fill.
 * Nothing can be shown; load and show answer through the handler that no ad is available.
 */
public class Presage {
	private static final Presage instance = new Presage();

	public static Presage getInstance() {
		return instance;
	}

	public void setContext(Context context) {
	}

	public void start() {
	}

	public void load(IADHandler handler) {
		handler.onAdNotAvailable();
	}

	public boolean canShow() {
		return false;
	}

	public void show(IADHandler handler) {
		handler.onAdNotAvailable();
	}
}
