/*
 * Robolectric tests that drive MainActivity against a temporary sdcard folder handed to
 * AppTestSupport.mediaStore, with an empty MockWebServer as the remote. Each test writes small MP4
 * files with a chosen duration, rotation and modification time, grants or withholds storage,
 * starts the screen, and reads back the pager's tab titles and the rows that each
 * VideoListFragment lays out. The helpers find a tab by the end of its path filter, wait until its
 * refresh flag drops, and then keep only rows that carry a title view. Files, media store and
 * permission must all be in place before the screen starts, because the first load runs at start.
 */
package tv.pandora.kmpvr.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;
import tv.pandora.kmpvr.AppTestSupport;
import tv.pandora.kmpvr.R;
import tv.pandora.kmpvr.TestVideos;
import tv.pandora.kmpvr.db.DbManager;
import tv.pandora.kmpvr.db.Prefs;
import tv.pandora.kmpvr.model.MediaItem;
import tv.pandora.kmpvr.ui.list.VideoListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen over the media-store stand-in: folder tabs and video rows, the storage permission, sorting, the last-played button, reloads, back and closing older screens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One day in milliseconds, used to space the files' modification times so that date order is
     * unambiguous.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final long T0 = 1700000000000L; // 2023.11.14 UTC

    /**
     * A fresh folder for each test, removed afterwards, so one test's videos never reach another
     * test's media store.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MockWebServer remote;
    private File sdcard;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        // The remote server is started here and shut down in tearDown, so each test has its own.
        remote = AppTestSupport.startEmptyRemote();
        sdcard = tmp.newFolder("sdcard");
    }

    @After
    public void tearDown() throws Exception {
        remote.shutdown();
        // System properties are JVM-wide, so the flag that the older-screen test sets is cleared
        // here rather than carried into later tests.
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    /**
     * The file is written first and its time is set afterwards, because writing updates the
     * modification time, which would otherwise undo the chosen date and the sort order that
     * depends on it.
     */
    private File video(String path, long durationMs, int rotation, long modified) throws Exception {
        File file = TestVideos.write(new File(sdcard, path), durationMs, rotation);
        file.setLastModified(modified);
        return file;
    }

    /** beta, alpha and clip, a day apart in that order, in two folders. */
    private void threeVideos() throws Exception {
        // Newest first this gives clip, alpha, beta; A to Z gives alpha, beta, clip; oldest first
        // gives beta, alpha, clip.
        video("Movies/beta.mp4", 60000, 0, T0);
        video("Movies/alpha.mp4", 60000, 0, T0 + DAY);
        video("DCIM/Camera/clip.mp4", 60000, 0, T0 + 2 * DAY);
    }

    /**
     * The media store and the permission are set before the start so that the first load already
     * sees all three files.
     */
    private MainActivity startWithThree() throws Exception {
        threeVideos();
        AppTestSupport.mediaStore(sdcard);
        AppTestSupport.grantStorage();
        return AppTestSupport.startMain();
    }

    /**
     * Reads titles from the pager's adapter, not from views, so tabs that are off screen are
     * counted too; the adapter is null until the list is built, so callers wait for it first.
     */
    private static List<String> tabTitles(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    /** The tab whose folder ends with the given name; "" is the All tab. */
    private static VideoListFragment tab(MainActivity main, String folder) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // "".endsWith matches every filter, so the emptiness test is what keeps the All tab
            // apart: "" matches only an empty filter, and "Camera" matches only a non-empty filter
            // such as one ending in DCIM/Camera.
            if (f instanceof VideoListFragment && f.isAdded() && ((VideoListFragment) f).getPathFilter().endsWith(folder)
                    && (folder.isEmpty() == ((VideoListFragment) f).getPathFilter().isEmpty())) {
                return (VideoListFragment) f;
            }
        }
        // Throwing here, rather than returning null, makes a missing tab fail with its folder
        // name.
        throw new AssertionError("no tab " + folder);
    }

    /** The tab, once its load from the media store has ended and its rows are laid out. */
    private static VideoListFragment loaded(MainActivity main, String folder) throws Exception {
        VideoListFragment tab = tab(main, folder);
        // The wait covers the load on the worker; the short idle then lets the main looper lay out
        // the rows that the load posted.
        AppTestSupport.waitUntil(() -> !tab.isRefreshing());
        AppTestSupport.idleFor(100);
        return tab;
    }

    /** The shown video rows of a tab (not the marker rows). */
    private static List<View> rows(VideoListFragment tab) {
        RecyclerView list = tab.getView().findViewById(R.id.list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only video rows contain the title view, so this skips marker rows. Only attached
            // children are counted, which is enough for the few rows these tests show.
            if (list.getChildAt(i).findViewById(R.id.txt_video_title) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static List<String> titles(VideoListFragment tab) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(tab)) {
            titles.add(((TextView) row.findViewById(R.id.txt_video_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void launchShowsIntroThenFolderTabsWithAllFirst() throws Exception {
        threeVideos();
        AppTestSupport.mediaStore(sdcard);
        AppTestSupport.grantStorage();
        // Built directly, not through startMain, so that the intro started for a result can be
        // checked before the list exists.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult intro = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IntroActivity.class.getName(), intro.intent.getComponent().getClassName());
        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro.intent).setup().get();
        // The idle lets the intro run until it finishes itself with RESULT_OK.
        AppTestSupport.idleFor(1000);
        ViewPager pager = main.findViewById(R.id.pager);
        assertNull("no list before the intro returns", pager.getAdapter());
        assertTrue(introActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(introActivity).getResultCode());

        // The intro's result is handed to the main screen with receiveResult; the list is built
        // only after this call.
        shadowOf(main).receiveResult(intro.intent, Activity.RESULT_OK, null);
        AppTestSupport.waitUntil(() -> pager.getAdapter() != null);
        AppTestSupport.idleFor(500);
        List<String> titles = tabTitles(main);
        assertEquals("All(3)", titles.get(0));
        // The folder tabs are compared sorted, so only All is pinned to the first place. Movies
        // holds alpha and beta, giving Movies(2).
        assertEquals(Arrays.asList("All(3)", "Camera(1)", "Movies(2)"), sorted(titles));
        assertEquals(0, pager.getCurrentItem());
        // The All tab lists newest first: clip is at T0+2d, alpha at T0+1d and beta at T0.
        assertEquals(Arrays.asList("clip", "alpha", "beta"), titles(loaded(main, "")));
        assertEquals(Arrays.asList("alpha", "beta"), titles(loaded(main, "Movies")));
    }

    @Test
    public void videoRowsShowFileDetailsResumeProgressAndLastPlayed() throws Exception {
        // 83000 ms is shown as 01:23; the rotation of 90 is checked at the end of the test.
        File played = video("Movies/long.mp4", 83000, 90, T0);
        // 1536 KiB is 1,572,864 bytes, shown as 1.5 MB; the other files stay under 0.05 MB and
        // show 0.0 MB.
        grow(played, 1536 * 1024);
        video("Movies/short.mp4", 5000, 0, T0 + DAY);
        // 3723000 ms is 3723 s, which is 1 h 2 min 3 s, shown as 01:02:03.
        video("Movies/hour.mp4", 3723000, 0, T0 - DAY);
        video("Movies/blank.mp4", 0, 0, T0 - 2 * DAY); // no duration, so no cached thumbnail is made
        // A stored position of 41500 ms out of 83000 ms gives the resume bar of 50 checked below.
        DbManager.getInstance(app).storeSeek(played.getAbsolutePath(), 0, 41500);
        // Marking this path as the last played video is what makes its row bold and gives it the
        // focus color.
        Prefs.AppSettings.setLastPlayVideo(app, played.getAbsolutePath());
        AppTestSupport.mediaStore(sdcard);
        AppTestSupport.grantStorage();
        MainActivity main = AppTestSupport.startMain();

        List<View> rows = rows(loaded(main, ""));
        // Rows sort newest first: short (T0+1d), long (T0), hour (T0−1d), blank (T0−2d).
        assertEquals("00:05  short  0.0 MB  2023.11.15", AppTestSupport.texts(rows.get(0)));
        assertEquals("01:23  long  1.5 MB  2023.11.14", AppTestSupport.texts(rows.get(1)));
        assertEquals("01:02:03  hour  0.0 MB  2023.11.13", AppTestSupport.texts(rows.get(2)));
        assertEquals("00:00  blank  0.0 MB  2023.11.12", AppTestSupport.texts(rows.get(3)));
        for (View row : rows) {
            // The tag is set once a thumbnail load begins, which holds even for the file with no
            // duration.
            assertNotNull("thumbnail load started", row.findViewById(R.id.img_video_thumbnail).getTag());
        }
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.horizontal_progress_container).getVisibility());
        assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.horizontal_progress_container).getVisibility());
        assertEquals(50, ((ProgressBar) rows.get(1).findViewById(R.id.horizontal_progress)).getProgress());
        assertFalse(bold(titleView(rows.get(0))));
        assertTrue(bold(titleView(rows.get(1))));
        assertEquals(app.getResources().getColor(R.color.color_select_focus_txt_title), titleView(rows.get(1)).getCurrentTextColor());
        // The rotation is read from the file's video track and kept for the thumbnail.
        AppTestSupport.waitUntil(() -> !DbManager.getInstance(app).getRotations(played.getAbsolutePath()).isEmpty());
        // Optional.get throws if the played path is not among the tab's items, which fails the
        // test.
        MediaItem item = tab(main, "").getVideos().stream().filter(v -> played.getAbsolutePath().equals(v.getPath())).findFirst().get();
        assertEquals(90, item.getRotation());
        assertEquals(90, DbManager.getInstance(app).getRotations(played.getAbsolutePath()).get(0).getRotation());
    }

    @Test
    public void pullToRefreshShowsThePermissionPanelUntilGrantedThenTheRows() throws Exception {
        // No grantStorage here, so the All tab starts with the permission panel.
        video("Movies/beta.mp4", 60000, 0, T0);
        video("Movies/alpha.mp4", 60000, 0, T0 + DAY);
        AppTestSupport.mediaStore(sdcard);
        MainActivity main = AppTestSupport.startMain();
        VideoListFragment all = tab(main, "");
        View panel = all.getView().findViewById(R.id.lay_permission);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Without the permission a pull keeps the panel shown, and the spinner still stops.
        pull(all);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertFalse(all.isRefreshing());

        AppTestSupport.grantStorage();
        // After the grant the same gesture loads both files, newest first.
        pull(all);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(Arrays.asList("alpha", "beta"), titles(all));
        assertFalse(all.isRefreshing());
    }

    @Test
    public void permissionPanelRequestsAndDenialOpensSettings() throws Exception {
        video("Movies/beta.mp4", 60000, 0, T0);
        AppTestSupport.mediaStore(sdcard);
        MainActivity main = AppTestSupport.startMain();
        tab(main, "").getView().findViewById(R.id.btn_permission).performClick();
        // Request code 1112 is used for the permission request and again for the settings screen
        // that is opened after a denial.
        assertEquals(1112, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));

        // Robolectric records the request but does not answer it, so the denial is delivered by
        // calling the callback.
        main.onRequestPermissionsResult(1112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The package: URI points the system settings at this app's own details page.
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        assertEquals(1112, settings.requestCode);

        // Back from the settings with the permission given, the start screen is opened anew.
        AppTestSupport.grantStorage();
        // The settings screen comes back with RESULT_CANCELED; the screen opens anew because the
        // permission is now present.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sortDialogOrdersTheShownRows() throws Exception {
        MainActivity main = startWithThree();
        VideoListFragment all = loaded(main, "");
        assertEquals(Arrays.asList("clip", "alpha", "beta"), titles(all));
        // Each click picks one order; the expected lists below follow the same index: A to Z, Z to
        // A, oldest first, then newest first.
        int[] choices = {R.id.sort_az, R.id.sort_za, R.id.sort_db, R.id.sort_dt};
        List<List<String>> expected = Arrays.asList(Arrays.asList("alpha", "beta", "clip"),
                Arrays.asList("clip", "beta", "alpha"), Arrays.asList("beta", "alpha", "clip"),
                Arrays.asList("clip", "alpha", "beta"));
        for (int i = 0; i < choices.length; i++) {
            main.findViewById(R.id.btn_sort).performClick();
            // The latest dialog is the one that the click on the sort button just opened.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(choices[i]).performClick();
            // The idle lets the dialog close and the list reorder before the titles are read.
            AppTestSupport.idleFor(500);
            assertFalse(dialog.isShowing());
            assertEquals(expected.get(i), titles(all));
        }
        // The Movies tab follows the last choice as well, newest first: alpha (T0+1d) before beta
        // (T0).
        assertEquals(Arrays.asList("alpha", "beta"), titles(loaded(main, "Movies")));
    }

    @Test
    public void lastPlayedButtonPlaysTheListFromTheLastPlayedVideo() throws Exception {
        // The preference is set before the start so that the button is shown from the first load.
        Prefs.AppSettings.setLastPlayVideo(app, new File(sdcard, "Movies/alpha.mp4").getAbsolutePath());
        MainActivity main = startWithThree();
        loaded(main, "");
        View button = main.findViewById(R.id.btn_lastplay);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(ExoActivity.class.getName(), play.getComponent().getClassName());
        // The intent carries the All tab's items in their shown order under "ids", and alpha's
        // index there, 1, under "position".
        assertEquals(Arrays.asList("clip", "alpha", "beta"), titlesOf(play.getParcelableArrayListExtra("ids")));
        assertEquals(1, play.getIntExtra("position", -1));

        // The last played video is gone: the list plays from its first video.
        Prefs.AppSettings.setLastPlayVideo(app, new File(sdcard, "Movies/gone.mp4").getAbsolutePath());
        button.performClick();
        play = shadowOf(main).getNextStartedActivity();
        assertEquals(Arrays.asList("clip", "alpha", "beta"), titlesOf(play.getParcelableArrayListExtra("ids")));
        assertEquals(0, play.getIntExtra("position", -1));
    }

    @Test
    public void videoInsertedIntoTheMediaStoreReloadsTheLists() throws Exception {
        MainActivity main = startWithThree();
        // Writing the file alone is not enough; it is the insert into the content resolver that
        // reaches the screen and starts the reload.
        File added = video("Download/new.mp4", 60000, 0, T0 + 3 * DAY);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, added.getAbsolutePath());
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // The reload is asynchronous, so the test waits until the All tab's count becomes 4.
        AppTestSupport.waitUntil(() -> tabTitles(main).contains("All(4)"));
        AppTestSupport.idleFor(500);
        assertEquals("All(4)", tabTitles(main).get(0));
        assertTrue(tabTitles(main).contains("Download(1)"));
        // new is dated T0+3d, which puts it ahead of the three earlier files.
        assertEquals(Arrays.asList("new", "clip", "alpha", "beta"), titles(loaded(main, "")));
        // The reload watches the media store with one observer, not one more per load.
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).size());
    }

    @Test
    public void backTwiceLeaves() throws Exception {
        MainActivity main = startWithThree();
        // The first press only shows the hint toast.
        main.onBackPressed();
        assertEquals(app.getString(R.string.onemore_back), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        Thread.sleep(1600); // the screen times the presses by the wall clock
        main.onBackPressed();
        // More than 1.5 s after the first press, the second press counts as a first press again.
        assertFalse("a second press after 1.5 s only shows the hint again", main.isFinishing());
        // This press falls within the interval after the second one, so the screen finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void newStartScreenClosesTheOlderAndNewPlayerTheOlderPlayer() throws Exception {
        // As Android 14 does for an app that targets it, the host refuses a receiver that doesn't
        // say whether other apps may reach it.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        MainActivity older = startWithThree();
        loaded(older, "");
        older.findViewById(R.id.btn_lastplay).performClick();
        Intent play = shadowOf(older).getNextStartedActivity();
        // No last-played video is set here, so the list plays from index 0.
        assertEquals(0, play.getIntExtra("position", -1));
        ExoActivity olderPlayer = Robolectric.buildActivity(ExoActivity.class, play).setup().get();
        AppTestSupport.idleFor(500);
        // A second player started with the same intent closes the first one once the looper has
        // run.
        ExoActivity player = Robolectric.buildActivity(ExoActivity.class, play).setup().get();
        AppTestSupport.idleFor(500);
        assertTrue(olderPlayer.isFinishing());
        assertFalse(player.isFinishing());
        // The new player does not close the start screen; only a new start screen does, as checked
        // next.
        assertFalse(older.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idleFor(500);
        assertTrue(older.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void reloadChangesTheShownRowsOnlyOnTheMainThread() throws Exception {
        MainActivity main = startWithThree();
        VideoListFragment all = loaded(main, "");
        // Calling this directly starts a reload without a permission change.
        all.onPermissionsChange();
        // The reload cleared the rows; while the main thread waits, the worker's rows stay out of the list the adapter shows.
        for (int i = 0; i < 100 && all.getVideos().isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(all.getVideos().isEmpty());
        // Once the looper runs again, the worker's result is applied and the rows come back in
        // newest-first order.
        AppTestSupport.waitUntil(() -> !all.isRefreshing());
        AppTestSupport.idleFor(100);
        assertEquals(Arrays.asList("clip", "alpha", "beta"), titles(all));
    }

    private static boolean bold(TextView view) {
        // The typeface is null for the default style; only an exact BOLD counts, so BOLD_ITALIC
        // would read as not bold.
        return view.getTypeface() != null && view.getTypeface().getStyle() == Typeface.BOLD;
    }

    private static TextView titleView(View row) {
        return row.findViewById(R.id.txt_video_title);
    }

    /**
     * Turns the MediaItem list from a play intent into titles, so its order can be compared with
     * the shown rows.
     */
    private static List<String> titlesOf(List<MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    /** Appends a "free" box, so the file is that much larger and still a valid MP4. */
    private static void grow(File file, int bytes) throws Exception {
        // The time is saved so that it can be restored after the write, which would otherwise
        // change the row date and the sort order.
        long modified = file.lastModified();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            long end = out.length();
            out.seek(end);
            // An MP4 box starts with its total size as a 4-byte big-endian int, header included,
            // followed by its 4-letter type.
            out.writeInt(bytes);
            out.writeBytes("free");
            // setLength fills the rest of the box with zeros, so the file grows by exactly the
            // given count, for example 1,572,864 bytes for 1536 KiB.
            out.setLength(end + bytes);
        }
        file.setLastModified(modified);
    }

    /**
     * Drags the tab's list down a long way and lets go, as a user pulls to refresh: the spinner starts.
     * The library calls the app's listener when its spinner animation ends, which Robolectric doesn't
     * draw, so the test hands the listener its call.
     */
    private static void pull(VideoListFragment tab) throws Exception {
        // The gesture goes down at y=10, moves in steps of 20 from 30 to 410 (20 moves), and goes
        // up at 410, a 400 px drag with times that rise along with y.
        SwipeRefreshLayout swipe = tab.getView().findViewById(R.id.swipelayout);
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 410; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, x, 410, 0));
        assertTrue("the pull starts the spinner", swipe.isRefreshing());
        // Reads the library's private listener field; if that field is renamed, getDeclaredField
        // throws NoSuchFieldException and the helper fails.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The listener starts a load on a worker, so the test waits for it to end before idling
        // the looper.
        AppTestSupport.waitUntil(() -> !tab.isRefreshing());
        AppTestSupport.idleFor(500);
    }

    private static List<String> sorted(List<String> list) {
        // Sorts a copy, so the caller's list keeps its order.
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }
}
