/*
 * Drives HttpListActivity under Robolectric across its three pager pages. The server list is read
 * from the Firebase year reference under server/en, and history and favorites are stored through
 * DbManager. Tests seed data before start so the first loads see it, and settle waits until no
 * page's SwipeRefreshLayout is refreshing before anything is checked. Row menus are driven through
 * the latest list popup and the confirmation dialogs. The results are then checked against the
 * toast, the clipboard, the DB and the Firebase report node. Short sleeps between history stores
 * fix the order in which those rows are listed.
 */
package tv.pandora.kmpvr.ui;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import tv.pandora.kmpvr.AppTestSupport;
import tv.pandora.kmpvr.R;
import tv.pandora.kmpvr.database.DatabaseRoot;
import tv.pandora.kmpvr.db.DbManager;
import tv.pandora.kmpvr.model.MediaItem;
import tv.pandora.kmpvr.ui.list.UrlListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.pandora.kmpvr.AppTestSupport.idleFor;
import static tv.pandora.kmpvr.AppTestSupport.texts;
import static tv.pandora.kmpvr.AppTestSupport.waitUntil;

/** The URL screen (jobs 12 and 13): its three lists over the Firebase stand-in and the app's DB, and the row actions. */
@RunWith(RobolectricTestRunner.class)
public class HttpListActivityTest {
    /**
     * Page indexes in the pager, matching the titles Popular, History and Favorites.
     */
    private static final int SERVER = 0, HISTORY = 1, FAVORITE = 2;
    private Application app;
    private DbManager db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.resetAppState();
        db = DbManager.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        db.getWritableDb().close();
    }

    @Test
    public void listsServerByPlayCountInPagesHistoryAndFavorites() throws Exception {
        HashMap<String, Object> server = new HashMap<>();
        // Entry i has play count i, from 0 to 104, and date 1000 + (i * 7) % 50, so i = 10 gives
        // 1020; every entry has a nonzero date.
        for (int i = 0; i < 105; i++) {
            server.put("k" + i, entry("Video " + i, "http://videos.test/" + i, i, 1000 + (i * 7) % 50));
        }
        DatabaseRoot.getYearRef().child("server").child("en").setValue(server);
        db.storeHistory("http://videos.test/old", "Old", null);
        // The pause stores Old before New, and the history lists New first.
        Thread.sleep(5);
        db.storeHistory("http://videos.test/new", "New", null);
        db.storeFavorite("http://videos.test/fav", "Fav", null);

        HttpListActivity screen = start();
        ViewPager pager = screen.findViewById(R.id.pager);
        assertEquals("Popular History Favorites", pager.getAdapter().getPageTitle(0) + " "
                + pager.getAdapter().getPageTitle(1) + " " + pager.getAdapter().getPageTitle(2));

        // First page: the 100 most played, most played first, shown on the screen.
        UrlListFragment page = page(screen, SERVER);
        // Only 100 of the 105 entries come in the first page, with counts from 104 down to 5.
        assertEquals(100, rows(page).size());
        assertEquals(104, rows(page).get(0).getCount());
        assertEquals(5, rows(page).get(99).getCount());
        // A row's text starts with the title, then two spaces, then the URL.
        assertTrue(texts(row(page, 0)).startsWith("Video 104  http://videos.test/104"));
        assertEquals(View.GONE, page.getView().findViewById(R.id.lay_nolist).getVisibility());

        // Scrolling to the end loads the next page, which goes on below the last row's play count.
        // The shown list takes the page only on the main thread, with the adapter's notice: once
        // the page is parsed, and before the main thread runs again, the rows are still the old ones.
        RecyclerView list = page.getView().findViewById(R.id.list);
        // hold keeps the serial executor busy, so the page load queued by the scroll waits behind
        // it; parsed is queued after that load, so once it counts down the load has run off the
        // main thread.
        CountDownLatch hold = new CountDownLatch(1), parsed = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Gives the main thread time to react to the scroll and queue the load before parsed is
        // queued behind it.
        idleFor(100);
        AsyncTask.SERIAL_EXECUTOR.execute(parsed::countDown);
        hold.countDown();
        parsed.await();
        // The parsed page is not shown yet: the list still has 100 rows until the main thread is
        // idled.
        assertEquals(100, rows(page).size());
        waitUntil(() -> rows(page).size() > 100);
        settle(screen);
        List<Long> counts = new ArrayList<>();
        for (MediaItem item : rows(page)) {
            counts.add(item.getCount());
        }
        assertEquals(105, counts.size());
        // Counts run from 104 down to 0 with no gap or repeat across the page boundary.
        for (int i = 0; i < 105; i++) {
            assertEquals(104 - i, (long) counts.get(i));
        }
        // One end row, at the end; a further page with nothing new adds nothing.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle(screen);
        // 106 items: the 105 rows plus one item of type 779 at index 105; the extra scroll adds no
        // rows and no second such item.
        assertEquals(106, page.getItems().size());
        assertEquals(779, page.getItems().get(105).getType());

        // History is listed newest first; favorites hold only Fav.
        assertEquals("New Old", titles(page(screen, HISTORY)));
        assertEquals("Fav", titles(page(screen, FAVORITE)));
    }

    @Test
    public void serverListWithNothingDatedShowsTheEmptyView() throws Exception {
        HashMap<String, Object> server = new HashMap<>();
        // Date 0 counts as undated, and such an entry is left out of the server list.
        server.put("undated", entry("Undated", "http://videos.test/u", 9, 0));
        DatabaseRoot.getYearRef().child("server").child("en").setValue(server);
        UrlListFragment page = page(start(), SERVER);
        assertEquals(0, rows(page).size());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.lay_nolist).getVisibility());
    }

    @Test
    public void rowActionsCopyFavoriteRemoveAndReportWithConfirmation() throws Exception {
        HashMap<String, Object> server = new HashMap<>();
        server.put("clipKey", entry("Clip", "http://videos.test/clip", 3, 1000));
        DatabaseRoot.getYearRef().child("server").child("en").setValue(server);
        db.storeHistory("http://videos.test/seen", "Seen", null);
        HttpListActivity screen = start();
        UrlListFragment serverPage = page(screen, SERVER), history = page(screen, HISTORY), favorites = page(screen, FAVORITE);

        // Server menu: copy link, add to favorites, report.
        rowAction(serverPage, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://videos.test/clip", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied.", ShadowToast.getTextOfLatestToast());

        rowAction(serverPage, 0, 1);
        assertEquals("Added to favorites.", ShadowToast.getTextOfLatestToast());
        // The favorites page shows the new entry once settled, without any reload by the test.
        assertEquals("Clip", titles(favorites));

        rowAction(serverPage, 0, 2);
        // Cancelling the confirmation writes nothing: the report node reads back null.
        confirm(screen, R.id.btn_cancel);
        assertNull(read(DatabaseRoot.getYearRef().child("report")));
        rowAction(serverPage, 0, 2);
        confirm(screen, R.id.btn_ok);
        // The report node holds one child, whose map carries the URL, the server entry's key, the
        // language child it came from and the play count.
        Map<?, ?> reports = (Map<?, ?>) read(DatabaseRoot.getYearRef().child("report"));
        assertEquals(1, reports.size());
        Map<?, ?> report = (Map<?, ?>) reports.values().iterator().next();
        assertEquals("http://videos.test/clip", report.get("data"));
        assertEquals("clipKey", report.get("key"));
        assertEquals("en", report.get("country"));
        // Firebase reads whole numbers back as Long, hence 3L.
        assertEquals(3L, report.get("count"));

        // Slot 2 of a history row and slot 1 of a favorite row remove it once confirmed.
        rowAction(history, 0, 2);
        confirm(screen, R.id.btn_ok);
        assertEquals("Removed.", ShadowToast.getTextOfLatestToast());
        assertTrue(db.getHistory().isEmpty());
        assertEquals("", titles(history));

        rowAction(favorites, 0, 1);
        confirm(screen, R.id.btn_ok);
        assertTrue(db.getFavorites().isEmpty());
        assertEquals("", titles(favorites));
    }

    @Test
    public void editModeSelectsAndDeletesCheckedHistory() throws Exception {
        db.storeHistory("http://videos.test/1", "One", null);
        Thread.sleep(5);
        db.storeHistory("http://videos.test/2", "Two", null);
        Thread.sleep(5);
        db.storeHistory("http://videos.test/3", "Three", null);
        db.storeFavorite("http://videos.test/f", "Kept", null);
        HttpListActivity screen = start();
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(HISTORY);
        idleFor(100);
        UrlListFragment history = page(screen, HISTORY);
        View edit = screen.findViewById(R.id.btn_edit), delete = screen.findViewById(R.id.btn_delete);
        View selectAll = screen.findViewById(R.id.cb_select_all);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(View.GONE, delete.getVisibility());

        // Edit mode puts check boxes on the rows; a tap checks a row, and delete removes only that one.
        edit.performClick();
        idleFor(100);
        assertTrue(screen.isEditMode());
        assertEquals(View.VISIBLE, row(history, 0).findViewById(R.id.cb_remove).getVisibility());
        assertEquals(View.GONE, row(history, 0).findViewById(R.id.lay_option).getVisibility());
        // The rows show Three Two One, so index 1 is Two; checking it and deleting leaves Three
        // One.
        row(history, 1).performClick();
        delete.performClick();
        waitUntil(() -> titles(history).equals("Three One"));
        // Deleting ends edit mode, and the rows get their option button back.
        assertFalse(screen.isEditMode());
        assertEquals(View.VISIBLE, row(history, 0).findViewById(R.id.lay_option).getVisibility());
        assertEquals(2, db.getHistory().size());

        // Select all, then delete, empties the shown page and leaves the favorites alone.
        edit.performClick();
        // Select all checks every row in the history page; the check is held on the items and is
        // read through isSelected.
        selectAll.performClick();
        waitUntil(() -> rows(history).stream().allMatch(MediaItem::isSelected));
        delete.performClick();
        waitUntil(() -> titles(history).isEmpty());
        assertTrue(db.getHistory().isEmpty());
        // The favorites page still holds Kept after the history delete.
        assertEquals("Kept", titles(page(screen, FAVORITE)));
    }

    @Test
    public void editModeKeepsTheCheckOfARowScrolledAwayAndBack() throws Exception {
        // Twenty entries, so that scrolling makes the list reuse row views for other items.
        for (int i = 1; i <= 20; i++) {
            db.storeHistory("http://videos.test/" + i, "V" + i, null);
            Thread.sleep(2);
        }
        HttpListActivity screen = start();
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(HISTORY);
        idleFor(100);
        UrlListFragment history = page(screen, HISTORY);
        screen.findViewById(R.id.btn_edit).performClick();
        idleFor(100);
        // Row 0 is V20, the newest.
        row(history, 0).performClick();
        assertTrue(rows(history).get(0).isSelected());

        // Its row is shown again for other videos while scrolling; the check stays with its video.
        RecyclerView list = history.getView().findViewById(R.id.list);
        // Four scrolls down and four back up leave the list at its top, with row views bound to
        // other items along the way.
        for (int dy : new int[]{300, 300, 300, 300, -300, -300, -300, -300}) {
            list.scrollBy(0, dy);
            idleFor(20);
        }
        assertTrue(rows(history).get(0).isSelected());
        // Only that one item is checked; no reused row carried the check over to another video.
        assertEquals(1, rows(history).stream().filter(MediaItem::isSelected).count());
    }

    private HttpListActivity start() throws Exception {
        HttpListActivity screen = Robolectric.buildActivity(HttpListActivity.class,
                new Intent(app, HttpListActivity.class)).setup().get();
        // Settling here lets tests read every page's items right after start.
        settle(screen);
        return screen;
    }

    /** Lets the lists' loads finish: no page shows its spinner. */
    private static void settle(HttpListActivity screen) throws Exception {
        idleFor(100);
        waitUntil(() -> {
            for (int i = SERVER; i <= FAVORITE; i++) {
                // A page counts as loading while its swipe layout shows the refresh spinner.
                if (((SwipeRefreshLayout) page(screen, i).getView().findViewById(R.id.swipelayout)).isRefreshing()) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Builds a server entry with the keys the list reads: name, data (the URL), count and date.
     */
    private static HashMap<String, Object> entry(String name, String url, long count, long date) {
        HashMap<String, Object> entry = new HashMap<>();
        entry.put("name", name);
        entry.put("data", url);
        entry.put("count", count);
        entry.put("date", date);
        return entry;
    }

    private static UrlListFragment page(HttpListActivity screen, int position) {
        ViewPager pager = screen.findViewById(R.id.pager);
        // The tests take getItem to return the fragment the pager holds, which their checks on its
        // views depend on.
        return (UrlListFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(position);
    }

    /** The list's rows without the end logo row. */
    private static List<MediaItem> rows(UrlListFragment page) {
        List<MediaItem> rows = new ArrayList<>();
        for (MediaItem item : page.getItems()) {
            // Items of type 779 are the end row, which is left out here.
            if (item.getType() != 779) {
                rows.add(item);
            }
        }
        return rows;
    }

    private static String titles(UrlListFragment page) {
        StringBuilder out = new StringBuilder();
        for (MediaItem item : rows(page)) {
            // Titles are joined with single spaces, so an empty page gives an empty string.
            out.append(out.length() > 0 ? " " : "").append(item.getTitle());
        }
        return out.toString();
    }

    /** The row shown at the position of a list that is scrolled to its top. */
    private static View row(UrlListFragment page, int position) {
        // getChildAt counts laid-out views, not adapter positions.
        return ((RecyclerView) page.getView().findViewById(R.id.list)).getChildAt(position);
    }

    /** Opens the row's option menu and picks the entry in the given slot. */
    private void rowAction(UrlListFragment page, int position, int slot) throws Exception {
        row(page, position).findViewById(R.id.lay_option).performClick();
        shadowOf(app).getLatestListPopupWindow().performItemClick(slot);
        // Settling on the page's activity waits for any reload that the action starts.
        settle((HttpListActivity) page.getActivity());
    }

    private static void confirm(HttpListActivity screen, int button) throws Exception {
        // The button is looked up in the latest dialog, which is the confirmation the action just
        // opened.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        settle(screen);
    }

    private static Object read(DatabaseReference ref) throws Exception {
        // A one-slot array holds the result, because the listener can change a captured local only
        // through its contents.
        final Object[] value = {null};
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Gives the listener time to run; if it has not run, or the node is empty, null is
        // returned.
        idleFor(10);
        return value[0];
    }
}
