package tv.pandora.kmpvr.util;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import tv.pandora.kmpvr.model.MediaItem;
import tv.pandora.kmpvr.ui.MainActivity;
import tv.pandora.kmpvr.ui.MainActivity.SortType;
import tv.pandora.kmpvr.ui.adapter.VideoListAdapter;

import static org.junit.Assert.assertEquals;

/** The list orders and the marker rows (775 house ad, 777/778 ad rows, 779 end logo) that the lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class VideoListManagerTest {

    /**
     * Run both before and after, so this class's static sort type and ad flag reach other tests at
     * their defaults.
     */
    @Before
    @After
    public void reset() {
        MainActivity.setSortType(SortType.SORT_TYPE_DT);
        MainActivity.nativeAdFlag = 0;
    }

    private static MediaItem video(String title, long date, int id) {
        MediaItem item = new MediaItem();
        item.setType(3);
        item.setTitle(title);
        item.setDate(date);
        item.setId(id);
        return item;
    }

    private static MediaItem marker(int type) {
        // rows() shows a marker by its type, so its title, date and id never matter.
        MediaItem item = video("1", -1, -1);
        item.setType(type);
        return item;
    }

    /** A server-list row as fromMap reads it: its play count and date. */
    private static MediaItem played(String title, long count, long date) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("name", title);
        map.put("count", count);
        map.put("date", date);
        MediaItem item = new MediaItem();
        item.fromMap(map);
        return item;
    }

    /** beta and clip share a date; clip has the higher id. */
    private static ArrayList<MediaItem> videos() {
        // The shared date of 2000 for beta and clip lets the id tie-break show: 7 comes before 5
        // in newest-first order.
        return new ArrayList<>(Arrays.asList(video("beta", 2000, 5), video("Alpha", 3000, 3),
                video("1st", 1000, 1), video("clip", 2000, 7)));
    }

    /** Titles, with marker rows shown by their type. */
    private static List<String> rows(List<MediaItem> items) {
        List<String> rows = new ArrayList<>();
        for (MediaItem item : items) {
            // Every type from 775 up counts as a marker row.
            rows.add(item.getType() >= 775 ? "#" + item.getType() : item.getTitle());
        }
        return rows;
    }

    private static List<String> sortedBy(SortType type) {
        MainActivity.setSortType(type);
        ArrayList<MediaItem> items = videos();
        VideoListManager.sortByMode(items);
        return rows(items);
    }

    /** Replays each of the adapter's notifications on the rows it has shown, which must then match the list. */
    private static void followNotifications(VideoListAdapter adapter, final ArrayList<MediaItem> items) {
        // One row is applied per insert or remove, because count is ignored. Each step must leave
        // the shown rows equal to the list.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            List<String> shown = rows(items);

            @Override
            public void onItemRangeChanged(int start, int count) {
                // A change notification must not alter the number of rows.
                assertEquals(shown.size(), items.size());
                shown = rows(items);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                shown.remove(start);
                assertEquals(rows(items), shown);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                shown.add(start, rows(items).get(start));
                assertEquals(rows(items), shown);
            }
        });
    }

    @Test
    public void sortByModeFollowsEachSortType() {
        // A-Z ignores the first letter's case and puts titles that start with no letter after Z.
        assertEquals(Arrays.asList("Alpha", "beta", "clip", "1st"), sortedBy(SortType.SORT_TYPE_AZ));
        // Z-A is the exact reverse of A-Z, so titles that start with no letter come first.
        assertEquals(Arrays.asList("1st", "clip", "beta", "Alpha"), sortedBy(SortType.SORT_TYPE_ZA));
        // Equal dates: the higher id is the newer.
        assertEquals(Arrays.asList("Alpha", "clip", "beta", "1st"), sortedBy(SortType.SORT_TYPE_DT));
        // Oldest first, and on equal dates the lower id comes first: beta (5) before clip (7).
        assertEquals(Arrays.asList("1st", "beta", "clip", "Alpha"), sortedBy(SortType.SORT_TYPE_DB));
    }

    @Test
    public void markerRowsAreStrippedAndPutBackAtTheirEnds() {
        MainActivity.setSortType(SortType.SORT_TYPE_AZ);
        ArrayList<MediaItem> items = videos();
        // Markers are placed out of order. The sort puts 775 first and 779 last, and with
        // nativeAdFlag 0 drops 777.
        items.add(2, marker(777));
        items.add(0, marker(779));
        items.add(marker(775));
        VideoListManager.sortByModeWithMarkers(items);
        assertEquals(Arrays.asList("#775", "Alpha", "beta", "clip", "1st", "#779"), rows(items));

        // With the flag on, a 778 row follows the house ad. The dropped 777 does not come back.
        MainActivity.nativeAdFlag = 1;
        VideoListManager.sortByModeWithMarkers(items);
        assertEquals(Arrays.asList("#775", "#778", "Alpha", "beta", "clip", "1st", "#779"), rows(items));

        // The same through the shown list's adapter, after the sort type changed.
        MainActivity.setSortType(SortType.SORT_TYPE_DB);
        VideoListAdapter adapter = new VideoListAdapter(null, "local", items, null, null);
        followNotifications(adapter, items);
        // Re-sorts under the new DB order and keeps the markers at their ends, notifying the
        // adapter one row at a time.
        VideoListManager.insertSpecialItems(adapter, items);
        assertEquals(Arrays.asList("#775", "#778", "1st", "beta", "clip", "Alpha", "#779"), rows(items));

        MainActivity.nativeAdFlag = 0;
        // Turning the flag off removes the 778 row, seen as a removal notification.
        VideoListManager.insertSpecialItems(adapter, items);
        assertEquals(Arrays.asList("#775", "1st", "beta", "clip", "Alpha", "#779"), rows(items));

        // No adapter yet (the tab's view isn't made): the list is left as it is.
        ArrayList<MediaItem> unsorted = videos();
        // With no adapter nothing changes, not even the order.
        VideoListManager.insertSpecialItems(null, unsorted);
        assertEquals(rows(videos()), rows(unsorted));
    }

    @Test
    public void sortAndAddMarkersOrdersByPlayCountThenDate() {
        ArrayList<MediaItem> items = new ArrayList<>(Arrays.asList(marker(779), played("once", 1, 100),
                played("often", 5, 100), played("once-newer", 1, 900), marker(775)));
        // With nativeAdFlag 0, 778 is still added at the head, and 775 is dropped. Plays sort high
        // to low, and equal counts go newest first: date 900 before 100.
        VideoListManager.sortAndAddMarkers(items);
        assertEquals(Arrays.asList("#778", "often", "once-newer", "once", "#779"), rows(items));

        // Without marker rows before, only the end logo is added.
        items = new ArrayList<>(Arrays.asList(played("once", 1, 100), played("often", 5, 100)));
        // Without earlier marker rows, only the 779 end logo is appended.
        VideoListManager.sortAndAddMarkers(items);
        assertEquals(Arrays.asList("often", "once", "#779"), rows(items));
    }
}
