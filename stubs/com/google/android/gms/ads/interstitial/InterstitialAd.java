// Stand-in for the ads SDK's InterstitialAd (play-services-ads is not served here): there is no ad
// network, so load hands back an ad at once and show only logs.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {

	private final String adUnitId;

	private InterstitialAd(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public static void load(Context context, String adUnitId, AdRequest request,
			InterstitialAdLoadCallback callback) {
		callback.onAdLoaded(new InterstitialAd(adUnitId));
	}

	public void show(Activity activity) {
		Log.i("InterstitialAd", "stand-in: no ad shown for " + adUnitId);
	}
}
