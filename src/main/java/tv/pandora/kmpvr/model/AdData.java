/*
 * Pairs a Google Mobile Ads AdLoader with the native ad it delivers. buildLoader configures a
 * loader for native app-install ads with portrait images and muted-start video, starts a load at
 * once and returns the loader so the caller can wrap it in an AdData. The loaded ad arrives
 * through the caller's listener and is stored with setAppInstallAd. isAdReady reports true only
 * when a wrapper exists, its loader is no longer loading and it holds an app-install or content
 * ad.
 */
package tv.pandora.kmpvr.model;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import tv.pandora.kmpvr.GlobalApplication;
import tv.pandora.kmpvr.ads.AdUnitIds;

public class AdData {
    AdLoader loader;
    NativeAppInstallAd appInstallAd;
    NativeContentAd contentAd;

    public AdData(AdLoader loader) {
        this.loader = loader;
    }

    public static AdLoader buildLoader(NativeAppInstallAd.OnAppInstallAdLoadedListener listener, AdListener adListener) {
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT)
                .setVideoOptions(videoOptions)
                .build();
        // Uses the application instance as the context, and the native ad unit id from AdUnitIds.
        AdLoader loader = new AdLoader.Builder(GlobalApplication.getInstance(), AdUnitIds.nativeAdUnitId)
                .forAppInstallAd(listener)
                .withAdListener(adListener)
                .withNativeAdOptions(adOptions)
                .build();
        // The request is sent before the loader is returned, so the listener may be called while
        // the caller is still wrapping the loader.
        loader.loadAd(createAdRequestBuilder()
                .build());
        return loader;
    }

    public static boolean isAdReady(AdData adData) {
        // A finished loader with no ad stored, for example after a failed load, still counts as
        // not ready.
        return adData != null && adData.getLoader() != null && !adData.getLoader().isLoading() && (adData.getAppInstallAd() != null || adData.getContentAd() != null);
    }

    private static AdRequest.Builder createAdRequestBuilder() {
        return new AdRequest.Builder();
    }


    public AdLoader getLoader() {
        return loader;
    }

    /**
     * Destroys the content ad and any earlier app-install ad before storing the new one. Each
     * destroy is in its own try, so an exception from one does not stop the other or the
     * assignment.
     */
    public void setAppInstallAd(NativeAppInstallAd appInstallAd) {
        try {
            if (contentAd != null) {
                contentAd.destroy();
            }
            contentAd = null;
        } catch (Exception e) {
        }
        try {
            if (this.appInstallAd != null) {
                this.appInstallAd.destroy();
            }
            this.appInstallAd = null;
        } catch (Exception e) {
        }
        this.appInstallAd = appInstallAd;
    }

    public NativeContentAd getContentAd() {
        return contentAd;
    }

    public NativeAppInstallAd getAppInstallAd() {
        return appInstallAd;
    }
}
