// Stand-in for the VR video library's player (k) and its builder. It renders nothing: it keeps the
// display and projection modes it is given, passes a tap on its view to the gesture callback, and once
// the view is on screen hands the surface callback a Surface to play into, so playback can start.
package com.a.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

public class k {
    /** Gesture callback: a tap on the view. */
    public interface e {
        void a(MotionEvent event);
    }

    /** Told which sensor an interactive mode lacks; the stand-in asks for no sensor. */
    public interface f {
        void a(int sensor);
    }

    /** Surface callback: the Surface that video goes to. */
    public interface g {
        void a(Surface surface);
    }

    private int displayMode;
    private int projectionMode;
    private View view;
    private SurfaceTexture texture;
    private Surface surface;
    private boolean destroyed;

    public static Builder d(Context context) {
        return new Builder(context);
    }

    private k(Builder builder, View view) {
        this.displayMode = builder.displayMode;
        this.projectionMode = builder.projectionMode;
        this.view = view;
        final e gestureListener = builder.gestureListener;
        final g surfaceListener = builder.surfaceListener;
        if (gestureListener != null) {
            final GestureDetector detector = new GestureDetector(builder.context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent event) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    gestureListener.a(event);
                    return true;
                }
            });
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return detector.onTouchEvent(event);
                }
            });
        }
        // View.post runs once the view is attached, as a surface exists only on screen.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || surfaceListener == null) return;
                texture = new SurfaceTexture(0);
                surface = new Surface(texture);
                surfaceListener.a(surface);
            }
        });
    }

    /** The display mode (101 normal, 102 glasses). */
    public int e() {
        return displayMode;
    }

    /** The projection mode. */
    public int f() {
        return projectionMode;
    }

    public void a(Activity activity, int displayMode) {
        this.displayMode = displayMode;
    }

    public void b(Activity activity, int projectionMode) {
        this.projectionMode = projectionMode;
    }

    // Nothing is drawn, so the view resets and drawing options below change nothing.
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void a(boolean enabled) {
    }

    public void c(boolean enabled) {
    }

    // Lifecycle: configuration change, resume and pause have nothing to redraw or pause.
    public void a(Activity activity) {
    }

    public void b(Activity activity) {
    }

    public void c(Activity activity) {
    }

    /** Destroy: stops listening to the view and frees the Surface. */
    public void d() {
        destroyed = true;
        if (view != null) view.setOnTouchListener(null);
        view = null;
        if (surface != null) surface.release();
        if (texture != null) texture.release();
        surface = null;
        texture = null;
    }

    public static class Builder {
        private final Context context;
        private int displayMode;
        private int projectionMode;
        private e gestureListener;
        private g surfaceListener;

        private Builder(Context context) {
            this.context = context;
        }

        /** Display mode. */
        public Builder a(int displayMode) {
            this.displayMode = displayMode;
            return this;
        }

        /** Interactive mode: the stand-in reads no sensor, so it has no effect. */
        public Builder b(int interactiveMode) {
            return this;
        }

        /** Projection mode. */
        public Builder c(int projectionMode) {
            this.projectionMode = projectionMode;
            return this;
        }

        public Builder a(boolean enabled) {
            return this;
        }

        public Builder b(boolean enabled) {
            return this;
        }

        public Builder a(e gestureListener) {
            this.gestureListener = gestureListener;
            return this;
        }

        public Builder a(g surfaceListener) {
            this.surfaceListener = surfaceListener;
            return this;
        }

        /** No sensor is asked for, so nothing is ever unsupported. */
        public Builder a(f notSupportedListener) {
            return this;
        }

        /** Pinch settings; there is nothing to zoom. */
        public Builder a(com.a.a.b.h pinchConfig) {
            return this;
        }

        /** Director factory; there is no camera to direct. */
        public Builder a(b_2 directorFactory) {
            return this;
        }

        /** Distortion settings; nothing is drawn. */
        public Builder a(com.a.a.b.a_2 config) {
            return this;
        }

        /** Builds the player over its view. */
        public k a(View view) {
            return new k(this, view);
        }
    }
}
