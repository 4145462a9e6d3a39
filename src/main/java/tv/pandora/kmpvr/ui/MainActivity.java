/*
 * Lists the device's videos in a tabbed pager and starts playback in ExoActivity. The pager has an
 * All tab first, then one tab per folder. onCreate sends the finish broadcast, starts
 * IntroActivity for a result and requests the remote config. When IntroActivity returns,
 * reloadMediaList loads the folders through VideoListManager, builds FolderPagerAdapter and
 * registers a MediaObserver. That observer reloads on new files and refreshes the tabs on other
 * changes. Sort order lives in a static sortType shared by every instance and is applied by asking
 * each tab to resync.
 */
package tv.pandora.kmpvr.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tv.pandora.kmpvr.GlobalApplication;
import tv.pandora.kmpvr.R;
import tv.pandora.kmpvr.ads.AdUnitIds;
import tv.pandora.kmpvr.customview.PagerAdapterBase;
import tv.pandora.kmpvr.customview.SlidingTabLayout;
import tv.pandora.kmpvr.db.Prefs;
import tv.pandora.kmpvr.dialog.SortDialog;
import tv.pandora.kmpvr.model.MediaItem;
import tv.pandora.kmpvr.model.MediaInfo;
import tv.pandora.kmpvr.network.ResultCallback;
import tv.pandora.kmpvr.network.sites.TvBoxConfig;
import tv.pandora.kmpvr.ui.list.TvBoxAdFragment;
import tv.pandora.kmpvr.ui.list.VideoListFragment;
import tv.pandora.kmpvr.util.FileUtils;
import tv.pandora.kmpvr.util.PermissionUtils;
import tv.pandora.kmpvr.util.VideoListManager;
import tv.pandora.kmpvr.util.ViewAnimations;

public class MainActivity extends BaseActivity {
    public static MediaInfo sharedState = null;

    public enum SortType {
        SORT_TYPE_AZ,
        SORT_TYPE_ZA,
        SORT_TYPE_DT,
        SORT_TYPE_DB
    }
    /**
     * Starts as SORT_TYPE_DT. Because it is static, it survives when MainActivity is recreated.
     * Changing it does not reorder anything until refreshTabs runs.
     */
    private static SortType sortType = SortType.SORT_TYPE_DT;

    public static void setSortType(SortType type) {
        sortType = type;
    }

    public static SortType getSortType() {
        return sortType;
    }

    /**
     * Both flags stay 0 until the config reply holds a parseable value. Only a banner value above
     * 0 adds a banner view.
     */
    public static int bannerAdFlag = 0;
    public static int nativeAdFlag = 0;

