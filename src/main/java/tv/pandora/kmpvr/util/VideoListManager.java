/*
 * Builds per-folder video lists from MediaStore on a background AsyncTask and keeps such lists
 * ordered, with placeholder rows, for a RecyclerView. loadVideos starts a scan; the task groups
 * rows by parent directory, sorts each group with titleComparator and hands the map to the
 * callback in onPostExecute. The other static methods strip placeholder rows (types 775, 777, 778,
 * 779), re-sort, then re-insert placeholders at the head and tail; insertSpecialItems also tells
 * the adapter about each change. Ordering follows MainActivity.getSortType(), which is read on
 * every comparison.
 */
package tv.pandora.kmpvr.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import tv.pandora.kmpvr.db.DbManager;
import tv.pandora.kmpvr.model.MediaItem;
import tv.pandora.kmpvr.ui.MainActivity;

public class VideoListManager {

	/**
	 * Called once per scan from onPostExecute, even when the query failed, so the map can be empty
	 * or hold only the rows read before an error.
	 */
	public interface LoadCallback {
		void onLoaded(HashMap<String, ArrayList<MediaItem>> videosByFolder);
	}

	public static void loadVideos(Context context, LoadCallback callback) {
		// Each call starts a fresh task with its own map, so overlapping scans never share
		// results.
		new VideoScanTask(context, callback).execute();
	}

	private static class VideoScanTask extends AsyncTask<Void, Void, Void> {

		private Context context;
		private LoadCallback callback;
		private Cursor cursor;
		/**
		 * Filled only in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * writes visible on the main thread.
		 */
		HashMap<String, ArrayList<MediaItem>> videosByFolder = new HashMap<String, ArrayList<MediaItem>>();

		public VideoScanTask(Context context, LoadCallback callback) {
			this.context = context;
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... params) {
			scanInBackground(params);
			return null;
		}

