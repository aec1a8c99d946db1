// Stand-in for the ad SDK's request builder.
package com.google.android.gms.ads.c_2;

import com.google.android.gms.ads.AdRequest;

public class a {

	public AdRequest a() {
		return new AdRequest.Builder().build();
	}
}