    public static boolean configLoaded = false;
    /**
     * Replaced in onCreate by FileUtils.getLanguage. It falls back to "en" when that call throws
     * or returns an empty value.
     */
    public static String language = "en";
    /**
     * The reply is read in three separate try blocks, so a bad value for one key does not stop the
     * other two. onError does nothing, which leaves the flags at their earlier values.
     */
    private void loadRemoteConfig() {
        configLoaded = false;
        final TvBoxConfig command = new TvBoxConfig(activity);
        command.request(new ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(String requestId, Map<String, Object> response) {
                try {
                    if (response != null) {
                        if (response.get("banner_ad") != null) {
                            // Prefixing "" turns any object into a string before parsing, so
                            // numbers and numeric strings both work. A non-numeric value throws,
                            // and the flag keeps its old value.
                            bannerAdFlag = Integer.parseInt("" + response.get("banner_ad"));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && bannerAdFlag > 0) {
                                // Each successful reply with a positive flag adds a new
                                // SMART_BANNER view to lay_ad, sized to full width and wrapped
                                // height.
                                FrameLayout lay = (FrameLayout) findViewById(R.id.lay_ad);
                                AdView ad = new AdView(MainActivity.this);
                                ad.setAdSize(AdSize.SMART_BANNER);
                                ad.setAdUnitId(AdUnitIds.bannerAdUnitId);
                                lay.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                ad.loadAd(new AdRequest.Builder().build());


                            }
                        }
                    }
                } catch(Exception e){}
                try {
                    if (response != null) {
                        if (response.get("native_ad") != null) {
                            nativeAdFlag = Integer.parseInt("" + response.get("native_ad"));
                        }
                    }
                } catch(Exception e){}

                try {
                    if (response != null) {
                        if (response.get("version") != null) {
                            // The default is 1 day. An unparseable version_cycle_day keeps that
                            // default.
                            long checkCycle = 1;
                            if (response.get("version_cycle_day") != null) {
                                try {
                                    checkCycle = Long.parseLong("" + response.get("version_cycle_day"));
                                } catch (Exception e) {
                                }
                            }
                            int newVersion = Integer.parseInt("" + response.get("version"));
                            // The prompt is only considered when the server's version number is
                            // higher than the installed version code.
                            if (newVersion > GlobalApplication.getVersionCode()) {
                                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                                long lastCheckedTime = prefs.getLong("last_check_version_dayteon", 0);
                                // The time is compared in millis, and the multiplication stays in
                                // long because checkCycle is long. For example, a cycle of 3 gives
                                // 3 × 86,400,000 = 259,200,000 ms, so the prompt shows only if the
                                // stored time is more than three days old. A missing time reads as
                                // 0, so the first check always passes.
                                if (lastCheckedTime < System.currentTimeMillis() - (checkCycle * 1000 * 60 * 60 * 24)) {
                                    if (handler != null) {
                                        // The dialog is posted to the Handler that was created
                                        // with the activity, so it is built on that Handler's
                                        // looper thread and not on the thread that ran the
                                        // callback.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                builder.setMessage(R.string.dialog_message_for_service_update)
                                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                            @Override
                                                            public void onCancel(DialogInterface dialog) {
                                                                // Cancelling stores the current time, so the prompt
                                                                // waits a full cycle before it can appear again.
                                                                try {
                                                                    SharedPreferences.Editor editor = prefs.edit();
                                                                    editor.putLong("last_check_version_dayteon", System.currentTimeMillis());
                                                                    editor.apply();
                                                                } catch (Exception e) {
                                                                }
                                                            }
                                                        })
                                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.dismiss();
                                                                // Accepting also stores the time before leaving for
                                                                // the store. These are the only two paths that
                                                                // record it, because the dialog has no negative
                                                                // button.
                                                                try {
                                                                    SharedPreferences.Editor editor = prefs.edit();
                                                                    editor.putLong("last_check_version_dayteon", System.currentTimeMillis());
                                                                    editor.apply();
                                                                } catch (Exception e) {
                                                                }


                                                                String appPackageName = getPackageName();
                                                                try {
                                                                    // The market: scheme is tried first. When no app
                                                                    // handles it, the same package id opens on the Play
                                                                    // Store website.
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                                } catch (ActivityNotFoundException anfe) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                                }
                                                            }
                                                        });
                                                builder.create().show();

                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                } catch(Exception e){}






            }

