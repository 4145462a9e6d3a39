// Stand-in for Google Mobile Ads' AdListener: the callback that hears how a request ended.
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * Only the failure callback exists here; Google's AdListener also has onAdLoaded and others.
     */
    public void onAdFailedToLoad(int errorCode) {
    }
}
