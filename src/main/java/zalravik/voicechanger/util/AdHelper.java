/*
 * Keeps one shared interstitial ad and loads banners through the Google Mobile Ads SDK. init
 * creates the interstitial and starts its first load, and each listener reloads it after a failed
 * load or after it is closed, so a later showInterstitial can find it ready. showInterstitial
 * throws if init has not run. While no ad is loaded it shows nothing and never calls the callback,
 * so isReady lets callers check first. Banners load on request and become visible once their ad
 * arrives.
 */
package zalravik.voicechanger.util;

import android.app.Activity;
import android.view.View;

import zalravik.voicechanger.AdUnitIds;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Helper class deal with AdMob.
 */

public class AdHelper {

    public static String adUnitId = AdUnitIds.adUnitId;

    /**
     * Null until init runs; every static method and InterstitialListener, through
     * loadInterstitial, share this one instance.
     */
    private static InterstitialAd interstitial;

    public static void init(Activity activity) {
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(adUnitId);
        // Without a caller yet, so that a failed first load is retried too.
        interstitial.setAdListener(new InterstitialListener(null));
        loadInterstitial();
    }

    public static void showInterstitial(AdCallback callback) {
        if (interstitial == null) {
            throw new ExceptionInInitializerError("Initial method should be called beforehand.");
        }
        if (interstitial.isLoaded()) {
            // The listener is swapped on each show so that this caller's callback runs when the ad
            // closes, after the next load has been started.
            interstitial.setAdListener(new InterstitialListener(callback));
            interstitial.show();
        }
    }

    public static void loadBanner(AdView banner) {
        if(banner != null) {
            banner.loadAd(new AdRequest.Builder().build());
            // The banner is made visible only from onAdLoaded, so a banner whose ad never loads
            // keeps whatever visibility it had.
            banner.setAdListener(new BannerListener(banner));
        }
    }

    public static boolean isReady() {
        return interstitial != null && interstitial.isLoaded();
    }

    private static void loadInterstitial() {
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    public interface AdCallback {
        void onAdClosed();
    }

    static class BannerListener extends AdListener {

        private final AdView banner;

        BannerListener(AdView ad) {
            banner = ad;
        }

        @Override
        public void onAdLoaded() {
            if (banner != null) {
                banner.setVisibility(View.VISIBLE);
            }
            super.onAdLoaded();
        }
    }

    static class InterstitialListener extends AdListener {

        private final AdCallback callback;

        InterstitialListener(AdCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
            // Reloads immediately on every failure, with no delay or retry limit.
            loadInterstitial();
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            loadInterstitial();
            // The callback is null for the listener set by init, so closing then only triggers the
            // reload.
            if (callback != null) {
                callback.onAdClosed();
            }
        }
    }
}
