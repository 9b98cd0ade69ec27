package io.presage;

/** Stand-in for the Presage SDK's ad events. */
public interface IADHandler {
	void onAdAvailable();

	void onAdNotAvailable();

	void onAdLoaded();

	void onAdClosed();

	void onAdError(int code);

	void onAdDisplayed();
}