            @Override
            public void onError(String requestId, String errorCode, String errorMessage) {
            }
        });
    }

    /**
     * Watches the video media store and decides between a full reload and a lighter refresh of the
     * current tabs.
     */
    public class MediaObserver extends ContentObserver {
        long lastChangeTime = 0;
        public MediaObserver(Handler handler) {
            super(handler);
        }
        /**
         * Returns the DATA column of the first row for the URI. It returns "" when there is no row
         * or when anything throws, including a null cursor.
         */
        private String queryDataPath(Uri uri, ContentResolver cr) {
            String retPath = "";
            try {
                String[] proj = {MediaStore.Files.FileColumns.DATA};
                Cursor cur = cr.query(uri, proj, null, null, null);
                String filePath = cur.moveToFirst() ? cur.getString(cur.getColumnIndex(proj[0])) : "";
                cur.close();
                retPath  = filePath;
            } catch (Exception e) {
            }
            return retPath;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            try {
                // An empty path skips the new-file check and falls through to the refresh below.
                String filePath = queryDataPath(uri, getContentResolver());
                if (!TextUtils.isEmpty(filePath)) {
                    if (folderMap != null) {
                        // A path missing from its folder's list is treated as a new file, which
                        // needs a full reload rather than a refresh.
                        ArrayList<MediaItem> folder = folderMap.get(new File(filePath).getParent());
                        boolean known = false;
                        if (folder != null) {
                            // The loop scans the whole list without breaking; the OR keeps known
                            // true once any path matches.
                            for (MediaItem mi : folder) {
                                known |= filePath.equals(mi.getPath());
                            }
                        }
                        if (!known) {

                            reloadMediaList();
                            // Returns so the refresh below is skipped, because the reload builds a
                            // new adapter anyway.
                            return;
                        }
                    }
                }
            } catch(Exception e){}

            try {
                if (folderAdapter != null) {
                    // Passing false makes each tab run onPermissionsChange and does not start a
                    // new MainActivity.
                    folderAdapter.refresh(false);
                }
            } catch(Exception e){}
        }
    }

    /**
     * Builds one VideoListFragment per folder key plus an All fragment at index 0. Titles are
     * fixed here as name plus count, and the pager reads them through getCount and getPageTitle.
     */
    class FolderPagerAdapter extends PagerAdapterBase {
        private ArrayList<VideoListFragment> folderTabs = new ArrayList<>();
        public ArrayList<String> tabTitles = new ArrayList<>();
        public FolderPagerAdapter(Context context, HashMap<String, ArrayList<MediaItem>> map, FragmentManager fm) {
            super(context, fm);
            tabTitles.clear();
            folderTabs.clear();
            // An empty path filter marks the All tab. It collects every folder's videos and is
            // sorted once, by sortByMode, after the loop.
            VideoListFragment all = new VideoListFragment();
            all.setSourceAndFilter(getResources().getString(R.string.all), "");
            // The keys come from a HashMap, so the order of the folder tabs is not defined and can
            // change between loads.
            for (String folderPath : map.keySet()) {
                String folderName = "";
                try {
                    File file = new File(folderPath);
                    // The title is the last path component, so "/sdcard/DCIM/Camera" becomes
                    // "Camera".
                    folderName = file.getName();
                } catch(Exception e){
                    folderName = folderPath;
                }
                ArrayList<MediaItem> folder = map.get(folderPath);
                int playableCount = folder.size();

                VideoListFragment item = new VideoListFragment();
                item.setSourceAndFilter(folderName, folderPath);
                item.setVideos(map.get(folderPath));
                folderTabs.add(item);
                all.addVideos(map.get(folderPath));
            }
            if (all.getVideos() != null) {
                VideoListManager.sortByMode(all.getVideos());
            }
            // Inserted after the loop so that All is first. folderTabs and tabTitles are filled in
            // the same order, which keeps each title's index equal to its fragment's index.
            folderTabs.add(0, all);
            try {
                if (tabTitles != null) {
                    tabTitles.clear();
                }
                if (folderTabs != null) {
                    for (VideoListFragment item : folderTabs) {
                        // Produces titles such as "Camera(12)", using each fragment's own
                        // getVideoCount.
                        tabTitles.add(item.getSource() + "(" + item.getVideoCount() + ")");
                    }
                }
            } catch(Exception e){}
        }
        /**
         * Finds the tab whose path filter equals folder and rewrites its title, leaving out items
         * of types 775, 777, 778 and 779. For example, 10 videos with 2 of those types give
         * "Camera(8)". folder must not be null, because equals is called on it.
         */
        public synchronized void updateIndicator(String folder) {
            String newTitle = "";
            int currentPosition = 0;
            int exceptCount = 0;
            for (VideoListFragment item : folderTabs) {
                if (!folder.equals(item.getPathFilter())) {
                    currentPosition++;
                    continue;
                } else {
                    ArrayList<MediaItem> videos = item.getVideos();
                    for (MediaItem video : videos) {
                        if (video.getType() == 777 || video.getType() == 778
                                || video.getType() == 775 || video.getType() == 779) {
                            exceptCount++;
                        }
                    }
                    newTitle = item.getSource() + "(" + (item.getVideoCount() - exceptCount) + ")";
                    break;
                }
            }
            if (tabLayout != null) {
                tabLayout.setTabText(currentPosition, newTitle);
            }

        }
        /**
         * When reload is requested and ensurePermission returns true, a new MainActivity is
         * started. In every other case each tab receives onPermissionsChange.
         */
        public void refresh(boolean reload) {
            if (reload) {
                if (PermissionUtils.ensurePermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1112)) {
                    startActivity(new Intent(activity, MainActivity.class));
                } else {
                    for (VideoListFragment item : folderTabs) {
                        item.onPermissionsChange();
                    }
                }
            } else {
                for (VideoListFragment item : folderTabs) {
                    item.onPermissionsChange();
                }
            }
        }
        @Override
        public int getCount() {
            return tabTitles.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        /**
         * Reports whether the All tab is still refreshing; the sort dialog is
         * held back while this is true.
         */
        public boolean isAllTabRefreshing() {
            if (folderTabs != null && folderTabs.size() > 0) {
                return folderTabs.get(0).isRefreshing();
            } else {
                return false;
            }
        }

        @Override
        protected Fragment createFragment(int position) {
            // Returns the fragments built in the constructor rather than creating new ones, so
            // position must be below folderTabs.size().
            return folderTabs.get(position);
        }

        @Override
        public int getIconResource(int position) {
            return 0;
        }

        /**
         * Called after the 1112 permission request or the settings screen returns.
         */
        public void reloadWithPermission() {
            refresh(true);
        }

        /**
         * Asks every tab to resync its list. It runs after a sort choice and on the folder-list
         * replace broadcast.
         */
        public void refreshTabs() {
            for (VideoListFragment item : folderTabs) {
                item.syncAdapter();
            }
        }

        /**
         * Builds a playlist from the All tab, skipping hidden items and types 775, 777, 778 and
         * 779. If the last played path is found, playback starts at that item; otherwise it starts
         * at 0. Nothing starts when the list is empty, and any exception is swallowed.
         */
        public void startPlayback() {
            try {

                String lastPlayed = Prefs.AppSettings.getLastPlayVideo(activity);
                if (folderTabs != null && folderTabs.size() > 0) {
                    int currentPosition = 0;
                    int foundPosition = 0;
                    VideoListFragment item = folderTabs.get(0);
                    ArrayList<MediaItem> allVideos = item.getVideos();
                    Intent intent = null;
                    if (!TextUtils.isEmpty(lastPlayed)) {
                        // Example: with All = [A type 777, B, C hidden, D] and the last path equal
                        // to D's, the list is [B, D] and the position is 1.
                        for (MediaItem videoItem : allVideos) {
                            if (videoItem.getType() != 777 && videoItem.getType() != 778
                                    && videoItem.getType() != 775 && videoItem.getType() != 779
                                    && !TextUtils.isEmpty(lastPlayed) && videoItem.getPath().equals(lastPlayed)) {

                                ArrayList<MediaItem> list = new ArrayList<MediaItem>();
                                for (MediaItem mi : allVideos) {
                                    if (mi.isHidden()) continue;
                                    if (mi.getType() == 777 || mi.getType() == 778
                                            || mi.getType() == 775 || mi.getType() == 779) {
                                        continue;
                                    }
                                    list.add(mi);
                                    if (mi == videoItem) {
                                        // The position is the item's index in the filtered list,
                                        // not in allVideos, because currentPosition only counts
                                        // items that were added.
                                        foundPosition = currentPosition;
                                    }
                                    currentPosition++;
                                }
                                if (list.size() > 0) {
                                    intent = new Intent(activity, ExoActivity.class);
                                    intent.putParcelableArrayListExtra("ids", list);
                                    intent.putExtra("position", foundPosition);
                                }
                                break;
                            }
                            foundPosition++;
                        }
                    }
                    // Reached when no last path is stored, no item matches it, or the matching
                    // pass produced an empty list.
                    if (intent == null) {
                        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
                        for (MediaItem mi : allVideos) {
                            if (mi.getType() == 777 || mi.getType() == 778
                                    || mi.getType() == 775 || mi.getType() == 779) {
                                continue;
                            }
                            if (mi.isHidden()) continue;
                            list.add(mi);
                        }
                        if (list.size() > 0) {
                            intent = new Intent(activity, ExoActivity.class);
                            intent.putParcelableArrayListExtra("ids", list);
                            intent.putExtra("position", 0);
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            } catch(Exception e){}
        }
    }
    /**
     * Replaced by each load callback. The old map is cleared first, and MediaObserver reads this
     * map to spot new files.
     */
    HashMap<String, ArrayList<MediaItem>> folderMap;
    private TvBoxAdFragment playerController;
    FolderPagerAdapter folderAdapter;

    ProgressDialog progressDialog;
    MediaObserver mediaObserver;
    SlidingTabLayout tabLayout;

    View lastPlayButton;

    /**
     * Hides the last-play button, then starts an asynchronous load whose callback rebuilds the
     * pager, tabs and observer. The replace receiver is registered at the end of each call.
     */
    private void reloadMediaList() {
        try {

            if (lastPlayButton != null) {
                lastPlayButton.setVisibility(View.GONE);
            }

            VideoListManager.loadVideos(this, new VideoListManager.LoadCallback() {
                @Override
                public void onLoaded(HashMap<String, ArrayList<MediaItem>> folders) {
                    if (folderMap != null) {
                        folderMap.clear();
                    }
                    // Shows the last-play button again once a load has finished.
                    setLastPlayVisible(true);

                    folderMap = folders;
                    try {
                        folderListReady = true;
                        pager = (ViewPager) findViewById(R.id.pager);
                        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
                        // Each load builds a new adapter, so tabs, titles and fragments come
                        // entirely from the new map.
                        folderAdapter = new FolderPagerAdapter(activity, folders, getSupportFragmentManager());
                        pager.setAdapter(folderAdapter);
                        // Keeps up to three pages on each side of the current one alive.
                        pager.setOffscreenPageLimit(3);
                        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageSelected(int position) {

                                setLastPlayVisible(true);
                            }

                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {
                            }
                        });

                        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.indicator));
                        tabLayout.setDistributeEvenly(true);
                        tabLayout.setTypeAText(true);
                        tabLayout.setTabACenterAlign(false);
                        // Called after the tab styling so that the tabs are drawn with those
                        // settings and take their titles from the new adapter.
                        tabLayout.setViewPager(pager);

                        try {
                            // Removes the earlier load's observer before registering a new one,
                            // with failure ignored.
                            getContentResolver().unregisterContentObserver(mediaObserver);
                        } catch(Exception e){}
                        mediaObserver = new MediaObserver(handler);
                        // notifyForDescendants is true, so a change to a single item's URI under
                        // the video collection reaches onChange with that item's URI.
                        getContentResolver().registerContentObserver( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver );
                    } catch(Exception e) {}

                }
            });

            IntentFilter filter = new IntentFilter();
            filter.addAction("BROADCAST_INTENT_FOLDERLIST_REPLACE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(replaceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(replaceReceiver, filter);
            }
        } catch (Exception e) {
        }
    }

    ViewPager pager;

    /**
     * Created with the activity, so it posts to the looper of the thread that constructed the
     * activity. Both the observer and the update prompt use it.
     */
    Handler handler = new Handler();
    boolean folderListReady = false;
    private boolean resumed = false;

    /**
     * Does nothing until the first load has created the adapter.
     */
    public void selectFolder(String path) {
        if (folderAdapter != null) {
            folderAdapter.updateIndicator(path);
        }
    }

    /**
     * The sort button builds SortDialog once and reuses it, dismissing it first if it is already
     * showing. The URL button hides the keyboard and then opens HttpListActivity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_sort) {
                try {
                    {
                        if (sortDialog == null) {
                            sortDialog = new SortDialog(activity, R.style.TransparentDialog, new SortDialog.OnSortSelectedListener() {
                                @Override
                                public void onSortAz() {
                                    // Each choice stores the static sort type and then resyncs
                                    // every tab so the new order shows.
                                    setSortType(SortType.SORT_TYPE_AZ);
                                    if (folderAdapter != null) {
                                        folderAdapter.refreshTabs();
                                    }
                                }

                                @Override
                                public void onSortZa() {
                                    setSortType(SortType.SORT_TYPE_ZA);
                                    if (folderAdapter != null) {
                                        folderAdapter.refreshTabs();
                                    }
                                }

                                @Override
                                public void onSortDt() {
                                    setSortType(SortType.SORT_TYPE_DT);
                                    if (folderAdapter != null) {
                                        folderAdapter.refreshTabs();
                                    }
                                }

                                @Override
                                public void onSortDb() {
                                    setSortType(SortType.SORT_TYPE_DB);
                                    if (folderAdapter != null) {
                                        folderAdapter.refreshTabs();
                                    }
                                }
                            });
                        }
                        if (sortDialog != null && sortDialog.isShowing()) {
                            sortDialog.dismiss();
                        }

                        // While the All tab is refreshing the dialog stays closed, and the button
                        // does nothing.
                        if (folderAdapter != null && folderAdapter.isAllTabRefreshing()) {

                        } else {
                            sortDialog.show();
                        }
                    }
                } catch (Exception e) {
                }
            } else if (view.getId() == R.id.btn_url) {
                try {
                    View v = getCurrentFocus();
                    if (v != null) {
                        // 현재 포커스를 잃게 만들어서 키보드를 안 보이게 함
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                } catch(Exception e) {}
                startActivity(new Intent(activity, HttpListActivity.class));
            }
        }
    };




    /**
     * On the folder-list replace action it resyncs the existing tabs without rebuilding the
     * adapter.
     */
    BroadcastReceiver replaceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BROADCAST_INTENT_FOLDERLIST_REPLACE")) {
                if (folderAdapter != null) {
                    folderAdapter.refreshTabs();
                }

            }
        }
    };


    /**
     * Also used as the request code for storage permission and app settings: 1112, shared by
     * refresh, onActivityResult and onRequestPermissionsResult.
     */
    final int introRequestCode = 1111;

    @Override
    protected ActionBar setupToolbar(Toolbar toolbar) {


        // Returns exactly what the base returns, including null for a null toolbar.
        ActionBar ab = super.setupToolbar(toolbar);
        if (ab == null) return null;

        return ab;
    }

    /**
     * Animates only when the visibility has to change, so repeated calls do not replay the slide.
     * Nothing happens before onCreate has set lastPlayButton.
     */
    public void setLastPlayVisible(boolean visible) {
        if (visible) {
            if (lastPlayButton != null) {
                if (findViewById(R.id.btn_lastplay).getVisibility() != View.VISIBLE) {
                    ViewAnimations.slideInFromRight(findViewById(R.id.btn_lastplay), true);
                }
            }
        } else {
            if (lastPlayButton != null) {
                if (findViewById(R.id.btn_lastplay).getVisibility() == View.VISIBLE) {
                    ViewAnimations.slideOutToRight(findViewById(R.id.btn_lastplay), true);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The first media load waits for IntroActivity to return, whatever its result code.
        if(requestCode == introRequestCode) {
            reloadMediaList();
        } else if (requestCode == 1112) {
            // Returning from the app settings screen opened with 1112 retries the permission-gated
            // reload.
            if (folderAdapter != null) {
                folderAdapter.reloadWithPermission();
            }
        } else if (requestCode == HttpListActivity.REQUEST_PLAY) {
            int code = pendingCode;
        }
    }
    private int pendingCode = 0;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied first permission opens the app settings, whose return comes back through
        // onActivityResult. The adapter reload is attempted right away in either case.
        if (requestCode == 1112) {

            if (grantResults != null && grantResults.length > 0) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtils.openAppSettings(activity, 1112);
                }
            }
            if (folderAdapter != null) {
                folderAdapter.reloadWithPermission();
            }
        }
    }
    private long lastBackPressTime = 0;
    @Override
    public void onBackPressed() {
        // Example: the first press shows a toast and records the time. A second press within 1500
        // ms finishes the activity; a later press shows the toast again.
        if (lastBackPressTime < System.currentTimeMillis() - 1500) {
            Toast.makeText(this, R.string.onemore_back, Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    SortDialog sortDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs after super.onCreate has set taskUid and registered the receiver. Other screens
        // finish, and this one stays.
        sendFinishBroadcast();

        setupToolbar((Toolbar)findViewById(R.id.toolbar));



        // Requires an app bar with id appbar in activity_main.
        setAppBarExpanded(true);

        try {
            language = FileUtils.getLanguage();
        } catch(Exception e){}
        if (TextUtils.isEmpty(language)) {
            language = "en";
        }

        // The layout must contain btn_lastplay, btn_sort and btn_url, because their lookups below
        // are not null-checked.
        lastPlayButton = findViewById(R.id.btn_lastplay);
        lastPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (folderAdapter != null) {
                    folderAdapter.startPlayback();
                }
            }
        });




        findViewById(R.id.btn_sort).setOnClickListener(clickListener);

        findViewById(R.id.btn_url).setOnClickListener(clickListener);


        progressDialog = new ProgressDialog(this);

        // The intro is started before the remote config request. The folder list only loads once
        // the intro returns.
        startActivityForResult(new Intent(this, IntroActivity.class), introRequestCode);
        loadRemoteConfig();

    }

    @Override
    protected void onDestroy() {
        // The observer, the replace receiver and the player controller are released before
        // super.onDestroy, which unregisters the finish receiver. Each release ignores its own
        // failure.
        if (mediaObserver != null) {
            try {

                if (mediaObserver != null) {
                    getContentResolver().unregisterContentObserver(mediaObserver);
                }
            } catch(Exception e){}
        }
        try {
            unregisterReceiver(replaceReceiver);
        } catch(Exception e){}
        try {
            if(playerController != null) {
                playerController.releaseResources();
            }
            playerController = null;
        } catch(Exception e){}
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // resumed is true only between onResume and onPause.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if(playerController != null) {
            // On each resume an existing player controller is asked to schedule a timeout of 10.
            playerController.scheduleTimeout(10L);
        }
    }
}
