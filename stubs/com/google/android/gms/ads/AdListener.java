// Stand-in for the ad SDK's listener: the stand-in ads never call it.
package com.google.android.gms.ads;

public class AdListener {

	/** An ad loaded. */
	public void a() {
	}

	/** An ad closed. */
	public void b() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
