// Stand-in for the Heyzap ad SDK's interstitial, which is not served here: it shows no ad.
package com.heyzap.sdk.ads;

import android.app.Activity;

public class InterstitialAd {
	public static void display(Activity activity) {
	}
}
