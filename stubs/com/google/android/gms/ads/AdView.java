// Stand-in for the ad SDK's banner view: a plain view that never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Unlike the SDK, no constructor takes only a context.
 */
public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}

	/** No ad ever fills, so no listener is called. */
	public void loadAd(AdRequest request) {
	}

	public void setAdListener(AdListener listener) {
	}
}
