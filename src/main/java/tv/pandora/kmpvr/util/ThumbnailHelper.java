/*
 * Reads video metadata with FFmpegMediaMetadataRetriever and writes it back onto a MediaItem;
 * createThumbnail also grabs one frame and saves it as a JPEG. Each method opens its own retriever
 * on the item's path and releases it in a finally block, swallowing exceptions, so callers see
 * results only through the item's setters and the boolean return. Rotation found while
 * thumbnailing is also stored through DbManager, keyed by the path.
 */
package tv.pandora.kmpvr.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import tv.pandora.kmpvr.db.DbManager;
import tv.pandora.kmpvr.model.MediaItem;
import wseemann.media.FFmpegMediaMetadataRetriever;

public class ThumbnailHelper {

	/**
	 * Any failure, including a missing duration tag that makes parseLong throw, leaves the item's
	 * duration unchanged; only a positive value is written.
	 */
	public static void readDuration(Context context, MediaItem videoItem) {
		FFmpegMediaMetadataRetriever mediaMetadataRetriever = null;
		try {
			try {
				mediaMetadataRetriever = new FFmpegMediaMetadataRetriever();
				mediaMetadataRetriever.setDataSource(videoItem.getPath());
				long duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION));
				if (duration > 0) {
					videoItem.setDuration(duration);
				}
			} catch (Exception e) {
			}
		} finally {
			try {
				if (mediaMetadataRetriever != null) {
					mediaMetadataRetriever.release();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The thumbnailFile argument is used directly as the output file path, not as a directory holding
	 * the file.
	 */
	public static boolean createThumbnail(Context context, MediaItem videoItem, File thumbnailFile) {
		FFmpegMediaMetadataRetriever mediaMetadataRetriever = null;
		Bitmap bitmap = null;
		try {
			try {
				mediaMetadataRetriever = new FFmpegMediaMetadataRetriever();
				mediaMetadataRetriever.setDataSource(videoItem.getPath());

				String rotateTag = mediaMetadataRetriever.extractMetadata("rotate");
				try {
					DebugLog.logDebug("munx", "VIDEO rotation 1 :" + videoItem.getPath() + "//" + rotateTag);
					// A missing or non-numeric rotate tag leaves rotation at 0, and that 0 is
					// still set on the item and stored in the database.
					long rotation = 0;
					try {
						rotation = Long.parseLong(rotateTag);
					} catch (Exception e) {
					}
					videoItem.setRotation(rotation);
					DbManager.getInstance(context).storeRotation(videoItem.getPath(), rotation);
					DebugLog.logDebug("munx", "VIDEO rotation 2 :" + rotation);
				} catch (Exception e) {
				}

				// A missing or unparsable duration counts as 0, so the first frame is still taken.
				long duration = 0;
				try {
					duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION));
				} catch (Exception e) {
				}
				if (duration > 0) {
					videoItem.setDuration(duration);
				}

				// The same number is compared with the duration and passed as the frame time: a
				// duration of 12000 asks for the frame at 5000, while 4000 or an unknown 0 asks
				// for the frame at 0.
				long frameTime = 5000;
				if (duration <= 5000) {
					frameTime = 0;
				}
				try {
					bitmap = mediaMetadataRetriever.getFrameAtTime(frameTime, FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC);
				} catch (Exception e) {
				}
				// The retry at 0 covers both a null result and a thrown exception from the first
				// grab; if this call throws, the outer catch leaves bitmap null.
				if (bitmap == null) {
					bitmap = mediaMetadataRetriever.getFrameAtTime(0, FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC);
				}
			} catch (Exception e) {
			}
		} finally {
			try {
				if (mediaMetadataRetriever != null) {
					mediaMetadataRetriever.release();
				}
			} catch (Exception e) {
				// A failing release makes the method report false without writing the file, even
				// when a frame was captured.
				return false;
			}
		}

		boolean saved = false;
		if (thumbnailFile != null) {
			try {
				String path = thumbnailFile.getAbsolutePath();
				// The thumbnail path is set on the item only after the JPEG has been written.
				if (null != videoItem && null != bitmap && saveJpeg(bitmap, path)) {
					videoItem.setThumbnail(path);
					saved = true;
				}
			} catch (Exception e) {
			}
		}

		// Recycling must come after saveJpeg, since compressing a recycled bitmap would fail.
		if (null != bitmap) {
			try {
				bitmap.recycle();
			} catch (Exception e) {
			}
		}
		return saved;
	}

	/**
	 * Writes at JPEG quality 100, overwriting any file at the path, and returns true once the
	 * stream closes without an IOException.
	 */
	public static boolean saveJpeg(Bitmap bitmap, String path) {
		try {
			FileOutputStream fos = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			DebugLog.logDebug("FileNotFoundException", e.getMessage());
		} catch (IOException e) {
			DebugLog.logDebug("IOException", e.getMessage());
		}
		return false;
	}
}