		protected Void scanInBackground(Void... params) {
			try {
				Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				String[] projection = new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DURATION,
						MediaStore.Video.Media.TITLE};
				ContentResolver resolver = context.getContentResolver();
				// Rows arrive newest _ID first, but the final order within each folder is set
				// afterwards by sortByMode.
				cursor = resolver.query(uri, projection, null, null, MediaStore.Video.Media._ID + " DESC ");

				int idDataColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
				int pathDataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
				int dateDataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
				int nameColumn = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
				int durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
				if (null != cursor) {
					while (cursor.moveToNext()) {
						try {
							int videoId = cursor.getInt(idDataColumn);
							String path = cursor.getString(pathDataColumn);
							String name = cursor.getString(nameColumn);
							long duration = cursor.getLong(durationColumn);
							// DATE_ADDED is in seconds and is scaled to milliseconds, e.g. 1700
							// becomes 1700000.
							long dateAdded = cursor.getLong(dateDataColumn) * 1000;
							File file = new File(path);
							// Folder key is the parent directory's absolute path; a path with no
							// parent throws here and the inner catch skips just that row.
							String parentAbsolutePath = file.getParentFile().getAbsolutePath();
							DebugLog.logDebug("VIDEOw", videoId + " /// " + dateAdded + " /// " + path);
							MediaItem videoItem;
							ArrayList<MediaItem> mediaItems = videosByFolder.get(parentAbsolutePath);
							// The first video of a folder creates and registers its list; both
							// branches build the item the same way.
							if (mediaItems == null) {
								mediaItems = new ArrayList<>();
								videoItem = new MediaItem();
								videoItem.setId(videoId);
								videoItem.setPath(path);
								videoItem.setType(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
								videoItem.setDate(dateAdded);
								videoItem.setDuration(duration);
								// Title falls back from the MediaStore TITLE to the file name,
								// then to the whole path.
								if (!TextUtils.isEmpty(name)) {
									videoItem.setTitle(name);
								} else {
									try {
										name = new File(path).getName();
										videoItem.setTitle(name);
									} catch (Exception e) {
										videoItem.setTitle(path);
									}
								}
								// A title from the first saved seek entry for this path overrides
								// the MediaStore title.
								ArrayList<MediaItem> savedSeeks = DbManager.getInstance(context).getSeeks(videoItem.getPath());
								if (savedSeeks != null && savedSeeks.size() > 0) {
									videoItem.setTitle(savedSeeks.get(0).getTitle());
								}
								mediaItems.add(videoItem);
								videosByFolder.put(parentAbsolutePath, mediaItems);
							} else {
								videoItem = new MediaItem();
								videoItem.setId(videoId);
								videoItem.setPath(path);
								videoItem.setType(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
								videoItem.setDate(dateAdded);
								videoItem.setDuration(duration);
								if (!TextUtils.isEmpty(name)) {
									videoItem.setTitle(name);
								} else {
									try {
										name = new File(path).getName();
										videoItem.setTitle(name);
									} catch (Exception e) {
										videoItem.setTitle(path);
									}
								}
								ArrayList<MediaItem> savedSeeks = DbManager.getInstance(context).getSeeks(videoItem.getPath());
								if (savedSeeks != null && savedSeeks.size() > 0) {
									videoItem.setTitle(savedSeeks.get(0).getTitle());
								}
								mediaItems.add(videoItem);
							}
						} catch (Exception e) {
						}
					}
					cursor.close();
				}
				try {
					// Sorting runs here, on the background thread, holding the class lock that
					// sortByMode takes.
					for (String folder : videosByFolder.keySet()) {
						VideoListManager.sortByMode(videosByFolder.get(folder));
					}
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (callback != null) {
				callback.onLoaded(videosByFolder);
			}
		}
	}

	/**
	 * Does nothing when the adapter is null. Locks the class, then the adapter, then the list, so
	 * it cannot interleave with the other synchronized static methods. Resulting shape is 775,
	 * then 778 when nativeAdFlag is positive, then the sorted videos, then 779, with each removal
	 * and insertion reported to the adapter.
	 */
	public synchronized static void insertSpecialItems(RecyclerView.Adapter mAdapter, ArrayList<MediaItem> videos) {
		if (mAdapter != null) {
			synchronized (mAdapter) {
				synchronized (videos) {
					// Sorting happens before markers are stripped, so the recorded indices are
					// positions in the sorted list. They are removed last first, so each recorded
					// index is still right when its row goes.
					Collections.sort(videos, titleComparator);
					mAdapter.notifyItemRangeChanged(0, videos.size());
					// For [A, P, B, Q] with P and Q placeholders, indices 1 and 3 are recorded and
					// reversed to 3 then 1, so removing Q first leaves P still at index 1.
					int i = 0;
					ArrayList<HashMap<String, Object>> toBeRemovedSpecialItems = new ArrayList<HashMap<String, Object>>();
					// types 775, 777, 778 and 779 are placeholder rows, not videos
					for (MediaItem videoItem : videos) {
						if (videoItem.getType() == 777 || videoItem.getType() == 775 || videoItem.getType() == 779 || videoItem.getType() == 778) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("d", videoItem);
							map.put("c", i);

							toBeRemovedSpecialItems.add(map);
						}
						i++;
					}
					Collections.reverse(toBeRemovedSpecialItems);
					for (HashMap<String, Object> map : toBeRemovedSpecialItems) {
						videos.remove(map.get("d"));
						// The index was boxed into the map, so it is turned back into an int
						// through its string form.
						mAdapter.notifyItemRemoved(Integer.parseInt("" + map.get("c")));
					}
					if (MainActivity.nativeAdFlag > 0) {
						MediaItem nativeAdItem = new MediaItem();
						nativeAdItem.setType(778);
						nativeAdItem.setTitle("1");
						nativeAdItem.setId(-1);
						nativeAdItem.setDate(-1L);

						videos.add(0, nativeAdItem);
						mAdapter.notifyItemInserted(0);
					}
					MediaItem specialItem = new MediaItem();
					specialItem.setType(775);
					specialItem.setTitle("1");
					specialItem.setId(-1);
					specialItem.setDate(-1L);
					// Inserted at 0 after the 778 row, so this 775 row ends up first and pushes
					// 778 to index 1.
					videos.add(0, specialItem);
					mAdapter.notifyItemInserted(0);

					specialItem = new MediaItem();
					specialItem.setType(779);
					specialItem.setTitle("1");
					specialItem.setId(-1);
					specialItem.setDate(-1L);
					videos.add(videos.size(), specialItem);
					mAdapter.notifyItemInserted(videos.size() - 1);
				}
			}
		}
	}

	/**
	 * Uses orderComparator rather than the sort-type rules. A 778 row is put at the front only
	 * when the list held at least one placeholder beforehand, and a 779 row is always appended; no
	 * 775 row is added. For example, [v1, 775, v2, 779] becomes [778, v1 and v2 by count, 779].
	 */
	public synchronized static void sortAndAddMarkers(ArrayList<MediaItem> videos) {
		ArrayList<MediaItem> toBeRemovedSpecialItems = new ArrayList<MediaItem>();
		for (MediaItem videoItem : videos) {
			if (videoItem.getType() == 777 || videoItem.getType() == 775 || videoItem.getType() == 779 || videoItem.getType() == 778) {
				toBeRemovedSpecialItems.add(videoItem);
			}
		}
		for (MediaItem videoItem : toBeRemovedSpecialItems) {
			videos.remove(videoItem);
		}
		Collections.sort(videos, orderComparator);
		if (toBeRemovedSpecialItems.size() > 0) {
			MediaItem nativeAdItem = new MediaItem();
			nativeAdItem.setType(778);
			nativeAdItem.setTitle("1");
			nativeAdItem.setId(-1);
			nativeAdItem.setDate(-1L);
			videos.add(0, nativeAdItem);
		}
		MediaItem specialItem = new MediaItem();
		specialItem.setType(779);
		specialItem.setTitle("1");
		specialItem.setId(-1);
		specialItem.setDate(-1L);
		videos.add(videos.size(), specialItem);
	}

	/**
	 * Higher count sorts first, and ties go to the later date; equal count and date compare as 0.
	 * Counts 3 and 2 give -1, so the item with 3 comes first.
	 */
	private static Comparator orderComparator = new Comparator<MediaItem>() {
		@Override
		public int compare(MediaItem s1, MediaItem s2) {
			if (s1.getCount() >= s2.getCount()) {
				if (s1.getCount() > s2.getCount()) {
					return -1;
				} else if (s1.getDate() >= s2.getDate()) {
					if (s1.getDate() > s2.getDate()) {
						return -1;
					} else
						return 0;
				}
			}
			return 1;
		}
	};

	/**
	 * Every title must have at least one character, since charAt(0) is read in the A-Z and Z-A
	 * modes; placeholder rows use "1" to satisfy this.
	 */
	private static Comparator titleComparator = new Comparator<MediaItem>() {
		@Override
		public int compare(MediaItem s1, MediaItem s2) {
			if (MainActivity.getSortType() == MainActivity.SortType.SORT_TYPE_AZ) {
				// first characters outside A-Z are shifted so they sort after letters
				int a = Character.toUpperCase(s1.getTitle().charAt(0));
				a = a >= 65 && a <= 90 ? a : a + 90;
				a = (char) a;
				int b = Character.toUpperCase(s2.getTitle().charAt(0));
				b = b >= 65 && b <= 90 ? b : b + 90;
				b = (char) b;
				String aa = (char) a + s1.getTitle().substring(1);
				String bb = (char) b + s2.getTitle().substring(1);
				return aa.compareTo(bb);
			} else if (MainActivity.getSortType() == MainActivity.SortType.SORT_TYPE_ZA) {
				int a = Character.toUpperCase(s1.getTitle().charAt(0));
				a = a >= 65 && a <= 90 ? a : a + 90;
				a = (char) a;
				int b = Character.toUpperCase(s2.getTitle().charAt(0));
				b = b >= 65 && b <= 90 ? b : b + 90;
				b = (char) b;
				String aa = (char) a + s1.getTitle().substring(1);
				String bb = (char) b + s2.getTitle().substring(1);
				return bb.compareTo(aa);
			} else if (MainActivity.getSortType() == MainActivity.SortType.SORT_TYPE_DT) {
				if (s1.getDate() >= s2.getDate()) {
					if (s1.getDate() > s2.getDate()) {
						return -1;
					} else if (s1.getId() >= s2.getId()) {
						if (s1.getId() > s2.getId()) {
							return -1;
						} else
							return 0;
					}
				}
			} else if (MainActivity.getSortType() == MainActivity.SortType.SORT_TYPE_DB) {
				if (s1.getDate() < s2.getDate()) {
					return -1;
				} else if (s1.getDate() <= s2.getDate()) {
					if (s1.getId() < s2.getId()) {
						return -1;
					} else if (s1.getId() <= s2.getId()) {
						return 0;
					}
				}
			} else {
				// Any other sort type makes all items equal, and since Collections.sort is stable
				// the current order is kept.
				return 0;
			}
			return 1;
		}
	};

	/**
	 * Sorts in place with no placeholder handling; the scan task calls it on lists that hold only
	 * videos.
	 */
	public synchronized static void sortByMode(ArrayList<MediaItem> mediaItems) {
		Collections.sort(mediaItems, titleComparator);
	}

	/**
	 * Gives the same list shape as insertSpecialItems (775, optional 778, sorted videos, 779) but
	 * sends no adapter notices, so the caller must refresh the view itself.
	 */
	public synchronized static void sortByModeWithMarkers(ArrayList<MediaItem> mediaItems) {
		ArrayList<MediaItem> toBeRemovedSpecialItems = new ArrayList<MediaItem>();
		for (MediaItem videoItem : mediaItems) {
			if (videoItem.getType() == 777 || videoItem.getType() == 775 || videoItem.getType() == 779 || videoItem.getType() == 778) {
				toBeRemovedSpecialItems.add(videoItem);
			}
		}
		for (MediaItem videoItem : toBeRemovedSpecialItems) {
			mediaItems.remove(videoItem);
		}
		Collections.sort(mediaItems, titleComparator);
		if (MainActivity.nativeAdFlag > 0) {
			MediaItem nativeAdItem = new MediaItem();
			nativeAdItem.setType(778);
			nativeAdItem.setTitle("1");
			nativeAdItem.setId(-1);
			nativeAdItem.setDate(-1L);
			mediaItems.add(0, nativeAdItem);
		}
		MediaItem specialItem = new MediaItem();
		specialItem.setType(775);
		specialItem.setTitle("1");
		specialItem.setId(-1);
		specialItem.setDate(-1L);
		mediaItems.add(0, specialItem);

		specialItem = new MediaItem();
		specialItem.setType(779);
		specialItem.setTitle("1");
		specialItem.setId(-1);
		specialItem.setDate(-1L);
		mediaItems.add(mediaItems.size(), specialItem);
	}
}
