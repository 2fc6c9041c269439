/*
 * Stand-in for the AppBrain ad service: maybeShowInterstitial shows nothing.
 */
package com.appbrain;

import android.app.Activity;

public class AppBrain {
	private static final Ads ads = new Ads();

	public static Ads getAds() {
		return ads;
	}

	public static class Ads {
		public void maybeShowInterstitial(Activity activity) {
		}
	}
}
