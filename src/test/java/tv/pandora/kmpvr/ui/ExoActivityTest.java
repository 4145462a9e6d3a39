/*
 * Drives ExoActivity under Robolectric, either through MainActivity's list or with intents built
 * here, and checks playback through the fragment's private mediaPlayer field, read by reflection.
 * Each test starts from a reset app state, with test video files under a temporary sdcard folder
 * and an empty mock remote that tearDown shuts down. The play helper builds and resumes the
 * activity and waits until its video plays. Most later checks wait for a title change and for
 * playback to resume before they assert. Taps go through click, which sleeps past the screen's tap
 * window so that taps in a row are not dropped.
 */
package tv.pandora.kmpvr.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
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
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;
import tv.pandora.kmpvr.AppTestSupport;
import tv.pandora.kmpvr.R;
import tv.pandora.kmpvr.TestVideos;
import tv.pandora.kmpvr.db.DbManager;
import tv.pandora.kmpvr.db.Prefs;
import tv.pandora.kmpvr.model.MediaItem;
import tv.pandora.kmpvr.ui.list.VideoFragment;
import tv.pandora.kmpvr.ui.list.VideoListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.pandora.kmpvr.AppTestSupport.idleFor;
import static tv.pandora.kmpvr.AppTestSupport.waitUntil;

