/*
 * Shows one of three URL lists in a pull-to-refresh RecyclerView, chosen by listType: a paged
 * server list read from Firebase, or the history or favorites read through DbManager. onCreateView
 * builds the views and one adapter over the shared items list, then calls refresh(true). After
 * that, pull-to-refresh calls refresh(true) and scrolling to the end calls refresh(false). Each
 * loader builds its rows in a background task, then on the main thread stops the spinner, notifies
 * the adapter and toggles the empty view. Server loads also raise the loading flag, keep the
 * lastCount cursor between pages and give up after five seconds through a timer, while item
 * actions from the adapter copy, favorite, remove or report a row.
 */
package tv.pandora.kmpvr.ui.list;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tv.pandora.kmpvr.R;
import tv.pandora.kmpvr.analytics.AnalyticsLogger;
import tv.pandora.kmpvr.model.MediaItem;
import tv.pandora.kmpvr.model.mapper.MediaItemMapper;
import tv.pandora.kmpvr.customview.EndlessScrollListener;
import tv.pandora.kmpvr.database.DatabaseRoot;
import tv.pandora.kmpvr.db.DbManager;
import tv.pandora.kmpvr.dialog.ConfirmDialog;
import tv.pandora.kmpvr.ui.HttpListActivity;
import tv.pandora.kmpvr.ui.MainActivity;
import tv.pandora.kmpvr.ui.adapter.MediaListAdapter;
import tv.pandora.kmpvr.util.DebugLog;
import tv.pandora.kmpvr.util.VideoListManager;

/**
 * setListType must be called before the view is created, because onCreateView passes listType to
 * the adapter and starts the first refresh with it.
 */
public class UrlListFragment extends Fragment implements View.OnClickListener {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private MediaListAdapter adapter;
    private View rootView;
    private SwipeRefreshLayout swipeLayout;
    Activity activity;

    final int REQ = 111;
    /**
     * Upper bound on rows per server query, applied through limitToLast.
     */
    final int PAGE = 100;
    /**
     * Set after the first onCreateView has built everything; later calls only return rootView, so
     * the listeners, the adapter and the first load are set up once per instance.
     */
    boolean viewCreated = false;
    /**
     * Owned by the fragment and handed to the adapter; it is changed only on the main thread, in
     * onDataChange and in the loaders' onPostExecute steps.
     */
    private ArrayList<MediaItem> items = new ArrayList<>();
    private EndlessScrollListener loadMoreListener;
    // The next page's cursor: the play count of the last server row loaded.
    private long lastCount;
    private String listType = "server";
    private View emptyView;
    /**
     * True from the start of a server load until its task finishes, the read is cancelled, or the
     * timeout fires; pulls and load-more requests are dropped meanwhile. The history and favorite
     * loaders never set it.
     */
    private boolean loading = false;
    private static UrlListFragment instance = null;

    /**
     * Replaced on each server load; onDataChange and onCancelled cancel whichever timer the field
     * holds when they run.
     */
    private Timer timeoutTimer = new Timer();
    /**
     * Created with the fragment; the timeout posts its view work here because a TimerTask runs on
     * the Timer's own thread.
     */
    private Handler handler = new Handler();

