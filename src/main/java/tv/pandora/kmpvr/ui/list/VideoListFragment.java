/*
 * Lists the device's videos from the media store in a RecyclerView and builds a cached JPEG
 * thumbnail for each. Opening the view, a swipe and a permission change all lead to startLoad,
 * which checks storage permission and runs a fresh LoadVideosTask. The task queries in
 * onPreExecute and scans the cursor in doInBackground. It fills a copy of the list with items
 * carrying saved seek and rotation data, sorts the copy, and posts it onto the displayed list
 * through the handler. Thumbnails are then created for most rows, and a second task loads
 * thumbnails for the rows it returned. The videos list, the loading flag, lastId and the adapter
 * are shared by the main thread and these worker threads.
 */
package tv.pandora.kmpvr.ui.list;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import tv.pandora.kmpvr.R;
import tv.pandora.kmpvr.customview.EndlessScrollListener;
import tv.pandora.kmpvr.db.DbManager;
import tv.pandora.kmpvr.model.MediaItem;
import tv.pandora.kmpvr.ui.MainActivity;
import tv.pandora.kmpvr.ui.adapter.VideoListAdapter;
import tv.pandora.kmpvr.util.DebugLog;
import tv.pandora.kmpvr.util.PermissionUtils;
import tv.pandora.kmpvr.util.ThumbnailHelper;
import tv.pandora.kmpvr.util.VideoListManager;

public class VideoListFragment extends Fragment implements View.OnClickListener {
    /**
     * Orders items by date, newest first: a larger date returns -1, so it sorts ahead.
     */
    public Comparator comparator;
    Activity activity;
    boolean viewCreated;
    final int permissionRequestCode;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private VideoListAdapter adapter;
    final int pageSize;
    private LoadVideosTask loadTask;
    /**
     * The list handed to the adapter in onCreateView; task code refills it in place (clear then
     * addAll) instead of replacing it, so the adapter keeps the same object.
     */
    private ArrayList<MediaItem> videos;
    /**
     * Set in startLoad and onPreExecute and cleared only in onLoaded; while it is true, startLoad
     * returns at once and a swipe only stops the spinner.
     */
    private boolean loading;
    private EndlessScrollListener scrollListener;
    /**
     * Exclusive upper bound on the media-store _ID in the query; reset to the current time in
     * seconds on a reset load, then set during a scan to the ID of the cursor's last row.
     */
    private long lastId;
    private String source;
    /**
     * Empty means every video; otherwise used both as a substring match in the query and as a
     * folder-depth check in queryVideos.
     */
    private String pathFilter;
    private View permissionView;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the fragment;
     * every UI update from the task goes through it.
     */
    private Handler handler;
    private int selectedPosition;
    private static VideoListFragment instance;
    public VideoListFragment() {
        permissionRequestCode = 111;
        pageSize = 20;
        this.viewCreated = false;
        videos = new ArrayList<>();
        loading = false;
        source = "local";
        pathFilter = "";
        comparator = new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                return compareItems((MediaItem)a, (MediaItem)b);
            }

