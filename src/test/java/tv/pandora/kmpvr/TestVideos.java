/*
 * Builds a minimal MP4 that holds only an ftyp box and a moov box, with no media data, so any
 * reader of the file sees just the stored duration and rotation. write creates the parent folder,
 * then builds the movie, track and media headers from one timestamp and one duration. It nests
 * them as moov > trak > mdia, puts the ftyp box in front, and writes the container through the
 * file's channel.
 */
package tv.pandora.kmpvr;

import org.mp4parser.BasicContainer;
import org.mp4parser.boxes.iso14496.part12.FileTypeBox;
import org.mp4parser.boxes.iso14496.part12.HandlerBox;
import org.mp4parser.boxes.iso14496.part12.MediaBox;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.support.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;

/** Writes small MP4 files (header boxes only: a duration and a video track's rotation) for tests and the start. */
public class TestVideos {

    /**
     * Returns the same File it was given. Any rotation other than 90, 180 or 270 (0, 45 or -90,
     * for example) gets the identity matrix.
     */
    public static File write(File file, long durationMs, int rotation) throws IOException {
        // The file needs a parent path, because getParentFile is null for a bare name. The result
        // of mkdirs is not checked, so a folder that can't be made only shows up as a failure when
        // the stream opens.
        file.getParentFile().mkdirs();
        Date now = new Date();
        MovieHeaderBox mvhd = new MovieHeaderBox();
        // With 1000 units per second, durationMs is stored unchanged: 120000 reads as 120 seconds.
        mvhd.setTimescale(1000);
        mvhd.setDuration(durationMs);
        mvhd.setCreationTime(now);
        mvhd.setModificationTime(now);
        // The only track written has id 1, so the next free id is 2.
        mvhd.setNextTrackId(2);
        TrackHeaderBox tkhd = new TrackHeaderBox();
        tkhd.setTrackId(1);
        tkhd.setDuration(durationMs);
        tkhd.setCreationTime(now);
        tkhd.setModificationTime(now);
        // Example: 180 selects ROTATE_180, and 270 selects ROTATE_270.
        tkhd.setMatrix(rotation == 90 ? Matrix.ROTATE_90 : rotation == 180 ? Matrix.ROTATE_180
                : rotation == 270 ? Matrix.ROTATE_270 : Matrix.ROTATE_0);
        MediaHeaderBox mdhd = new MediaHeaderBox();
        mdhd.setTimescale(1000);
        mdhd.setDuration(durationMs);
        mdhd.setCreationTime(now);
        mdhd.setModificationTime(now);
        HandlerBox hdlr = new HandlerBox();
        // The handler type "vide" is what marks this lone track as a video track.
        hdlr.setHandlerType("vide");
        MediaBox mdia = new MediaBox();
        mdia.addBox(mdhd);
        mdia.addBox(hdlr);
        TrackBox trak = new TrackBox();
        trak.addBox(tkhd);
        trak.addBox(mdia);
        MovieBox moov = new MovieBox();
        moov.addBox(mvhd);
        moov.addBox(trak);
        BasicContainer container = new BasicContainer();
        // The ftyp box must come before moov. Its major brand is isom, with minor version 0 and
        // isom as the only compatible brand.
        container.addBox(new FileTypeBox("isom", 0, Collections.singletonList("isom")));
        container.addBox(moov);
        // Closing the stream also closes the channel that writeContainer used.
        try (FileOutputStream out = new FileOutputStream(file)) {
            container.writeContainer(out.getChannel());
        }
        return file;
    }
}
