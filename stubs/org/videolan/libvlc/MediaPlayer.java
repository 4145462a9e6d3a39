// Stand-in for libVLC's MediaPlayer. It decodes nothing. play() opens the media (Media.parse: a file
// or content URI at once, http/https on a worker thread) and reports MediaChanged (on the first play of
// a newly set media), Opening, then Playing, or EncounteredError when the media can't be opened; play()
// after pause() reports Playing again. pause() reports Paused, stop() Stopped, setPosition(f)
// PositionChanged and, once the position reaches 1.0, EndReached. Events reach the listener on the main
// looper, in that order. It keeps the media, the position, the length (read from an MP4 header, else 0)
// and the volume.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoOutput vout = new VideoOutput();
    private EventListener listener;
    private Media media;
    private boolean newMedia;
    private int state = Media.State.NothingSpecial;
    private float position;
    private long length;
    private int volume = 100;
    // Raised by every open, stop, setMedia, end and release, so the answer of an older open is dropped.
    private int openId;
    private boolean released;

    /**
     * The LibVLC argument is ignored; libVLC builds its native player from it.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public MediaPlayer(Media media) {
        setMedia(media);
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        openId++;
        this.media = media;
        newMedia = true;
        position = 0;
        length = 0;
        setState(Media.State.NothingSpecial);
    }

    public Media getMedia() {
        return media;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    /**
     * The position never advances on its own; only setPosition moves it, where libVLC sends
     * TimeChanged and PositionChanged while playing.
     */
    public void play() {
        if (released || media == null) return;
        if (state == Media.State.Opening || state == Media.State.Playing) return;
        if (state == Media.State.Paused) {
            setState(Media.State.Playing);
            post(new Event(Event.Playing));
            return;
        }
        if (newMedia) {
            newMedia = false;
            post(new Event(Event.MediaChanged));
        }
        position = 0;
        setState(Media.State.Opening);
        post(new Event(Event.Opening));
        final int id = ++openId;
        final Media opening = media;
        String scheme = opening.getUri().getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean opened = opening.parse();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onOpened(id, opened);
                        }
                    });
                }
            }).start();
        } else {
            onOpened(id, opening.parse());
        }
    }

    private void onOpened(int id, boolean opened) {
        if (released || id != openId) return;
        if (opened) {
            length = media.getDuration();
            setState(Media.State.Playing);
            post(new Event(Event.Playing));
        } else {
            setState(Media.State.Error);
            post(new Event(Event.EncounteredError));
        }
    }

    public void pause() {
        if (state != Media.State.Playing) return;
        setState(Media.State.Paused);
        post(new Event(Event.Paused));
    }

    public void stop() {
        if (released || state == Media.State.NothingSpecial || state == Media.State.Stopped) return;
        openId++;
        position = 0;
        setState(Media.State.Stopped);
        post(new Event(Event.Stopped));
    }

    public boolean isPlaying() {
        return state == Media.State.Playing;
    }

    /** A fraction of the length; only an opened media can seek. Reaching 1.0 ends it. */
    public void setPosition(float pos) {
        if (released || Float.isNaN(pos)) return;
        if (state != Media.State.Opening && state != Media.State.Playing && state != Media.State.Paused) return;
        position = Math.max(0f, Math.min(1f, pos));
        post(new Event(Event.PositionChanged, position));
        if (position >= 1f) {
            openId++;
            setState(Media.State.Ended);
            post(new Event(Event.EndReached));
        }
    }

    public float getPosition() {
        return position;
    }

    /** Length in ms, 0 while unknown. */
    public long getLength() {
        return length;
    }

    /**
     * Only stored, since nothing is heard; always returns 0, where libVLC returns -1 on failure.
     */
    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    /** Nothing is decoded, so there is no chapter. */
    public int getChapter() {
        return -1;
    }

    /** Nothing is decoded, so no video track is selected. */
    public int getVideoTrack() {
        return -1;
    }

    /** Drops every event not yet delivered; the player does nothing afterwards. */
    public void release() {
        released = true;
        openId++;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    private void setState(int state) {
        this.state = state;
        if (media != null) media.setState(state);
    }

    private void post(final Event event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released && listener != null) listener.onEvent(event);
            }
        });
    }

    /**
     * These numbers are not libVLC's, and Buffering, TimeChanged, SeekableChanged,
     * PausableChanged, Vout, ESAdded and ESDeleted are never posted here.
     */
    public static class Event extends VLCEvent {
        public static final int MediaChanged = 1;
        public static final int Opening = 2;
        public static final int Buffering = 3;
        public static final int Playing = 4;
        public static final int Paused = 5;
        public static final int Stopped = 6;
        public static final int EndReached = 7;
        public static final int EncounteredError = 8;
        public static final int TimeChanged = 9;
        public static final int PositionChanged = 10;
        public static final int SeekableChanged = 11;
        public static final int PausableChanged = 12;
        public static final int Vout = 13;
        public static final int ESAdded = 14;
        public static final int ESDeleted = 15;

        private final float positionChanged;

        Event(int type) {
            this(type, 0f);
        }

        Event(int type, float positionChanged) {
            super(type);
            this.positionChanged = positionChanged;
        }

        public float getPositionChanged() {
            return positionChanged;
        }
    }

    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    /** The video output: keeps the surface and views it is given and tells its callbacks when they attach. */
    private class VideoOutput implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private Surface surface;
        private SurfaceView subtitlesView;
        private int width;
        private int height;
        private boolean attached;

        @Override
        public void setVideoSurface(Surface surface, SurfaceHolder holder) {
            this.surface = surface;
        }

        @Override
        public void setSubtitlesView(SurfaceView view) {
            subtitlesView = view;
        }

        @Override
        public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * The layout listener is never called, since no video size is ever known here.
         */
        @Override
        public void attachViews(OnNewVideoLayoutListener listener) {
            if (attached) return;
            attached = true;
            for (Callback callback : new ArrayList<>(callbacks)) callback.onSurfacesCreated(this);
        }

        @Override
        public void detachViews() {
            if (!attached) return;
            attached = false;
            surface = null;
            subtitlesView = null;
            for (Callback callback : new ArrayList<>(callbacks)) callback.onSurfacesDestroyed(this);
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }
    }
}
