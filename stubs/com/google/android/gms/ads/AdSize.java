// Stand-in for Google Mobile Ads' AdSize: only the smart banner size is asked for.
package com.google.android.gms.ads;

public final class AdSize {
    /** Full width; the height follows the screen (-2). */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