/** The player screen: started from a list row or by another app's VIEW intent, its controls, and the resume point. */
@RunWith(RobolectricTestRunner.class)
public class ExoActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started for each test so that the app finds an empty remote; it is shut down in tearDown.
     */
    private MockWebServer remote;
    private File sdcard;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        remote = AppTestSupport.startEmptyRemote();
        // Root under which every test video file is written; it is indexed into the media store
        // only when a test calls mediaStore.
        sdcard = tmp.newFolder("sdcard");
    }

    @After
    public void tearDown() throws Exception {
        remote.shutdown();
    }

    @Test
    public void tapOnRowPlaysTabsVideosFromThatRow() throws Exception {
        // The second argument is the video's length in milliseconds, here 10 s.
        File a = TestVideos.write(new File(sdcard, "Movies/a.mp4"), 10000, 0);
        File b = TestVideos.write(new File(sdcard, "Movies/b.mp4"), 20000, 0);
        // b is made 5 s newer than a, and the intent below lists b first, so the list puts newer
        // files first.
        b.setLastModified(a.lastModified() + 5000);
        AppTestSupport.mediaStore(sdcard);
        AppTestSupport.grantStorage();
        MainActivity main = AppTestSupport.startMain();

        rowTitled(shownList(main), "a").findViewById(R.id.layout_root).performClick();

        // The list holds the house-ad and end-logo rows too; the player gets the videos only.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ArrayList<MediaItem> ids = intent.getParcelableArrayListExtra("ids");
        assertEquals(2, ids.size());
        assertEquals(b.getPath(), ids.get(0).getPath());
        assertEquals(a.getPath(), ids.get(1).getPath());
        // Position 1 is a's index among the two videos, not its row index in the list.
        assertEquals(1, intent.getIntExtra("position", -1));

        ExoActivity exo = play(intent).get();
        assertEquals("a", title(exo));
        assertEquals(a.getPath(), player(exo).getMedia().getUri().getPath());
        // Starting playback records the file as the last played video.
        assertEquals(a.getPath(), Prefs.AppSettings.getLastPlayVideo(exo));
    }

    @Test
    public void playPauseNextPreviousSeekAndBack() throws Exception {
        // Position 2 starts at the last title, c.
        ExoActivity exo = play(playlist(2, "a", "b", "c")).get();
        assertEquals("c", title(exo));
        assertTrue(player(exo).isPlaying());

        click(exo, R.id.player_overlay_play_btn);
        // The play button's tag is "0" while paused and "1" while playing.
        assertEquals("0", exo.findViewById(R.id.player_overlay_play_btn).getTag());
        assertFalse(player(exo).isPlaying());
        click(exo, R.id.player_overlay_play_btn);
        assertTrue(player(exo).isPlaying());
        assertEquals("1", exo.findViewById(R.id.player_overlay_play_btn).getTag());

        // Forward from the last video wraps to the first, and backward from the first wraps to the
        // last.
        click(exo, R.id.player_overlay_file_forward);
        waitUntil(() -> "a".equals(title(exo)) && isPlaying(exo));
        assertEquals("a", title(exo));
        click(exo, R.id.player_overlay_file_backward);
        waitUntil(() -> "c".equals(title(exo)) && isPlaying(exo));
        assertEquals("c", title(exo));

        // The seek bar counts milliseconds; the player takes a fraction of the 10 s video.
        SeekBar seekBar = exo.findViewById(R.id.seek_bar);
        assertEquals(10000, seekBar.getMax());
        // The seek happens in onStopTrackingTouch, called directly as a finished drag would call
        // it: 4000 of 10000 ms gives position 0.4 and the label 00:04.
        seekBar.setProgress(4000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idleFor(20);
        assertEquals(0.4f, player(exo).getPosition(), 0.001f);
        assertEquals("00:04", ((TextView) exo.findViewById(R.id.player_overlay_time)).getText().toString());

        // Held before back is pressed, because back sets playerFragment to null and the released
        // player must still be checked.
        VideoFragment fragment = exo.playerFragment;
        exo.onBackPressed();
        assertTrue(exo.isFinishing());
        assertNull(exo.playerFragment);
        assertNull(player(fragment));
    }

    @Test
    public void repeatModeIsKeptAndAppliedAtTheEnd() throws Exception {
        ExoActivity exo = play(playlist(0, "a", "b")).get();
        // The repeat button starts at "0" after the reset; each tap steps it 0, 1, 2 and back to
        // 0, and the value is saved in prefs.
        assertEquals("0", tag(exo, R.id.repeat_overlay_button));

        // 1: the same video again.
        click(exo, R.id.repeat_overlay_button);
        assertEquals(1, Prefs.AppSettings.getRepeatMode(exo));
        Fragment first = exo.playerFragment;
        playToEnd(exo);
        // Mode 1 replaces the player fragment with a new one for the same video.
        waitUntil(() -> exo.playerFragment != first && isPlaying(exo));
        assertNotSame(first, exo.playerFragment);
        assertEquals("a", title(exo));
        assertTrue(isPlaying(exo));

        // 2: the next video.
        click(exo, R.id.repeat_overlay_button);
        assertEquals(2, Prefs.AppSettings.getRepeatMode(exo));
        playToEnd(exo);
        waitUntil(() -> "b".equals(title(exo)) && isPlaying(exo));
        assertEquals("b", title(exo));
        assertTrue(isPlaying(exo));

        // 0: stops at the end.
        click(exo, R.id.repeat_overlay_button);
        assertEquals(0, Prefs.AppSettings.getRepeatMode(exo));
        Fragment last = exo.playerFragment;
        playToEnd(exo);
        // Gives the end time to switch videos if it were going to; with mode 0 the fragment stays
        // and the play tag turns to "0".
        idleFor(500);
        assertSame(last, exo.playerFragment);
        assertEquals("0", tag(exo, R.id.player_overlay_play_btn));

        // A new player screen starts with the kept mode.
        click(exo, R.id.repeat_overlay_button);
        // The tap above steps 0 to 1, and this screen, built with no intent extras, reads 1 from
        // prefs.
        ExoActivity next = Robolectric.buildActivity(ExoActivity.class).setup().get();
        assertEquals("1", tag(next, R.id.repeat_overlay_button));
    }

    @Test
    public void vrAnd360ModesAreKeptAndHandedToThePlayer() throws Exception {
        // Both modes are on until the user turns them off.
        ExoActivity exo = play(playlist(0, "a")).get();
        assertEquals("1", tag(exo, R.id.iv_vrmode));
        assertEquals("1", tag(exo, R.id.iv_360mode));
        // With both modes on, the gesture helper reports 102 from e() and 201 from f(); turning
        // the modes off gives 101 and 209.
        assertEquals(102, exo.playerFragment.getGestureHelper().e());
        assertEquals(201, exo.playerFragment.getGestureHelper().f());

        click(exo, R.id.iv_vrmode);
        assertEquals("0", tag(exo, R.id.iv_vrmode));
        assertFalse(Prefs.AppSettings.isGlassMode(exo));
        assertEquals(101, exo.playerFragment.getGestureHelper().e());
        click(exo, R.id.iv_360mode);
        assertEquals("0", tag(exo, R.id.iv_360mode));
        assertFalse(Prefs.AppSettings.is360Mode(exo));
        assertEquals(209, exo.playerFragment.getGestureHelper().f());

        // The next player screen starts in the kept modes.
        ExoActivity next = play(playlist(0, "b")).get();
        // Built after the toggles, the second screen reads both modes back from prefs.
        assertEquals("0", tag(next, R.id.iv_vrmode));
        assertEquals("0", tag(next, R.id.iv_360mode));
        assertEquals(101, next.playerFragment.getGestureHelper().e());
        assertEquals(209, next.playerFragment.getGestureHelper().f());
    }

    @Test
    public void tapsOnScreenToggleTheOverlay() throws Exception {
        ExoActivity exo = play(playlist(0, "a")).get();
        View overlay = exo.findViewById(R.id.title_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A tap on the background control hides both the title overlay and the progress overlay.
        exo.findViewById(R.id.btn_background).performClick();
        idleFor(20);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.GONE, exo.findViewById(R.id.progress_overlay).getVisibility());
        // A tap on the video itself shows it again, and it hides by itself after 3 s.
        exo.playerFragment.getView().findViewById(R.id.v_background).performClick();
        idleFor(20);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        idleFor(3000);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void resumePointIsSavedOnPauseShownInTheListAndClearedAtTheEnd() throws Exception {
        Intent intent = playlist(0, "a");
        AppTestSupport.mediaStore(sdcard);
        AppTestSupport.grantStorage();
        ActivityController<ExoActivity> controller = play(intent);
        // The path is taken from the activity's playlist, as read from the intent.
        String path = controller.get().playlist.get(0).getPath();
        // seekTo takes milliseconds: 4000 of the 10000 ms video.
        controller.get().playerFragment.seekTo(4000);
        idleFor(20);
        // By the time the screen is destroyed, the resume point is stored with its position and
        // duration.
        controller.pause().stop().destroy();
        List<MediaItem> seeks = DbManager.getInstance(RuntimeEnvironment.getApplication()).getSeeks(path);
        assertEquals(4000, seeks.get(0).getPosition());
        assertEquals(10000, seeks.get(0).getDuration());

        MainActivity main = AppTestSupport.startMain();
        View row = rowTitled(shownList(main), "a");
        assertEquals(View.VISIBLE, row.findViewById(R.id.horizontal_progress_container).getVisibility());
        // The row's bar shows the percent watched: 4000 / 10000 * 100 = 40.
        assertEquals(40, ((ProgressBar) row.findViewById(R.id.horizontal_progress)).getProgress());

        // Played again from the list, it goes on from there; its end clears the point.
        row.findViewById(R.id.layout_root).performClick();
        controller = play(shadowOf(main).getNextStartedActivityForResult().intent);
        idleFor(20);
        // The new player starts at the saved 4000 ms, which is position 0.4.
        assertEquals(0.4f, player(controller.get()).getPosition(), 0.001f);
        playToEnd(controller.get());
        // Once the end is reached and the screen pauses, no resume point is left for the file.
        controller.pause();
        assertTrue(DbManager.getInstance(main).getSeeks(path).isEmpty());
    }

    @Test
    public void viewIntentOfAnotherAppPlaysTheFileOrMediaStoreItem() throws Exception {
        // 3723000 ms is 1 h 2 min 3 s, which the length label shows as 01:02:03.
        File clip = TestVideos.write(new File(sdcard, "Movies/clip.mp4"), 3723000, 0);
        AppTestSupport.mediaStore(sdcard);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(clip), "video/mp4");
        // The manifest routes a VIEW of video/mp4 to ExoActivity, so other apps can open this
        // screen.
        assertEquals(ExoActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);

        // With no title extra, the title falls back to the file name, extension included.
        ExoActivity exo = play(view.setClass(RuntimeEnvironment.getApplication(), ExoActivity.class)).get();
        assertEquals("clip.mp4", title(exo));
        assertEquals(clip.getPath(), player(exo).getMedia().getUri().getPath());
        assertEquals("01:02:03", ((TextView) exo.findViewById(R.id.player_overlay_length)).getText().toString());

        // A media store item plays as the file it stands for.
        Uri item = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
        // Id 1 is taken to be the clip just indexed, the only video under this test's sdcard.
        exo = play(new Intent(Intent.ACTION_VIEW, item).setClass(RuntimeEnvironment.getApplication(), ExoActivity.class)).get();
        // The player gets a file URI for the item, not the content URI.
        assertEquals(Uri.fromFile(clip), player(exo).getMedia().getUri());
    }

    /**
     * Builds an intent that carries a list of 10 s videos, written directly under sdcard and never
     * indexed, with the start position as an index into that list.
     */
    private Intent playlist(int position, String... titles) throws Exception {
        ArrayList<MediaItem> items = new ArrayList<>();
        for (String title : titles) {
            MediaItem item = new MediaItem();
            item.setPath(TestVideos.write(new File(sdcard, title + ".mp4"), 10000, 0).getPath());
            item.setTitle(title);
            items.add(item);
        }
        return new Intent(RuntimeEnvironment.getApplication(), ExoActivity.class)
                .putParcelableArrayListExtra("ids", items).putExtra("position", position);
    }

    /** Starts the player screen and waits until its video plays. */
    private static ActivityController<ExoActivity> play(Intent intent) throws Exception {
        ActivityController<ExoActivity> controller = Robolectric.buildActivity(ExoActivity.class, intent).setup();
        // Setup runs the activity through create, start and resume before the wait.
        waitUntil(() -> isPlaying(controller.get()));
        assertTrue(isPlaying(controller.get()));
        return controller;
    }

    /** Lets the video run to its end, as the player's position reaches 1.0. */
    private static void playToEnd(ExoActivity exo) throws Exception {
        // Seeking to the seek bar's max, which is the duration in ms, puts the player at its end.
        exo.playerFragment.seekTo(((SeekBar) exo.findViewById(R.id.seek_bar)).getMax());
        idleFor(20);
    }

    private static Object tag(ExoActivity exo, int id) {
        return exo.findViewById(id).getTag();
    }

    private static boolean isPlaying(ExoActivity exo) {
        // The null checks let this run between fragment swaps and after release, returning false
        // there.
        return exo.playerFragment != null && player(exo) != null && player(exo).isPlaying();
    }

    private static MediaPlayer player(ExoActivity exo) {
        return player(exo.playerFragment);
    }

    /** The fragment's player (the libVLC stand-in), null once released. */
    private static MediaPlayer player(VideoFragment fragment) {
        try {
            // The field is private, so it is read by reflection; if it is renamed, the tests fail
            // here with an AssertionError.
            Field field = VideoFragment.class.getDeclaredField("mediaPlayer");
            field.setAccessible(true);
            return (MediaPlayer) field.get(fragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String title(ExoActivity exo) {
        return ((TextView) exo.findViewById(R.id.tv_title_exo)).getText().toString();
    }

    /** Taps a control; the screen ignores taps less than 700 ms (wall clock) after the last one. */
    private static void click(ExoActivity exo, int id) throws Exception {
        // 710 ms clears the 700 ms window with 10 ms to spare.
        Thread.sleep(710);
        exo.findViewById(id).performClick();
        idleFor(20);
    }

    /** The shown tab's list. */
    private static RecyclerView shownList(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // The visible hint marks the tab the pager shows; fragments of other tabs may exist
            // with their own lists.
            if (fragment instanceof VideoListFragment && fragment.getUserVisibleHint()) {
                return fragment.getView().findViewById(R.id.list);
            }
        }
        throw new AssertionError("no tab shown");
    }

    private static View rowTitled(RecyclerView list, String title) {
        // Only rows laid out as child views are searched, so a row scrolled off screen is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(R.id.txt_video_title);
            if (titleView != null && title.contentEquals(titleView.getText())) {
                return list.getChildAt(i);
            }
        }
        // The message lists the shown texts so that a missing row is easy to trace.
        throw new AssertionError("no row " + title + " in " + AppTestSupport.texts(list));
    }
}
