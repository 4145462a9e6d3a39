// Stand-in for FFmpegMediaMetadataRetriever (wseemann.media): reads an MP4 file's duration and
// rotation through isoparser; it decodes no frames.
package wseemann.media;

import android.graphics.Bitmap;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.support.Matrix;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads an MP4 header when a path is set, keeping the duration in ms and the first video track's
 * rotation, and returns them by key.
 */
public class FFmpegMediaMetadataRetriever {
    public static final String METADATA_KEY_DURATION = "duration";
    public static final int OPTION_CLOSEST_SYNC = 2;

    private final HashMap<String, String> metadata = new HashMap<>();

    public void setDataSource(String path) throws IllegalArgumentException {
        metadata.clear();
        try (IsoFile isoFile = new IsoFile(path)) {
            MovieBox movie = isoFile.getMovieBox();
            if (movie == null) {
                throw new IllegalArgumentException("no movie box in " + path);
            }
            MovieHeaderBox header = movie.getMovieHeaderBox();
            if (header != null && header.getTimescale() > 0) {
                metadata.put(METADATA_KEY_DURATION, String.valueOf(header.getDuration() * 1000 / header.getTimescale()));
            }
            for (TrackBox track : movie.getBoxes(TrackBox.class)) {
                if (track.getTrackHeaderBox() != null && track.getMediaBox() != null && track.getMediaBox().getHandlerBox() != null
                        && "vide".equals(track.getMediaBox().getHandlerBox().getHandlerType())) {
                    metadata.put("rotate", String.valueOf(degrees(track.getTrackHeaderBox().getMatrix())));
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("cannot read " + path, e);
        }
    }

    private static int degrees(Matrix matrix) {
        if (Matrix.ROTATE_90.equals(matrix)) return 90;
        if (Matrix.ROTATE_180.equals(matrix)) return 180;
        if (Matrix.ROTATE_270.equals(matrix)) return 270;
        return 0;
    }

    public String extractMetadata(String key) {
        return metadata.get(key);
    }

    /**
     * Always null in this stub, whereas the real FFmpegMediaMetadataRetriever decodes and returns
     * a frame near timeUs.
     */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        return null;
    }

    public void release() {
        metadata.clear();
    }
}
