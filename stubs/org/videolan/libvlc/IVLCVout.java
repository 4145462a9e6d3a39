// Stand-in for libVLC's IVLCVout: where the player's video and subtitles would be drawn.
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Declares only part of libVLC's IVLCVout; methods such as areViewsAttached are missing.
 */
public interface IVLCVout {
    void setVideoSurface(Surface surface, SurfaceHolder holder);

    void setSubtitlesView(SurfaceView view);

    void setWindowSize(int width, int height);

    void attachViews(OnNewVideoLayoutListener listener);

    void detachViews();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    interface Callback {
        void onSurfacesCreated(IVLCVout vout);

        void onSurfacesDestroyed(IVLCVout vout);
    }

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }
}
