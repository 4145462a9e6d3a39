/*
 * Detects when a RecyclerView has been scrolled near the end of its items and asks a subclass to
 * load the next page. On every scroll, onScrolled reads the visible child count, the adapter
 * position of the first child and the layout manager's item count. It keeps a loading flag so that
 * onLoadMore is not called again until the item count grows past the last recorded total. Scroll
 * callbacks can also be passed on to a delegate listener behind the scrollEnabled gate, and
 * reset() restores the paging state for a fresh list.
 */
package tv.pandora.kmpvr.customview;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import tv.pandora.kmpvr.util.DebugLog;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

	public static String TAG = "b";
	private RecyclerView.LayoutManager layoutManager;
	int firstVisibleItem, visibleItemCount, totalItemCount;
	private int previousTotal = 0;
	/**
	 * Starts true; the first scroll that sees a non-zero item count clears it and records that
	 * count as previousTotal.
	 */
	private boolean loading = true;
	private int visibleThreshold = 0;
	/**
	 * Page 1 is taken as already shown, so the first onLoadMore call receives 2.
	 */
	private int currentPage = 1;
	private boolean scrollEnabled = false;
	private RecyclerView.OnScrollListener delegate;

	public EndlessScrollListener(RecyclerView.LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	private void forwardScrollStateChanged(RecyclerView recyclerView, int newState) {
		if (this.delegate != null) {
			delegate.onScrollStateChanged(recyclerView, newState);
		}
	}

	private void forwardScrolled(RecyclerView recyclerView, int dx, int dy) {
		if (this.delegate != null) {
			delegate.onScrolled(recyclerView, dx, dy);
		}
	}

	/**
	 * Call this when the list is replaced. Otherwise a new list no longer than previousTotal could
	 * never clear loading. The page count also restarts at 1.
	 */
	public void reset() {
		previousTotal = 0;
		loading = true;
		visibleThreshold = 0;
		currentPage = 1;
	}

	public abstract void onLoadMore(int page);

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		try {
			if (scrollEnabled) {
				switch (newState) {
				default:
					forwardScrollStateChanged(recyclerView, newState);
					break;
				}
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);
		if (scrollEnabled) {
			trackScroll(recyclerView, dx, dy);
		}

		try {
			visibleItemCount = recyclerView.getChildCount();

			boolean reverseLayout = false;

			if (layoutManager instanceof LinearLayoutManager) {
				reverseLayout = ((LinearLayoutManager) layoutManager).getReverseLayout();
			}
			if (layoutManager instanceof GridLayoutManager) {
				reverseLayout = ((GridLayoutManager) layoutManager).getReverseLayout();
			}
			if (layoutManager instanceof StaggeredGridLayoutManager) {
				reverseLayout = ((StaggeredGridLayoutManager) layoutManager).getReverseLayout();
			}

			if (layoutManager == null) {
				DebugLog.logDebug("mun", "LinearLayoutManager null x anr err warning");
			}
			totalItemCount = layoutManager.getItemCount();
			firstVisibleItem = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
			// A rise in item count above previousTotal means the requested page has arrived, which
			// allows the next load.
			if (loading) {
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
				}
			}

			if (reverseLayout) {
				// In a reversed layout the end is reached when the first visible position plus the
				// visible count covers the total, and firstVisibleItem > 0 keeps a list that sits
				// at position 0 from triggering. For example, 20 items with 5 visible from
				// position 15 gives 5 + 15 >= 20, which loads page 2.
				if (!loading && (visibleItemCount + firstVisibleItem) >= totalItemCount && firstVisibleItem > 0) {
					currentPage++;
					onLoadMore(currentPage);
					loading = true;
				}
			} else {
				// In a normal layout with threshold 0, 20 items and 5 visible, the load fires once
				// the first visible position reaches 15.
				if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
					currentPage++;
					onLoadMore(currentPage);
					loading = true;
				}
			}
		} catch (Exception ex) {
		}
	}

	public void trackScroll(RecyclerView recyclerView, int dx, int dy) {
		try {
			recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
			recyclerView.getChildCount();
			layoutManager.getItemCount();
			forwardScrolled(recyclerView, dx, dy);
		} catch (Exception ex) {
		}
	}

}