    // Detaches the listener and stops the spinner if no answer came within five seconds.
    private void scheduleTimeout(final Query query, final ValueEventListener listener) {
        // A cancelled timer takes no new task, so each load gets a timer of its own.
        timeoutTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Cancelling from inside the task ends this timer's thread after its single run.
                timeoutTimer.cancel();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Removing the listener keeps a late answer from still clearing or
                        // appending rows after the spinner has already been stopped.
                        query.removeEventListener(listener);
                        loading = false;
                        if(swipeLayout != null){
                            swipeLayout.setRefreshing(false);
                        }

                        updateEmptyView();
                    }
                });
            }
        };
        timeoutTimer.schedule(timerTask, 1000 * 5);
    }

    /**
     * The list counts as empty unless it holds a row of some type other than 775, 777, 778 and
     * 779, so a list holding only the ad row or the end logo still shows the empty view. While
     * emptyView is null, before the view is built, nothing happens.
     */
    private void updateEmptyView() {
        boolean hasRealRow = false;
        if (items != null && items.size() > 0) {
            for (MediaItem addItem : items) {
                if (addItem.getType() == 777 ||
                        addItem.getType() == 778 ||
                        addItem.getType() == 775 ||
                        addItem.getType() == 779) {
                } else {
                    hasRealRow = true;
                    break;
                }
            }
        }

        if (hasRealRow) {
            if (emptyView == null) {
                return;
            }
            emptyView.setVisibility(View.GONE);
        } else {
            if (emptyView == null) {
                return;
            }
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads one page of listType under the year root for MainActivity.language, ordered by count.
     * Because limitToLast keeps the highest values, a reset asks for the 100 highest counts. A
     * follow-up page adds endAt(lastCount), so it gets the 100 highest counts at or below the
     * cursor; rows equal to the cursor come back again and DataLoadTask drops them.
     */
    private void loadFromFirebase(final boolean reset) {
        Query query;
        if (reset) {
            query = DatabaseRoot.getYearRef().child(listType).child(MainActivity.language).orderByChild("count");
        } else {
            query = DatabaseRoot.getYearRef().child(listType).child(MainActivity.language).orderByChild("count").endAt(lastCount);
        }
        query = query.limitToLast(PAGE);
        if (query != null) {
            if (reset) {
                // The reset query is already built, and the reset branch of the filter never reads
                // the cursor; DataLoadTask sets it again from the new page.
                lastCount = -1;
                if (loadMoreListener != null) {
                    loadMoreListener.reset();
                }
            }
            loading = true;
            // Unlike most steps here this uses swipeLayout without a null check, so it relies on
            // onCreateView having run.
            swipeLayout.setRefreshing(true);
            final ValueEventListener listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // On a reset the old rows are cleared here, on the main thread, before parsing
                    // starts, so the list stays empty while the task runs.
                    if (reset) {
                        items.clear();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // Stops the five-second timeout, so it no longer removes the listener or
                    // resets the spinner and loading flag.
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                    }
                    DataLoadTask dataLoadTask = new DataLoadTask();
                    dataLoadTask.setHeader(reset);
                    dataLoadTask.execute(snapshot);
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    loading = false;
                    swipeLayout.setRefreshing(false);
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                    }
                    updateEmptyView();
                }
            };
            // A single-value read calls onDataChange or onCancelled once; the timeout armed right
            // after covers the case where neither comes in time.
            query.addListenerForSingleValueEvent(listener);
            scheduleTimeout(query, listener);
        }
    }

    /**
     * Parses a snapshot off the main thread. The result is appended to items, and the adapter
     * notified, in onPostExecute, which runs on the main thread.
     */
    public class DataLoadTask extends AsyncTask<DataSnapshot, Void, Void> {
        /**
         * True for a reset page: it adds the ad row when enabled, keeps every dated item whatever
         * the cursor is, and keeps the page even if no new rows are found.
         */
        public boolean header = false;
        /**
         * Stays null when the snapshot is missing, parsing throws, or a follow-up page has no new
         * rows; onPostExecute then appends nothing.
         */
        private ArrayList<MediaItem> pageItems;

        @Override
        protected Void doInBackground(DataSnapshot... param) {
            // An empty argument array throws here and is handled like a missing snapshot.
            DataSnapshot data = null;
            try {
                data = param[0];
            } catch (Exception e) {
            }
            if (data != null) {
                try {
                    ArrayList<MediaItem> parseItems = MediaItemMapper.toMediaItemList(data);
                    ArrayList<MediaItem> insertItems = new ArrayList<>();
                    if (parseItems != null) {
                        // placeholder row at the top of a fresh list
                        if (header && MainActivity.nativeAdFlag > 0) {
                            // The ad row goes straight into insertItems with date -1, because the
                            // date filter below would drop it.
                            MediaItem addItem = new MediaItem();
                            addItem.setType(778);
                            addItem.setPath("1");
                            addItem.setPosition(-1);
                            addItem.setDate(-1);
                            insertItems.add(0, addItem);
                        }
                        for (MediaItem item : parseItems) {
                            item.setHttp(true);
                            // On a follow-up page only items played strictly fewer times than the
                            // cursor are kept, so a row repeated at the page boundary is dropped.
                            // For example, with a cursor of 15, an item played 15 times is skipped
                            // and one played 14 times is kept. On a reset every item with a
                            // positive timestamp is kept. Items with a timestamp of zero or less
                            // are never kept here.
                            if (item.getDate() > 0 && ((!header && lastCount > item.getCount()) || header)) {
                                insertItems.add(item);
                            }
                        }
                        // Sorting and markers come after filtering, so they are applied to the
                        // kept rows together with the ad row.
                        VideoListManager.sortAndAddMarkers(insertItems);

                        // The cursor for the next page is the play count of the last row that
                        // is not a marker (the ad row or the end logo). If nothing passed the
                        // filter, the cursor stays as it was.
                        boolean newRows = false;
                        // Example: if the sorted rows are the ad row followed by rows counting 40,
                        // 30 and 20, the ad row is skipped and the loop ends with lastCount at 20.
                        for (MediaItem row : insertItems) {
                            if (row.getType() != 778 && row.getType() != 779) {
                                lastCount = row.getCount();
                                newRows = true;
                            }
                        }
                        // A follow-up page without new rows adds nothing.
                        if (header || newRows) {
                            pageItems = insertItems;
                        }
                    }
                } catch (Exception e) {
                }
            }
            return null;
        }


        protected void onPostExecute(Void result) {
            // Cleared even when pageItems is null, so a failed or empty page still lets the next
            // pull or scroll start a load.
            loading = false;
            // The page is appended here, on the main thread, so items only changes together with
            // the adapter's notification. On a reset, items was already cleared in onDataChange;
            // a follow-up page takes the place of the end logo row before it.
            if (pageItems != null) {
                if (!header && items.size() > 0 && items.get(items.size() - 1).getType() == 779) {
                    items.remove(items.size() - 1);
                }
                items.addAll(pageItems);
            }
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(false);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            updateEmptyView();
        }

        public void setHeader(boolean header) {
            this.header = header;
        }
    }

    public UrlListFragment() {

    }

    /**
     * Reads through the adapter, so it returns null until onCreateView has created it.
     */
    public List<MediaItem> getItems(){
        if(adapter != null) {
            return adapter.getItems();
        }
        return null;
    }

    public void setListType(final String type) {
        // A later change affects which loader refresh runs and how item actions branch, but not
        // the value already passed to the adapter's constructor.
        this.listType = type;
    }

    /**
     * Does nothing before onCreateView has created the adapter.
     */
    public void setAdapterFlag(final boolean checkMode) {
        if(adapter != null) {
            adapter.setCheckMode(checkMode);
        }
    }

    /**
     * Does nothing before onCreateView has created the adapter.
     */
    public void setAdapterOption(final boolean allChecked) {
        if(adapter != null) {
            adapter.setAllChecked(allChecked);
        }
    }

    /**
     * When reset is true the current list is reloaded from scratch. When it is false, the
     * server list fetches the next page after the cursor, and the history list does nothing.
     */
    public void refresh(final boolean reset) {
        // On an HttpListActivity in edit mode a reset is refused and the spinner is stopped, so
        // the rows stay as they are; load-more calls, where reset is false, still go through.
        if (reset && getActivity() instanceof HttpListActivity) {
            if (((HttpListActivity) getActivity()).isEditMode()) {
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(false);
                }
                return;
            }
        }
        try {
            if (adapter != null) {
                // Every refresh, load-more included, takes the adapter out of check mode.
                adapter.setCheckMode(false);
            }

            if ("server".equals(listType)) {
                loadFromFirebase(reset);
            } else if ("history".equals(listType) && reset) {
                new AsyncTask<Void, Void, ArrayList<MediaItem>>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        if (swipeLayout != null) {
                            swipeLayout.setRefreshing(true);
                        }
                    }

                    @Override
                    protected ArrayList<MediaItem> doInBackground(Void... voids) {
                        ArrayList<MediaItem> loadedItems = null;
                        try {
                            // If getHistory throws, loadedItems stays null and onPostExecute
                            // leaves the list empty; if a later step throws, the list is returned
                            // as far as it was processed.
                            loadedItems = DbManager.getInstance(getActivity()).getHistory();
                            // Same ad row as a server reset page, at the front before sorting.
                            if (MainActivity.nativeAdFlag > 0) {
                                MediaItem addItem = new MediaItem();
                                addItem.setType(778);
                                addItem.setPath("1");
                                addItem.setPosition(-1);
                                addItem.setDate(-1);
                                loadedItems.add(0, addItem);
                            }
                            VideoListManager.sortAndAddMarkers(loadedItems);
                        } catch (Exception e) {
                        }
                        return loadedItems;
                    }

                    protected void onPostExecute(ArrayList<MediaItem> result) {
                        super.onPostExecute(result);
                        if (swipeLayout != null) {
                            swipeLayout.setRefreshing(false);
                        }
                        // The whole list is replaced with the loaded rows; loading is not touched
                        // because this loader never sets it.
                        if (items != null) {
                            items.clear();
                            if (result != null) {
                                items.addAll(result);
                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        updateEmptyView();
                    }
                }.execute();
            } else if ("Favorite".equals(listType)) {
                new AsyncTask<Void, Void, ArrayList<MediaItem>>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        if (swipeLayout != null) {
                            swipeLayout.setRefreshing(true);
                        }
                    }

                    @Override
                    protected ArrayList<MediaItem> doInBackground(Void... voids) {
                        ArrayList<MediaItem> loadedItems = null;
                        try {
                            // Failures are handled as in the history loader: a failed read leaves
                            // the list empty, and a later failure returns the partly processed
                            // list.
                            loadedItems = DbManager.getInstance(getActivity()).getFavorites();
                            if (MainActivity.nativeAdFlag > 0) {
                                MediaItem addItem = new MediaItem();
                                addItem.setType(778);
                                addItem.setPath("1");
                                addItem.setPosition(-1);
                                addItem.setDate(-1);
                                loadedItems.add(0, addItem);
                            }
                            VideoListManager.sortAndAddMarkers(loadedItems);
                        } catch (Exception e) {
                        }
                        return loadedItems;
                    }

                    protected void onPostExecute(ArrayList<MediaItem> result) {
                        super.onPostExecute(result);
                        if (swipeLayout != null) {
                            swipeLayout.setRefreshing(false);
                        }
                        if (items != null) {
                            // Favorites are replaced completely on every refresh, whatever the
                            // reset flag.
                            items.clear();
                            if (result != null) {
                                items.addAll(result);
                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        updateEmptyView();
                    }
                }.execute();
            }else{
                // Reached for any other list type and for history without reset; only the spinner
                // is stopped.
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(false);
                }
            }


        } catch (Exception e) {

        }

    }


    @Override
    public void onClick(final View view) {
        final int id = view.getId();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Runs the setup only once per fragment instance; a later call returns the view built the
        // first time.
        if (!viewCreated) {
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_list, container, false);
            }
            activity = getActivity();

            emptyView = rootView.findViewById(R.id.lay_nolist);
            swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipelayout);
            swipeLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimaryDark));
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    DebugLog.logDebug("mun", "---------- onRefresh:");
                    // While a server load runs, a pull is dropped and its spinner stopped at once;
                    // the running load stops the spinner again when it ends.
                    if (!loading) {
                        refresh(true);
                    } else {
                        swipeLayout.setRefreshing(false);
                    }
                }
            });

            layoutManager = new LinearLayoutManager(activity);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.getItemAnimator().setAddDuration(300);
            recyclerView.getItemAnimator().setRemoveDuration(100);

            // Reaching the end of the list asks for more rows; refresh(false) fetches the next
            // page only for the server list, and for favorites it reloads the whole list.
            loadMoreListener = new EndlessScrollListener(layoutManager) {
                @Override
                public void onLoadMore(final int page) {
                    DebugLog.logDebug("munx", "onLoadMore :" + page);
                    if (!loading) {
                        refresh(false);
                    }
                }
            };
            recyclerView.addOnScrollListener(loadMoreListener);

            // The adapter is given this fragment's items list itself, so loaders change it in
            // place and only need to call notifyDataSetChanged.
            adapter = new MediaListAdapter(activity, listType, items, layoutManager, recyclerView);
            // Action codes handled here: 1 copies the URL, 2 adds a favorite from the server or
            // history list, 3 removes from history or favorites after a confirmation, and 4
            // reports a server row after a confirmation; other codes and list types do nothing.
            adapter.setListener(new MediaListAdapter.OnItemActionListener() {
                @Override
                public void onItemAction(int action, final int index, final MediaItem item) {
                    if (action == 2 && (listType.equals("server") || listType.equals("history"))) {
                        try {
                            // A failed store ends here, before the confirmation toast.
                            if (!DbManager.getInstance(getActivity()).storeFavorite(item.getPath(), item.getTitle(), item.getThumbnail())) return;
                        } catch (Exception e) {
                            return;
                        }
                        Toast.makeText(getActivity(), R.string.url_add_favorite, Toast.LENGTH_SHORT).show();
                        if (listType.equals("server")) {
                            // The number sent with the event marks the source list: 2 for server
                            // and 3 for history.
                            AnalyticsLogger.logFavoriteAdd(getActivity(), 2);
                        } else if (listType.equals("history")) {
                            AnalyticsLogger.logFavoriteAdd(getActivity(), 3);
                        }
                        // Only an HttpListActivity host is told to reload its favorites; with any
                        // other host the favorite is stored without a reload.
                        if (getActivity() instanceof HttpListActivity) {
                            ((HttpListActivity) getActivity()).reloadFavorites();
                        }
                    } else if (action == 1) {
                        try {
                            // Any failure in this block, such as a fragment with no activity, ends
                            // it silently, without the toast or the analytics event.
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            // The title becomes the clip's label and the path is the copied text.
                            ClipData clip = ClipData.newPlainText(item.getTitle(), item.getPath());
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getActivity(), R.string.url_copy, Toast.LENGTH_SHORT).show();

                            if (listType.equals("server")) {
                                AnalyticsLogger.logUrlCopy(getActivity(), 1);
                            } else if (listType.equals("history")) {
                                AnalyticsLogger.logUrlCopy(getActivity(), 2);
                            } else if (listType.equals("Favorite")) {
                                AnalyticsLogger.logUrlCopy(getActivity(), 3);
                            }
                        } catch (Exception e) {
                        }
                    } else if (action == 3) {
                        // Only history and favorites build a dialog; for other list types it stays
                        // null and nothing is shown.
                        ConfirmDialog dialog = null;
                        if (listType.equals("history")) {
                            dialog = new ConfirmDialog(getActivity(), R.string.url_remove_title, R.string.url_remove_msg, new ConfirmDialog.DialogListener() {
                                @Override
                                public void onConfirm() {
                                    try {
                                        // Entries are deleted by URL, so every stored entry with
                                        // that URL goes. A failed delete reports no removal.
                                        if (!DbManager.getInstance(getActivity()).deleteHistory(item.getPath())) return;
                                    } catch (Exception e) {
                                        return;
                                    }
                                    if (getActivity() instanceof HttpListActivity) {
                                        ((HttpListActivity) getActivity()).reloadHistory();
                                    }
                                    Toast.makeText(getActivity(), R.string.url_remove_result, Toast.LENGTH_SHORT).show();
                                    AnalyticsLogger.logUrlHistory(getActivity(), true);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                        } else if (listType.equals("Favorite")) {
                            dialog = new ConfirmDialog(getActivity(), R.string.url_remove_title, R.string.url_remove_msg, new ConfirmDialog.DialogListener() {
                                @Override
                                public void onConfirm() {
                                    try {
                                        // Like the history delete, this removes by URL and stops
                                        // before the reload and the toast if the store reports
                                        // failure.
                                        if (!DbManager.getInstance(getActivity()).deleteFavorite(item.getPath())) return;
                                    } catch (Exception e) {
                                        return;
                                    }
                                    if (getActivity() instanceof HttpListActivity) {
                                        ((HttpListActivity) getActivity()).reloadFavorites();
                                    }
                                    Toast.makeText(getActivity(), R.string.url_remove_result, Toast.LENGTH_SHORT).show();
                                    AnalyticsLogger.logFavoriteRemove(getActivity(), 2);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                        }
                        if (dialog != null) {
                            dialog.show();
                        }
                    } else if (action == 4) {
                        if (listType.equals("server")) {

                            ConfirmDialog dialog = new ConfirmDialog(getActivity(), R.string.url_report_title, R.string.url_report_msg, new ConfirmDialog.DialogListener() {
                                @Override
                                public void onConfirm() {
                                    // The report is the item's own map plus its key and the
                                    // current language, written as a new child with a generated
                                    // key under report.
                                    HashMap<String, Object> map = item.toMap();
                                    map.put("key", item.getKey());
                                    map.put("country", MainActivity.language);
                                    DatabaseRoot.getYearRef().child("report").push().setValue(map);
                                    // The toast and the analytics event follow at once, without
                                    // waiting for the write to finish.
                                    Toast.makeText(getActivity(), R.string.url_report_result, Toast.LENGTH_SHORT).show();
                                    AnalyticsLogger.logUrlReport(getActivity(), item.getPath());
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                            dialog.show();
                        }
                    }
                }

                @Override
                public void onItemClick(int action, MediaItem item) {
                }

                @Override
                public void onItemLongClick(final int action, final MediaItem item) {
                }
            });
            recyclerView.setAdapter(adapter);

            // The first load starts before viewCreated is set, and both happen only on this first
            // pass.
            refresh(true);
            viewCreated = true;
        }
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a spinner still running from a load that has not finished.
        if (swipeLayout != null && swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }
}
