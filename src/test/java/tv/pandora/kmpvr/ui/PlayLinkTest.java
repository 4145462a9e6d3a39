/*
 * Robolectric tests that open ExoActivity with ACTION_VIEW intents. setUp writes a 120 s MP4 and
 * starts a MockWebServer whose StreamResolverTest.Sites dispatcher answers the site's info lookup
 * and serves that file's bytes as the stream, so the player opens a real video. The tests check
 * the shown title, the history and favorites in DbManager, the entry and play count under the
 * year's server/en node of DatabaseRoot, the retry dialog after a failure, and a local path that
 * touches neither the network nor the history. The video must be written before the dispatcher
 * reads its bytes.
 */
package tv.pandora.kmpvr.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import tv.pandora.kmpvr.AppTestSupport;
import tv.pandora.kmpvr.R;
import tv.pandora.kmpvr.TestVideos;
import tv.pandora.kmpvr.database.DatabaseRoot;
import tv.pandora.kmpvr.db.DbManager;
import tv.pandora.kmpvr.db.Prefs;
import tv.pandora.kmpvr.dialog.ConfirmDialog;
import tv.pandora.kmpvr.model.MediaItem;
import tv.pandora.kmpvr.network.sites.StreamResolverTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.pandora.kmpvr.network.sites.StreamResolverTest.QQ_LINK;

/** A link sent to the player is resolved through StreamResolver and played; history, count, favorite, retry. */
@RunWith(RobolectricTestRunner.class)
public class PlayLinkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MockWebServer server;
    private File video;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        // 120000 ms is the length that play waits for the seek bar to report.
        video = TestVideos.write(folder.newFile("clip.mp4"), 120000, 0);
        server = new MockWebServer();
        server.setDispatcher(new StreamResolverTest.Sites()
                .on("vv.video.qq.com/getinfo", StreamResolverTest.QQ_INFO)
                .on("cdn.qq.test/v/m0012abcd.mp4?vkey=K1", new MockResponse().setBody(new Buffer().write(Files.readAllBytes(video.toPath())))));
        server.start();
        // The server is started and handed over before any player is built.
        AppTestSupport.useRemote(server);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static ExoActivity view(String link) {
        // setup takes the activity through create, start and resume, so loading begins at once.
        return Robolectric.buildActivity(ExoActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    /** Starts the player on the link and waits until the opened stream reports its length. */
    private static ExoActivity play(String link) throws Exception {
        ExoActivity exo = view(link);
        final SeekBar seek = exo.findViewById(R.id.seek_bar);
        // A seek bar maximum of 120000 shows that the stream was opened and its duration was read.
        AppTestSupport.waitUntil(() -> seek.getMax() == 120000);
        AppTestSupport.idleFor(100);
        return exo;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> serverList() throws InterruptedException {
        // A one-element array lets the anonymous listener hand its value back; the result is null
        // if the node is empty, the call was cancelled, or the callback has not run within the
        // idle.
        final Object[] value = new Object[1];
        DatabaseRoot.getYearRef().child("server").child("en").addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        AppTestSupport.idleFor(10);
        return (Map<String, Map<String, Object>>) value[0];
    }

    @Test
    public void siteLinkPlaysItsStreamStoresHistoryAndCountsPlays() throws Exception {
        // The link resolves through the info answer to the stream route, so it plays the 120 s
        // file.
        ExoActivity exo = play(QQ_LINK);

        assertEquals("QQ clip", ((TextView) exo.findViewById(R.id.tv_title_exo)).getText().toString());
        assertEquals("1", exo.findViewById(R.id.player_overlay_play_btn).getTag());
        // The repeat button is hidden for a link, while localPathIsPlayedAsAPath shows it for a
        // file.
        assertEquals(View.GONE, exo.findViewById(R.id.repeat_overlay_button).getVisibility());
        MediaItem history = DbManager.getInstance(exo).getHistory().get(0);
        assertEquals(QQ_LINK, history.getPath());
        assertEquals("QQ clip", history.getTitle());
        // The history keeps the thumbnail that came with the info answer.
        assertEquals("http://puui.qpic.cn/qqvideo_ori/0/m0012abcd_496_280/0", history.getThumbnail());
        // The first play adds the link to the server list.
        Map<String, Object> entry = serverList().values().iterator().next();
        assertEquals(QQ_LINK, entry.get("data"));
        assertEquals("QQ clip", entry.get("name"));
        // The count starts at 0 on the first play and is 1 after the second, as checked below.
        assertEquals(0L, entry.get("count"));

        // The favorite button adds the playing link under the stream's title, then removes it.
        View favorite = exo.findViewById(R.id.btn_favorite);
        assertEquals(View.VISIBLE, favorite.getVisibility());
        favorite.performClick();
        assertEquals("QQ clip", DbManager.getInstance(exo).getFavoritesByPath(QQ_LINK).get(0).getTitle());
        assertEquals(exo.getString(R.string.url_add_favorite), ShadowToast.getTextOfLatestToast());
        favorite.performClick();
        assertTrue(DbManager.getInstance(exo).getFavoritesByPath(QQ_LINK).isEmpty());
        assertEquals(exo.getString(R.string.url_remove_favorite), ShadowToast.getTextOfLatestToast());

        // Played again in a new player: the old one closes and the same entry's count rises.
        play(QQ_LINK);
        assertTrue(exo.isFinishing());
        Map<String, Map<String, Object>> list = serverList();
        // The replay updates the existing entry and does not add a second one.
        assertEquals(1, list.size());
        assertEquals(1L, list.values().iterator().next().get("count"));
    }

    @Test
    public void streamThatFailsOffersTheRetryDialogThatClosesThePlayer() throws Exception {
        ExoActivity exo = view("http://media.test/missing.mp4");
        // The link's redirect lookup and then the player's open both get 404; the dialog follows 3 s later.
        AppTestSupport.waitUntil(() -> server.getRequestCount() == 2);
        // The dialog appears only after the failed requests, so the test waits for its type rather
        // than for a fixed time.
        AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(exo.getString(R.string.url_play_title), ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        // OK closes the player, and a failed link leaves neither a history row nor a server entry.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(exo.isFinishing());
        assertTrue(DbManager.getInstance(exo).getHistory().isEmpty());
        assertNull(serverList());
    }

    @Test
    public void localPathIsPlayedAsAPath() throws Exception {
        ExoActivity exo = play(video.getAbsolutePath());

        assertEquals("clip.mp4", ((TextView) exo.findViewById(R.id.tv_title_exo)).getText().toString());
        assertEquals("1", exo.findViewById(R.id.player_overlay_play_btn).getTag());
        assertEquals(View.VISIBLE, exo.findViewById(R.id.repeat_overlay_button).getVisibility());
        // A local path is saved as the last-played video that the start screen's button uses; only
        // links go into the history.
        assertEquals(video.getAbsolutePath(), Prefs.AppSettings.getLastPlayVideo(exo));
        assertTrue(DbManager.getInstance(exo).getHistory().isEmpty());
        // A path is opened directly, so the server never receives a request.
        assertEquals(0, server.getRequestCount());
    }
}
