/*
 * Robolectric tests of the remote config that MainActivity fetches from a MockWebServer, and of
 * what depends on it: the static bannerAdFlag and nativeAdFlag, the banner added to lay_ad, an
 * update prompt limited by a stored last-prompt time and a day cycle, the ad rows in the video
 * list, and the analytics events logged by the screens. The flags and sharedState are static
 * fields on MainActivity, so they outlive an activity; setUp clears sharedState, and some tests
 * set flags directly before a start. Each test queues one config answer per start, and the server
 * serves them in order.
 */
package tv.pandora.kmpvr.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import tv.pandora.kmpvr.AppTestSupport;
import tv.pandora.kmpvr.R;
import tv.pandora.kmpvr.TestVideos;
import tv.pandora.kmpvr.db.Prefs;
import tv.pandora.kmpvr.model.AdData;
import tv.pandora.kmpvr.model.MediaInfo;
import tv.pandora.kmpvr.model.MediaItem;
import tv.pandora.kmpvr.ui.list.VideoListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The remote config and its update prompt, the banner and ad rows, and the analytics events. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigAndAdsTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MockWebServer remote;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.resetAppState();
        // A static field, cleared so that a house ad set by an earlier test does not carry over.
        MainActivity.sharedState = null;
        remote = new MockWebServer();
        remote.start();
        AppTestSupport.useRemote(remote);
        File sdcard = tmp.newFolder("sdcard");
        // alpha is older than zulu, so date order puts zulu first and A to Z puts alpha first.
        TestVideos.write(new File(sdcard, "Movies/alpha.mp4"), 60000, 0).setLastModified(1_600_000_000_000L);
        TestVideos.write(new File(sdcard, "Movies/zulu.mp4"), 60000, 0).setLastModified(1_700_000_000_000L);
        AppTestSupport.mediaStore(sdcard);
        AppTestSupport.grantStorage();
    }

    @After
    public void tearDown() throws Exception {
        remote.shutdown();
    }

    /**
     * gbSetData is placed into the JSON as raw text; the values the tests check come from the gb
     * block, and the kr block's banner_ad of 9 never shows up in them.
     */
    private static MockResponse config(String gbSetData) {
        return new MockResponse().setBody("{\"tvbox_info\":{\"kr\":{\"set_data\":{\"banner_ad\":9}},\n"
                + "\"gb\":{\"set_data\":" + gbSetData + "}}}");
    }

    @Test
    public void remoteConfigSetsAdFlagsAndAddsTheBanner() throws Exception {
        remote.enqueue(config("{\"banner_ad\":1,\"native_ad\":2}"));
        MainActivity main = AppTestSupport.startMain();
        FrameLayout lay = main.findViewById(R.id.lay_ad);
        // The banner is added once the config answer has been handled, so the test waits for the
        // first child.
        AppTestSupport.waitUntil(() -> lay.getChildCount() > 0);

        // takeRequest returns the earliest request, which shows that the config is fetched with a
        // POST.
        assertEquals("POST http://cdn.vendor.example/static/js/app/tvbox_info.json HTTP/1.1",
                remote.takeRequest().getRequestLine());
        assertEquals(1, MainActivity.bannerAdFlag);
        assertEquals(2, MainActivity.nativeAdFlag);
        assertEquals(1, lay.getChildCount());
        assertTrue(lay.getChildAt(0) instanceof AdView);
    }

    @Test
    public void updatePromptShowsOncePerCycleAndYesOpensTheStore() throws Exception {
        // Three answers are queued, one for each of the three starts below.
        for (int i = 0; i < 3; i++) {
            remote.enqueue(config("{\"version\":999,\"version_cycle_day\":3}"));
        }
        MainActivity first = AppTestSupport.startMain();
        AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_message_for_service_update), shadowOf(prompt).getMessage().toString());
        // This config has no banner_ad, so no banner is added.
        assertEquals(0, ((FrameLayout) first.findViewById(R.id.lay_ad)).getChildCount()); // banner_ad defaults to 0

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleFor(100);
        assertFalse(prompt.isShowing());
        // The intro and other screens are started as well, so the helper scans for the VIEW
        // intent.
        Intent store = started(first, intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        // A second start within the three days does not ask again.
        MainActivity.bannerAdFlag = -1; // set again when the config answer arrives
        AppTestSupport.startMain();
        // Waiting for the flag to drop back to 0 shows that the second config answer was handled.
        AppTestSupport.waitUntil(() -> MainActivity.bannerAdFlag == 0);
        AppTestSupport.idleFor(100);
        assertEquals(0, MainActivity.bannerAdFlag);
        // The same dialog object is still the latest, so no new prompt was built within the cycle.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

        // Once the last prompt is more than a cycle old, the next start asks again.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("last_check_version_dayteon", System.currentTimeMillis() - 4 * DAY).commit();
        AppTestSupport.startMain();
        AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
        assertNotSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** The first activity intent started since the last call that the test looks for. */
    private static Intent started(MainActivity main, Predicate<Intent> wanted) {
        // Each call to getNextStartedActivity consumes one intent, so intents skipped here are
        // gone for later calls; the result is null when none matches.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (wanted.test(next)) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void adRowsHideWithoutFillAndHouseAdDismissalTurnsHouseAdsOff() throws Exception {
        // The config request fails with 404, so the flags keep the values set directly below.
        remote.enqueue(new MockResponse().setResponseCode(404));
        MainActivity.nativeAdFlag = 1;              // as the remote config's native_ad sets it
        MainActivity.sharedState = new MediaInfo(); // a house ad to show: nothing in the app sets one
        MainActivity main = AppTestSupport.startMain();
        RecyclerView list = main.findViewById(R.id.list);
        // The wait covers both the item count and the second row becoming type 777, which happens
        // only after that row's first request has ended.
        AppTestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 5 && list.getAdapter().getItemViewType(1) == 777);

        // House ad, the Facebook row turned AdMob row by no fill, two videos, end logo.
        assertEquals("[775, 777, 1, 1, 779]", viewTypes(list).toString());
        // The ad row with no fill shows no text and hides its ad view.
        assertEquals("", AppTestSupport.texts(row(list, 1)));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.lay_adview).getVisibility());
        // The AdMob row's request ends in no fill too, and the row asks no more.
        MediaItem adRow = videos(main, list).get(1);
        // The wait ends once the row's native ad exists and its loader has stopped.
        AppTestSupport.waitUntil(() -> adRow.getNativeAd() != null && !adRow.getNativeAd().getLoader().isLoading());
        AdData failed = adRow.getNativeAd();
        // After 3 s the same AdData object is still in place, so the row made no new request.
        AppTestSupport.idleFor(3000);
        assertSame(failed, adRow.getNativeAd());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.lay_adview).getVisibility());
        // zulu, the newer video, follows the two ad rows at index 2.
        assertEquals("zulu", titleAt(list, 2));
        View house = row(list, 0).findViewById(R.id.lay_ad);
        assertEquals(View.VISIBLE, house.getVisibility());

        // Close turns house ads off and refreshes the tabs (which now sort with the current order).
        MainActivity.setSortType(MainActivity.SortType.SORT_TYPE_AZ);
        row(list, 0).findViewById(R.id.btn_ad_title).performClick();
        AppTestSupport.idleFor(500);
        assertFalse(Prefs.AppSettings.isAdHouseEnabled(app));
        AppTestSupport.waitUntil(() -> "alpha".equals(titleAt(list, 2)));
        assertEquals("alpha", titleAt(list, 2));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.lay_ad).getVisibility());
    }

    private static List<Integer> viewTypes(RecyclerView list) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            types.add(list.getAdapter().getItemViewType(i));
        }
        return types;
    }

    /** The items of the tab that shows the list. */
    private static List<MediaItem> videos(MainActivity main, RecyclerView list) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The fragment is matched by the identity of its list view, not by folder.
            if (f instanceof VideoListFragment && f.getView() != null && f.getView().findViewById(R.id.list) == list) {
                return ((VideoListFragment) f).getVideos();
            }
        }
        throw new AssertionError("no tab shows the list");
    }

    private static View row(RecyclerView list, int position) {
        // Throws a NullPointerException if the row is not laid out; titleAt returns null instead,
        // so it can be used inside waitUntil.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String titleAt(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.txt_video_title)).getText().toString();
    }

    @Test
    public void screensLogTheirEventsToAnalytics() throws Exception {
        remote.enqueue(new MockResponse().setResponseCode(404));
        MainActivity main = AppTestSupport.startMain();
        main.findViewById(R.id.btn_url).performClick();
        // filterEquals compares action, data, type, component and categories, and ignores extras.
        Intent urlScreen = started(main, intent -> intent.filterEquals(new Intent(main, HttpListActivity.class)));
        HttpListActivity http = Robolectric.buildActivity(HttpListActivity.class, urlScreen).setup().get();
        ((TextView) http.findViewById(R.id.et_url)).setText("http://media.example/clip.mp4");
        // Playing the typed URL logs the urlSearch event as well.
        http.findViewById(R.id.btn_play_url).performClick();

        List<String> events = new ArrayList<>();
        for (FirebaseAnalytics.Event event : FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
            // Bundle.getString returns null for an event without a content type, which appears as
            // "null" in the list.
            events.add(event.name + ":" + event.params.getString(FirebaseAnalytics.Param.CONTENT_TYPE));
        }
        // The order is the main screen, the intro it starts, the URL screen, and then the search
        // event.
        assertEquals("[startActivity:MainActivity, startActivity:IntroActivity, startActivity:HttpListActivity, urlSearch:null]",
                events.toString());
    }
}
