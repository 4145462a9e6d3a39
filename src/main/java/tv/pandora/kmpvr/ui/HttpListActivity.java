/*
 * A ViewPager holds three UrlListFragment pages, which are kept in the activity's pages list. The
 * edit button toggles edit mode through setEditMode, which resets the select-all box and switches
 * every page's adapter; select-all acts only on the page on screen. Delete removes the selected
 * history or favorite entries from DbManager by path, then reloads that page. The play button
 * opens ExoActivity for the typed link, and the history page is reloaded when it returns.
 */
package tv.pandora.kmpvr.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import tv.pandora.kmpvr.R;
import tv.pandora.kmpvr.analytics.AnalyticsLogger;
import tv.pandora.kmpvr.customview.PagerAdapterBase;
import tv.pandora.kmpvr.customview.SlidingTabLayout;
import tv.pandora.kmpvr.db.DbManager;
import tv.pandora.kmpvr.model.MediaItem;
import tv.pandora.kmpvr.ui.list.UrlListFragment;

/**
 * URL screen: tabs of the server list, the play history and the favorites, a link field that
 * plays a typed link, and an edit mode that deletes the checked history or favorite entries.
 */
public class HttpListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Indexes into pages; they must match the order of listTypes in UrlPagerAdapter.
     */
    static final int PAGE_HISTORY = 1;
    static final int PAGE_FAVORITE = 2;
    /**
     * Request code for ExoActivity; onActivityResult reloads history for it whatever the result
     * code.
     */
    public static final int REQUEST_PLAY = 1114;

    /**
     * Text tabs over three UrlListFragment pages, in the order server, history, favorites.
     */
    class UrlPagerAdapter extends PagerAdapterBase {
        /**
         * The strings go to setListType as written, and their position in this array fixes the
         * page index that PAGE_HISTORY and PAGE_FAVORITE rely on.
         */
        private final String[] listTypes = {"server", "history", "Favorite"};
        private final int[] titles = {R.string.http_tab_server, R.string.http_tab_history, R.string.http_tab_favorite};

        public UrlPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
            // Pages go into the outer activity's pages list, so the adapter and the activity share
            // the same fragment instances.
            for (String type : listTypes) {
                UrlListFragment page = new UrlListFragment();
                page.setListType(type);
                pages.add(page);
            }
        }

        @Override
        protected Fragment createFragment(int position) {
            // Returns the stored instance rather than a new one, so the activity's references stay
            // valid for each page.
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titles[position]);
        }

        @Override
        public int getIconResource(int position) {
            return 0;
        }
    }

    /**
     * Filled by UrlPagerAdapter's constructor in onCreate and empty before that, which is why the
     * reload methods check its size.
     */
    private final ArrayList<UrlListFragment> pages = new ArrayList<>();
    private ViewPager pager;
    private EditText urlEdit;
    private CheckBox selectAllBox;
    private View deleteButton;
    private boolean editMode = false;

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Puts every page in or out of check mode; the select-all toggle and the delete button show
     * only in edit mode.
     */
    private void setEditMode(boolean edit) {
        editMode = edit;
        // The listener is detached while unchecking, so the reset does not push a false select-all
        // into the current page.
        selectAllBox.setOnCheckedChangeListener(null);
        selectAllBox.setChecked(false);
        selectAllBox.setOnCheckedChangeListener(selectAllListener);
        selectAllBox.setVisibility(edit ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(edit ? View.VISIBLE : View.GONE);
        // Every page gets the flag, the server page included, not only the one on screen.
        for (UrlListFragment page : pages) {
            page.setAdapterFlag(edit);
        }
    }

    private final CompoundButton.OnCheckedChangeListener selectAllListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            // Applies only to the page on screen; the other pages keep their selections.
            pages.get(pager.getCurrentItem()).setAdapterOption(checked);
        }
    };

    public void reloadHistory() {
        // The size check keeps a call made before the pages exist from going out of range.
        if (pages.size() > PAGE_HISTORY) {
            pages.get(PAGE_HISTORY).refresh(true);
        }
    }

    public void reloadFavorites() {
        if (pages.size() > PAGE_FAVORITE) {
            pages.get(PAGE_FAVORITE).refresh(true);
        }
    }

    /**
     * Removes the checked entries of the shown history or favorites page, leaves edit mode and
     * reloads that page.
     */
    private void deleteChecked() {
        int page = pager.getCurrentItem();
        List<MediaItem> items = pages.get(page).getItems();
        if (items != null) {
            DbManager db = DbManager.getInstance(this);
            // A copy is iterated, so the loop is unaffected if the page's list changes during the
            // deletes.
            for (MediaItem item : new ArrayList<>(items)) {
                // Entries without a path are skipped because deletion is keyed by path. On the
                // server page nothing is deleted, but edit mode still ends below.
                if (!item.isSelected() || TextUtils.isEmpty(item.getPath())) continue;
                if (page == PAGE_HISTORY) {
                    db.deleteHistory(item.getPath());
                } else if (page == PAGE_FAVORITE) {
                    db.deleteFavorite(item.getPath());
                }
            }
        }
        // Edit mode ends even when nothing was deleted or the item list was null.
        setEditMode(false);
        if (page == PAGE_HISTORY) {
            reloadHistory();
        } else if (page == PAGE_FAVORITE) {
            reloadFavorites();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_play_url) {
            String link = urlEdit.getText().toString().trim();
            // A blank or whitespace-only field does nothing and logs no search.
            if (TextUtils.isEmpty(link)) return;
            AnalyticsLogger.logUrlSearch(this);
            Intent intent = new Intent(this, ExoActivity.class);
            intent.setData(Uri.parse(link));
            startActivityForResult(intent, REQUEST_PLAY);
        } else if (id == R.id.btn_edit) {
            setEditMode(!editMode);
        } else if (id == R.id.btn_delete) {
            deleteChecked();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A played link is stored in the history, so the history page is read again.
        if (requestCode == REQUEST_PLAY) {
            reloadHistory();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_http_list);
        setupToolbar((Toolbar) findViewById(R.id.toolbar));

        urlEdit = (EditText) findViewById(R.id.et_url);
        findViewById(R.id.btn_play_url).setOnClickListener(this);
        findViewById(R.id.btn_edit).setOnClickListener(this);
        deleteButton = findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);
        selectAllBox = (CheckBox) findViewById(R.id.cb_select_all);
        selectAllBox.setOnCheckedChangeListener(selectAllListener);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new UrlPagerAdapter(this, getSupportFragmentManager()));
        // A limit of two keeps both neighbours of any page alive, which with three pages keeps
        // every fragment created.
        pager.setOffscreenPageLimit(2);

        SlidingTabLayout tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.indicator));
        tabLayout.setDistributeEvenly(true);
        tabLayout.setTypeAText(true);
        tabLayout.setTabACenterAlign(false);
        tabLayout.setViewPager(pager);
    }
}
