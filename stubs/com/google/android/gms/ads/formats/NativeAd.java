// Stand-in for Google Mobile Ads' NativeAd: the base of the native formats, with its image asset.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract void destroy();

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
