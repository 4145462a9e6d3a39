// Stand-in for libVLC's Media: a location and what opening it tells. It decodes nothing: parse() opens
// the location (a file path or file URI, a content URI through the app's ContentResolver, or an
// http/https URL) and reads the duration and track count from an MP4 header; any other stream opens
// with its length unknown (0). A location that can't be opened fails to parse. Playlists and tags are
// not read. Each state change the player makes is reported to the media's listener on the main looper.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.videolan.libvlc.util.VLCUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class Media {
    /** Top-level boxes that an MP4 file starts with. */
    private static final List<String> MP4_BOXES = Arrays.asList("ftyp", "moov", "mdat", "free", "skip", "wide");

    final LibVLC libVLC;
    private final Uri uri;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private int state = State.NothingSpecial;
    private long duration;
    private int trackCount;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    /** A path, or any location string, as VLCUtil.UriFromMrl reads it. */
    public Media(LibVLC libVLC, String path) {
        // Any string with a scheme is read as a URI here; libVLC's own constructor opens the
        // string as a local file path.
        this(libVLC, VLCUtil.UriFromMrl(path));
    }

    public Uri getUri() {
        return uri;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** Opens the location and reads its header; false when it can't be opened. */
    public boolean parse() {
        try {
            readHeader();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Duration in ms from the last parse, 0 when unknown. */
    long getDuration() {
        return duration;
    }

    public int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
        final Event event = new Event(Event.StateChanged);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onEvent(event);
            }
        });
    }

    public MediaList subItems() {
        return new MediaList();
    }

    /** No tags are read. */
    public String getMeta(int id) {
        return null;
    }

    public int getTrackCount() {
        return trackCount;
    }

    /** No subtitle or audio slaves are ever added. */
    public Slave[] getSlaves() {
        return new Slave[0];
    }

    /** Nothing native to free. */
    public void release() {
    }

    private void readHeader() throws IOException {
        duration = 0;
        trackCount = 0;
        BufferedInputStream in = new BufferedInputStream(open());
        try {
            byte[] head = new byte[8];
            in.mark(head.length);
            int n = 0;
            while (n < head.length) {
                int r = in.read(head, n, head.length - n);
                if (r < 0) break;
                n += r;
            }
            in.reset();
            // Not an MP4 file (a playlist, another container): it opens, with its length unknown.
            if (n < head.length || !MP4_BOXES.contains(new String(head, 4, 4, StandardCharsets.US_ASCII))) return;
            IsoFile isoFile = new IsoFile(Channels.newChannel(in));
            MovieBox movie = isoFile.getMovieBox();
            if (movie == null) return;
            // Counts MP4 trak boxes only, so other containers report 0 tracks, where libVLC counts
            // each stream it finds.
            trackCount = movie.getBoxes(TrackBox.class).size();
            MovieHeaderBox header = movie.getMovieHeaderBox();
            if (header != null && header.getTimescale() > 0) {
                duration = header.getDuration() * 1000 / header.getTimescale();
            }
        } finally {
            in.close();
        }
    }

    private InputStream open() throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        if ("content".equals(scheme)) {
            InputStream in = libVLC.context.getContentResolver().openInputStream(uri);
            if (in == null) throw new FileNotFoundException(uri.toString());
            return in;
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            URLConnection connection = new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // An error status throws here.
            return connection.getInputStream();
        }
        throw new IOException("No access to " + uri);
    }

    /**
     * These numbers are not libVLC's; compare states by name only.
     */
    public static class State {
        public static final int NothingSpecial = 0;
        public static final int Opening = 1;
        public static final int Playing = 2;
        public static final int Paused = 3;
        public static final int Stopped = 4;
        public static final int Ended = 5;
        public static final int Error = 6;
    }

    public static class Event extends VLCEvent {
        public static final int StateChanged = 0;

        Event(int type) {
            super(type);
        }
    }

    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    public static class Slave {
    }
}
