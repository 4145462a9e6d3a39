// Stand-in for Google Mobile Ads' NativeAdOptions: holds the image orientation and video options.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoOptions;

public final class NativeAdOptions {
    public static final int ORIENTATION_PORTRAIT = 1;

    private final int imageOrientation;
    private final VideoOptions videoOptions;

    private NativeAdOptions(int imageOrientation, VideoOptions videoOptions) {
        this.imageOrientation = imageOrientation;
        this.videoOptions = videoOptions;
    }

    public static final class Builder {
        private int imageOrientation;
        private VideoOptions videoOptions;

        public Builder setImageOrientation(int imageOrientation) {
            this.imageOrientation = imageOrientation;
            return this;
        }

        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(imageOrientation, videoOptions);
        }
    }
}