            public int compareItems(MediaItem a, MediaItem b) {
                // Example: dates 200 and 100 give -1, so the item dated 200 comes first; equal
                // dates give 0.
                return (a.getDate() < b.getDate() ? 1 : (a.getDate() > b.getDate() ? -1 : 0));
            }
        };
        handler = new Handler();
    }

    /**
     * Swallows any exception from startLoad, for example a NullPointerException on permissionView
     * when this is called before onCreateView has set it.
     */
    private synchronized void refreshVideos(boolean reset) {
        try {
            startLoad(reset);
        } catch (Exception e) { }
    }

    /**
     * Both this and refreshVideos lock the fragment, so two callers cannot start loads at once.
     */
    private synchronized void startLoad(boolean reset) {
        if (loading == true) return;
        // 1112 is the request code that onActivityResult and onRequestPermissionsResult also
        // check; without permission the explanation view is shown and any spinner stopped.
        if (PermissionUtils.ensurePermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, 1112) == false) {
            permissionView.setVisibility(View.VISIBLE);
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);
            return;
        }
        permissionView.setVisibility(View.GONE);
        loading = true;
        // An AsyncTask instance can execute only once, so a new task is always built; an old one
        // is first cancelled with interruption.
        if (loadTask == null) {
            loadTask = new LoadVideosTask(getActivity(), reset);
        } else {
            try {
                loadTask.cancel(true);
            } catch (Exception e) { }
            loadTask = new LoadVideosTask(getActivity(), reset);
        }
        // The thread-pool executor lets this task run alongside others, such as the one started by
        // refreshExisting, instead of waiting in the serial queue.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public String getSource() {
        return this.source;
    }

    /**
     * Only stores the values; the filter is used by the next load, and source reaches the adapter
     * only when onCreateView builds it.
     */
    public void setSourceAndFilter(String source, String filter) {
        this.source = source;
        this.pathFilter = filter;
    }

    public void setVideos(ArrayList<MediaItem> videos) {
        this.videos = videos;
    }

    public String getPathFilter() {
        return this.pathFilter;
    }

    /**
     * Appends without removing duplicates or sorting, creating the list first if it is null.
     */
    public void addVideos(ArrayList<MediaItem> videos) {
        if (this.videos == null) this.videos = new ArrayList<>();
        this.videos.addAll(videos);
    }

    public int getVideoCount() {
        if (videos == null) return 0;
        return this.videos.size();
    }

    public ArrayList<MediaItem> getVideos() { return this.videos; }

    /**
     * Skipped when the list is null; otherwise VideoListManager works on the adapter and this
     * list.
     */
    public synchronized void syncAdapter() {
        if (videos == null) return;
        VideoListManager.insertSpecialItems(adapter, videos);
    }

    public boolean isRefreshing() {
        return swipeRefresh != null ? swipeRefresh.isRefreshing() : false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    /**
     * Forces a reset load so the list reflects the new permission state.
     */
    public void onPermissionsChange() {
        DebugLog.logDebug("vlist", "onPermissionsChange");
        refreshVideos(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs; the reload after a grant comes from the button's callback or
        // onPermissionsChange.
        if (requestCode == 1112) {
            DebugLog.logDebug("vlist", "onActivityResult : MY_PERMISSIONS_REQUESTS");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views, listeners and the adapter are built only once per fragment; later calls return
        // the kept rootView unchanged.
        if(!viewCreated) {
            if (rootView == null)
                rootView = inflater.inflate(R.layout.fragment_list, container, false);
            activity = getActivity();
            permissionView = rootView.findViewById(R.id.lay_permission);
            View btnPermission = rootView.findViewById(R.id.btn_permission);
            btnPermission.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares request code 1112 with startLoad; once granted, the list is reloaded
                    // from scratch.
                    PermissionUtils.requestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, 1112, new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onPermissionGranted() {
                            refreshVideos(true);
                        }

                        @Override
                        public void onPermissionRequired(Runnable requestPermission) {
                            requestPermission.run();
                        }
                    });
                }
            });
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipelayout);
            swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimaryDark));
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    DebugLog.logDebug("vlist", "---------- onRefresh:");
                    // A running load would make startLoad return immediately, so the spinner is
                    // stopped here instead of waiting.
                    if (loading == false) {
                        refreshVideos(true);
                    } else {
                        swipeRefresh.setRefreshing(false);
                    }
                }
            });

            layoutManager = new LinearLayoutManager(activity);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            // load more.
            scrollListener = new EndlessScrollListener(layoutManager) {
                int lastPosition = 0;

                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    super.onScrolled(view, dx, dy);
                    // Adapter position of the first child on screen, compared with the previous
                    // call to find the scroll direction.
                    int firstVisibleItem = recyclerView.getChildAdapterPosition(view.getChildAt(0));
                    try {
                        // Example: lastPosition 5 and first visible 3 means scrolling toward the
                        // top, so MainActivity shows its last-play view; 3 then 5 hides it; no
                        // change leaves it.
                        if (lastPosition > firstVisibleItem) {
                            if (getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).setLastPlayVisible(true);
                            }
                        } else if (lastPosition < firstVisibleItem) {
                            if (getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).setLastPlayVisible(false);
                            }
                        }
                    } catch (Exception ex) { }

                    lastPosition = firstVisibleItem;
                    DebugLog.logDebug("vlist", "position +== " + firstVisibleItem);
                }
                @Override
                public void onLoadMore(int page) {
                    DebugLog.logDebug("vlistx", "onLoadMore :" + page);
                }
            };
            recyclerView.addOnScrollListener(scrollListener);
            // The adapter receives the same videos object the task later clears and refills.
            adapter = new VideoListAdapter(activity, source, videos, layoutManager, recyclerView);
            recyclerView.setAdapter(adapter);
            adapter.setItemSelectListener(new VideoListAdapter.ItemSelectListener() {
                @Override
                public void onItemSelected(int pos) {
                    try {
                        selectedPosition = pos;
                    } catch (Exception ex) { }
                }
            });
            // load video list
            refreshVideos(true);
            // Set last so the guard above skips all of this on later calls.
            viewCreated = true;
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a spinner still showing when the fragment is destroyed mid-load.
        if (swipeRefresh != null && swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1112) {
            DebugLog.logDebug("vlist", "onRequestPermissionsResult : MY_PERMISSIONS_REQUESTS");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row, picking up item fields such as thumbnails or positions changed while
        // the fragment was paused.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Runs one load: onPreExecute on the main thread prepares the list and opens the cursor,
     * doInBackground scans it through queryVideos, and onPostExecute hands the items still needing
     * thumbnails to refreshExisting.
     */
    public class LoadVideosTask extends AsyncTask<Void, Void, ArrayList<MediaItem> > {
        private Context context;
        private boolean reset = false;
        /**
         * Opened in onPreExecute, read and closed in queryVideos.
         */
        private Cursor cursor;
        /**
         * Working copy filled and sorted off the main thread, then copied into videos by a handler
         * post.
         */
        private ArrayList<MediaItem> loaded;

        public LoadVideosTask(Context context, boolean reset) {
            this.context = context;
            this.reset = reset;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;

            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(true);
            }

            if (reset) {
                // A reset empties the displayed list and notifies at once, so old rows vanish
                // before the new scan starts.
                videos.clear();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                // Starts the _ID bound at the current time in seconds, so the query takes rows
                // whose ID is below that number.
                lastId = System.currentTimeMillis()/1000;
                if (scrollListener != null)
                    scrollListener.reset();
            }
            // The worker thread adds to and sorts this copy; the list the adapter shows takes it
            // on the main thread.
            loaded = new ArrayList<>(videos);

            String[] projection = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DATE_ADDED,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Video.Media.MIME_TYPE,
                    MediaStore.Video.Media.TITLE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.MINI_THUMB_MAGIC
            };

            // Descending IDs put the smallest ID in the last cursor row, which is the one
            // queryVideos stores in lastId.
            final String orderBy = MediaStore.Video.Media._ID + " DESC";
            // only video type.
            String filter = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " and " + MediaStore.Video.Media._ID + " < " + lastId;
            String[] filterArgs = null;

            // Example: filter "/a/b" adds "_data like ?" with argument "%/a/b%", matching any path
            // containing that text, subfolders included; the depth check in queryVideos narrows
            // it.
            if (!TextUtils.isEmpty(pathFilter)) {
                filter = MediaStore.Video.Media.DATA + " like ? and " + filter;
                filterArgs = new String[]{"%" + pathFilter + "%"};
            }

            // The Files table holds every media type; the MEDIA_TYPE clause keeps videos only.
            Uri videosUri = MediaStore.Files.getContentUri("external");
            CursorLoader loader = new CursorLoader(getActivity(), videosUri, projection, filter, filterArgs, orderBy);
            // loadInBackground runs synchronously on the calling thread, here the thread running
            // onPreExecute; a null cursor makes queryVideos' outer catch skip the scan.
            cursor = loader.loadInBackground();
        }

        /**
         * Scans the cursor into items, adds each one to loaded, and returns only those with no
         * cached thumbnail file and a zero thumbnail magic, which refreshExisting handles later.
         */
        protected ArrayList<MediaItem> queryVideos(Void... params) {
            ArrayList<MediaItem> fetched = new ArrayList<>();
            Map<String, Boolean> fetchedMap = new HashMap<>();
            try {
                int dataIndexID = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                int dataIndexPath = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                int dataIndexType = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                int dataIndexDate = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
                int dataIndexDuration = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                int dataIndexTitle = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
                int dataIndexThumbMagic = cursor.getColumnIndex(MediaStore.Video.Media.MINI_THUMB_MAGIC);

                int iVideoCount = cursor.getCount();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
                for (int i = 0; i < iVideoCount; i++) {
                    try {
                        // Ends the scan if the cursor was closed meanwhile.
                        if (cursor.isClosed())
                            break;
                        cursor.moveToPosition(i);

                        int id = cursor.getInt(dataIndexID);
                        String path = cursor.getString(dataIndexPath);
                        String title = cursor.getString(dataIndexTitle);
                        int mediaType = cursor.getInt(dataIndexType);
                        // DATE_ADDED is in seconds; multiplying gives milliseconds, e.g. 100
                        // becomes 100000, the value the comparator orders by.
                        long dateAdded = cursor.getLong(dataIndexDate) * 1000;
                        long duration = cursor.getLong(dataIndexDuration);
                        long thumbMagic = cursor.getLong(dataIndexThumbMagic);

                        if (!TextUtils.isEmpty(pathFilter)) {
                            try {
                                // Keeps only files directly inside the filtered folder: for "/a/b"
                                // the path "/a/b/x.mp4" splits into 4 parts, which equals 3 + 1;
                                // "/a/b/c/x.mp4" gives 5 and is dropped. A trailing slash already
                                // adds the extra (empty) part, kept by the -1 limit, so no +1 is
                                // used then.
                                int extraDepth = pathFilter.endsWith("/") ? 0 : 1;
                                if (path.split("/").length != (pathFilter.split("/", -1).length + extraDepth)) // fixed depth
                                    continue;
                            } catch (Exception ex) { }
                        }

                        // A null path first throws in the depth check, is caught there, and is
                        // rejected here as empty.
                        if (TextUtils.isEmpty(path))
                            continue;
                        // lastId moves only if the final row gets this far; a last row dropped by
                        // the depth or path checks leaves it unchanged.
                        if (iVideoCount - 1 == i) {
                            lastId = id;
                        }

                        if (mediaType != MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                            continue;
                        }

                        MediaItem item = new MediaItem();
                        item.setId(id);
                        item.setPath(path);
                        item.setType(mediaType);
                        item.setDate(dateAdded);
                        item.setDuration(duration);
                        // Falls back to the file name when the title is empty, e.g. "/a/b/x.mp4"
                        // gives "x.mp4", and to the whole path if that throws.
                        try {
                            if (TextUtils.isEmpty(title) == false) {
                                item.setTitle(title);
                            } else {
                                File fileVideo = new File(path);
                                item.setTitle(fileVideo.getName());
                            }
                        } catch (Exception ex) {
                            item.setTitle(path);
                        }

                        // Only the first stored seek record is used, and only for a positive
                        // position or duration.
                        ArrayList<MediaItem> seeks = DbManager.getInstance(getActivity()).getSeeks(item.getPath());
                        try {
                            if (seeks != null && seeks.size() > 0 && seeks.get(0).getPosition() > 0) {
                                item.setPosition(seeks.get(0).getPosition());
                            }
                        } catch (Exception ex) {
                            // Any exception here ends the whole scan; items already added stay in
                            // loaded.
                            break;
                        }
                        try {
                            if (seeks != null && seeks.size() > 0 && seeks.get(0).getDuration() > 0) {
                                item.setDuration(seeks.get(0).getDuration());
                            }
                        } catch (Exception ex) {
                            break;
                        }
                        // - rotation
                        ArrayList<MediaItem> items = DbManager.getInstance(getActivity()).getRotations(item.getPath());
                        // A stored rotation of -1 is ignored, leaving the item's own value.
                        if (items != null && items.size() > 0 && items.get(0).getRotation() != -1) {
                            DebugLog.logDebug("vlistx", "rrrrrrrr :" + items.get(0).getRotation());
                            item.setRotation(items.get(0).getRotation());
                        }
                        // Cached thumbnails are named by the path's hashCode, which can be
                        // negative, in the app's external files folder; createThumbnail and
                        // loadThumbnail build the same name, so each finds the others' files.
                        File thumbnail = new File(activity.getExternalFilesDir(null), item.getPath().hashCode() + ".jpg");
                        if (thumbnail.exists()) {
                            item.setThumbnail(thumbnail.getAbsolutePath());
                        } else if (thumbMagic == 0) {
                            DebugLog.logDebug("vlist", "thum data " + mediaType + " ==== " + thumbMagic + " == " + item.getPath());
                            // - add.
                            fetched.add(item);
                            fetchedMap.put(item.getPath(), true);
                        }
                        // Every item that passes the checks is added, whatever its thumbnail
                        // state.
                        loaded.add(item);
                    } catch (Exception e) {
                        break;
                    }
                }

            } catch (Exception e) { }
            // Runs in its own try so the cursor is closed even when the scan failed.
            try {
                cursor.close();
            } catch (Exception e) { }
            // Sorting runs on the worker thread on the copy; the list the adapter shows takes the
            // sorted copy through the handler post on the main thread, and the adapter is told then.
            VideoListManager.sortByModeWithMarkers(loaded);
            // Replaces the displayed list's contents in place on the handler's thread, then
            // refreshes the adapter.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            videos.clear();
                            videos.addAll(loaded);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception ex) { }
                    }
                });
            }

            try {
                // pos counts every entry, markers included, so it equals the index in loaded and
                // so in videos; posts on this handler run in order, so the copy above lands before
                // these item notifications.
                int pos = 0;
                for (MediaItem item : loaded) {
                    // skip marker entries
                    if (item.getType() != 777 && item.getType() != 778 && item.getType() != 775
                            && item.getType() != 779 && !item.isHeader()) {
                        boolean bCreate = true;
                        try {
                            // Items returned in fetched are left for refreshExisting.
                            if (fetchedMap.get(item.getPath()) != null) {
                                bCreate = false;
                            }
                        } catch (Exception ex) { }

                        if (bCreate) {
                            try {
                                // Runs on the worker thread and sets the thumbnail on the item
                                // object that videos also holds after the copy, so notifying that
                                // position shows it.
                                createThumbnail(item);
                                if (handler != null) {
                                    final int position = pos;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (adapter != null) {
                                                try {
                                                    adapter.notifyItemChanged(position);
                                                } catch (Exception ex) {
                                                }
                                            }
                                        }
                                    });
                                }
                            } catch (Exception ex) { }
                        }
                    }
                    pos ++;
                }
            } catch (Exception ex) { }
            return fetched;
        }

        /**
         * Runs on the main thread after the scan; clears loading so another load can start.
         */
        protected void onLoaded(ArrayList<MediaItem> localList) {
            loading = false;
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }

            DebugLog.logDebug("vlist", "remove????? onPostExecute " + getVideoCount());
            refreshExisting(localList);
        }

        /**
         * Starts a second background pass loading thumbnails for the rows queryVideos returned,
         * then tells MainActivity which folder is shown.
         */
        private void refreshExisting(final ArrayList<MediaItem> localList) {
            // With nothing returned, no pass runs, and selectFolder is not called either.
            if(localList == null || localList.size() <=0)
                return;

            new AsyncTask<Void, Void, Void> () {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        int pos = 0;
                        // pos counts every entry so it matches the adapter position of each row.
                        for (MediaItem item : videos) {
                            try {
                                // skip marker entries
                                if (item.getType() != 777 && item.getType() != 778 && item.getType() != 775
                                        && item.getType() != 779 && !item.isHeader()) {
                                    boolean bFound = false;

                                    // Linear search by path equality over the returned list for
                                    // each row.
                                    for (MediaItem found : localList) {
                                        if (item.getPath().equals(found.getPath())) {
                                            bFound = true;
                                            break;
                                        }
                                    }

                                    if (bFound) {
                                        loadThumbnail(item);
                                        if (handler != null) {
                                            final int position = pos;
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (adapter != null) {
                                                        try {
                                                            adapter.notifyItemChanged(position);
                                                        } catch (Exception ex) {
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            } catch (Exception ex) { }
                            pos ++;
                        }
                    } catch (Exception ex) { }
                    return null;
                }

                // Runs on the main thread after every row is handled; a full refresh covers
                // changes a per-row notify missed.
                protected void onPostExecute(Void unused) {
                    super.onPostExecute(unused);
                    if (adapter != null) {
                        try {
                            adapter.notifyDataSetChanged();
                        } catch (Exception ex) { }
                    }

                    try {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity)getActivity()).selectFolder(pathFilter);
                        }
                    } catch (Exception ex) { }

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        protected ArrayList<MediaItem> doInBackground(Void... params) {
            return queryVideos(params);
        }

        @Override
        protected void onPostExecute(ArrayList<MediaItem> mediaItems) {
            onLoaded(mediaItems);
        }

        /**
         * Returns true only when the JPEG was written and the stream closed without an exception.
         */
        public boolean saveBitmap(Bitmap bitmap, String filePath) {
            boolean bSaved = false;
            try {
                FileOutputStream out = new FileOutputStream(filePath);
                // Quality 100 keeps the JPEG at the highest quality setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                bSaved = true;
            } catch (FileNotFoundException e1) {
                DebugLog.logDebug("FileNotFoundException", e1.getMessage());
            } catch (IOException e2) {
                DebugLog.logDebug("IOException", e2.getMessage());
            }
            return bSaved;
        }

        /**
         * Fills a missing duration from the file's metadata and stores it, then writes a thumbnail
         * file if none exists; it returns false in every path, and its caller ignores the result.
         */
        public boolean createThumbnail(MediaItem item) {
            try {
                // Only items without a positive duration are read with MediaMetadataRetriever.
                if (item.getDuration() <= 0) {
                    Uri uri = null;
                    MediaMetadataRetriever retriever = null;
                    try {
                        uri = Uri.parse(item.getPath());
                        retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(getActivity(), uri);
                        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // A missing duration makes parseLong throw; the catch below leaves the
                        // item's duration as it was.
                        long duration = Long.parseLong(time);
                        if (duration > 0) {
                            // The new duration is saved to the database with the current position.
                            item.setDuration(duration);
                            // - store in db
                            DbManager.getInstance(getActivity()).storeSeek(item.getPath(), item.getDuration(), item.getPosition());
                        }
                    } catch (Exception exx) { }
                    finally {
                        // Released in finally so the retriever is freed on both success and
                        // failure.
                        if (retriever != null) {
                            try {
                                retriever.release();
                            } catch (Exception ex) { }
                        }
                    }
                }
            } catch (Exception ex) {
            }

            Bitmap bitmap = null;

            try {
                final File file = new File(activity.getExternalFilesDir(null), item.getPath().hashCode() + ".jpg");
                // Only items with a positive duration get a thumbnail here, and an existing file
                // is never rewritten.
                if (item.getDuration() > 0) {
                    if (!file.exists()) {
                        // MINI_KIND asks for the smaller thumbnail size.
                        bitmap = ThumbnailUtils.createVideoThumbnail(item.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                        if (bitmap != null) {
                            String filePath = file.getAbsolutePath();
                            if (item != null && bitmap != null) {
                                if (saveBitmap(bitmap, filePath)) {
                                    item.setThumbnail(filePath);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                DebugLog.logDebug("vlist", "createVideoThumbnail : " + ex.toString());
            } finally {
                // The bitmap is recycled once saved, since the item keeps only the file path.
                if (bitmap != null) {
                    try {
                        bitmap.recycle();
                    } catch (Exception exx) { }
                }
            }
            return false;
        }

        /**
         * Uses the cached file when it exists and the item has a positive duration; otherwise it
         * passes the item and target file to ThumbnailHelper, then stores any positive duration.
         */
        public boolean loadThumbnail(MediaItem item) {
            try {
                File file = new File(activity.getExternalFilesDir(null), item.getPath().hashCode() + ".jpg");
                if (file.exists() && item.getDuration() > 0) {
                    item.setThumbnail(file.getAbsolutePath());
                    return true;
                }

                // Reached when the file is missing or the duration is not positive.
                ThumbnailHelper.createThumbnail(getActivity(), item, file);

                // Saves the duration with the current position, as createThumbnail does.
                if (item.getDuration() > 0) {
                    DbManager.getInstance(getActivity()).storeSeek(item.getPath(), item.getDuration(), item.getPosition());
                }
            } catch (Exception ex) { }
            return false;
        }
    }
}
