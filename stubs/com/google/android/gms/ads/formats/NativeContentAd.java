// Stand-in for Google Mobile Ads' content native ad. The stand-in never serves one.
package com.google.android.gms.ads.formats;

public abstract class NativeContentAd extends NativeAd {
}
