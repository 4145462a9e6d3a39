/*
 * Runs DbManager against Robolectric's application context, with a fresh instance for each test.
 * Seeks and rotations stored again for the same path must read back as one row that holds the
 * latest values. History and favorites are checked in full-list order, newest first. Between
 * stores the main looper's clock is moved on, so each write gets a distinct, later time and the
 * order never rests on a tie.
 */
package tv.pandora.kmpvr.db;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tv.pandora.kmpvr.model.MediaItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** DbManager keeps one row per path in each table: storing a path again updates that row. */
@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {
    private DbManager db;

    @Before
    public void setUp() {
        db = new DbManager(RuntimeEnvironment.getApplication()); // this test's database, not the singleton's
    }

    /**
     * Each call adds one second. Without it, two stores could get the same time and their order in
     * the list would be undefined.
     */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // moves the clock that dateon reads
    }

    /**
     * Renders rows as path|title|thumbnail in list order. A null thumbnail prints as "null", which
     * the expected strings depend on.
     */
    private static String rows(List<MediaItem> items) {
        List<String> rows = new ArrayList<>();
        for (MediaItem item : items) {
            rows.add(item.getPath() + "|" + item.getTitle() + "|" + item.getThumbnail());
        }
        return rows.toString();
    }

    @Test
    public void seeksAndRotationsKeepOneRowPerPath() {
        db.storeSeek("/v/a.mp4", 120000, 1000);
        db.storeSeek("/v/b.mp4", 60000, 500);
        // The third store for a.mp4 replaces position 1000 with 45000 in the same row. The
        // duration stays 120000.
        db.storeSeek("/v/a.mp4", 120000, 45000);
        List<MediaItem> seeks = db.getSeeks("/v/a.mp4");
        assertEquals(1, seeks.size());
        assertEquals(45000, seeks.get(0).getPosition());
        assertEquals(120000, seeks.get(0).getDuration());
        // Updating a.mp4 leaves b.mp4's row untouched.
        assertEquals(500, db.getSeeks("/v/b.mp4").get(0).getPosition());

        // Rotations follow the same rule: storing 270 after 90 leaves one row holding 270.
        db.storeRotation("/v/a.mp4", 90);
        db.storeRotation("/v/a.mp4", 270);
        assertEquals(1, db.getRotations("/v/a.mp4").size());
        assertEquals(270, db.getRotations("/v/a.mp4").get(0).getRotation());
    }

    @Test
    public void historyAndFavoritesUpdateTheRowAndListNewestFirst() {
        db.storeHistory("http://a.example/1", "One", "http://a.example/1.jpg");
        later();
        db.storeHistory("http://a.example/2", "Two", null);
        later();
        // Storing link 1 again, after link 2, rewrites its title and thumbnail and makes it the
        // newest entry. That moves it ahead of link 2.
        db.storeHistory("http://a.example/1", "One again", "http://a.example/1b.jpg");
        assertEquals("[http://a.example/1|One again|http://a.example/1b.jpg, http://a.example/2|Two|null]",
                rows(db.getHistory()));

        db.storeFavorite("http://a.example/1", "One", null);
        later();
        db.storeFavorite("http://a.example/2", "Two", null);
        // Before the update, link 2 was stored last, so it leads the list.
        assertEquals("[http://a.example/2|Two|null, http://a.example/1|One|null]", rows(db.getFavorites()));
        later();
        // Storing link 1 again moves it first and fills in its thumbnail, so the list now reads
        // [1, 2].
        db.storeFavorite("http://a.example/1", "One", "http://a.example/1.jpg");
        assertEquals("[http://a.example/1|One|http://a.example/1.jpg, http://a.example/2|Two|null]",
                rows(db.getFavorites()));
        // Filtering by path returns only that path's row.
        assertEquals("[http://a.example/2|Two|null]", rows(db.getFavoritesByPath("http://a.example/2")));
    }
}
