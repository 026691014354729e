// Stand-in for the ads SDK's load callback (play-services-ads is not served here).
package com.google.android.gms.ads.interstitial;

public abstract class InterstitialAdLoadCallback {

	public void onAdLoaded(InterstitialAd ad) {
	}
}
