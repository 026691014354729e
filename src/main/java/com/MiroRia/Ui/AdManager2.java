package com.MiroRia.Ui;

import android.content.Context;

import com.MiroRia.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Keeps the interstitial ad that the close button shows.
 */
public class AdManager2 {

	private static InterstitialAd interstitialAd;

	public static void createAd(Context context) {
		InterstitialAd.load(context, context.getString(R.string.interstitial_ad_unit_id),
				new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd ad) {
						interstitialAd = ad;
					}
				});
	}

	/** The loaded ad, or null while none is loaded. */
	public static InterstitialAd getAd() {
		return interstitialAd;
	}
}
