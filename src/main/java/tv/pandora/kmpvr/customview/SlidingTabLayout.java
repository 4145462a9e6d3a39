/*
 * Horizontally scrolling row of tabs bound to a ViewPager. setViewPager clears the strip, installs
 * a page change listener and builds one text or icon view per adapter page, with count, titles and
 * icons taken from a PagerAdapterBase adapter. Page scroll callbacks move the strip's underline
 * and scroll this view so the current tab stays in sight, and a tab click selects the matching
 * page. Options such as text tabs, weighting and centre alignment are read while tabs are built,
 * so they must be set before setViewPager. An outside page listener receives each event after the
 * tab handling.
 */
package tv.pandora.kmpvr.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tv.pandora.kmpvr.R;

public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * Keeps the last ViewPager scroll state so onPageSelected can tell a settled selection from
	 * one reached while scrolling.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		private int pageScrollState;

		@Override
		public void onPageSelected(int position) {
			// The selected text tab becomes bold in selectedTextColor and the others plain in
			// unselectedTextColor; icon tabs only change their selected state.
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				View view = tabStrip.getChildAt(i);
				view.setSelected(false);
				if (TextView.class.isInstance(view)) {
					TextView tabTextView = (TextView) view;
					if (i == position) {
						tabTextView.setTextColor(selectedTextColor);
						tabTextView.setTypeface(Typeface.DEFAULT_BOLD);
					} else {
						tabTextView.setTextColor(unselectedTextColor);
						tabTextView.setTypeface(Typeface.DEFAULT);
					}
				}
			}
			tabStrip.getChildAt(position).setSelected(true);
			// The indicator is snapped to the new tab and the row scrolled to it only when the
			// pager is idle; while it scrolls, onPageScrolled keeps moving both.
			if (pageScrollState == ViewPager.SCROLL_STATE_IDLE) {
				tabStrip.setIndicatorPosition(position, 0f);
				scrollToChild(position, 0);
			}
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				tabStrip.getChildAt(i).setSelected(false);
			}
			tabStrip.getChildAt(position).setSelected(true);
			if (pageListener != null) {
				pageListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int tabStripChildCount = tabStrip.getChildCount();
			// The bitwise OR is negative if any of the three values is negative, so one test
			// rejects a negative count, a negative position or a position + 1 that overflowed.
			// Positions past the last tab are also ignored.
			if ((tabStripChildCount | position | position + 1) < 0 || tabStripChildCount <= position) {
				return;
			}
			tabStrip.setIndicatorPosition(position, positionOffset);
			View selectedTitle = tabStrip.getChildAt(position);
			// The row scrolls by the same fraction of the current tab's width as the page offset.
			// At offset 0.5 over a 200 px tab, it targets 100 px past the tab's left edge.
			int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
			scrollToChild(position, extraOffset);
			if (pageListener != null) {
				pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			pageScrollState = state;
			if (pageListener != null) {
				pageListener.onPageScrollStateChanged(state);
			}
		}

	}

	public interface TabColorizer {

		public abstract int getIndicatorColor(int position);

	}

	private class TabClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				if (v == tabStrip.getChildAt(i)) {
					viewPager.setCurrentItem(i);
					return;
				}
			}
		}

	}

	private boolean centerAlign;
	private boolean distributeEvenly;
	private ViewPager.OnPageChangeListener pageListener;
	private int scrollOffset;
	private final SlidingTabStrip tabStrip;
	/**
	 * Both colours are read from resources at construction and applied while tabs are built and on
	 * each selection.
	 */
	private int selectedTextColor = getResources().getColor(R.color.indicator_title);
	private int unselectedTextColor = getResources().getColor(R.color.indicator_title_default);
	private SparseArray<String> tabDescriptions = new SparseArray<String>();
	private ArrayList<TextView> tabViews = new ArrayList<TextView>();
	private ViewPager viewPager;
	private boolean weighted;
	private boolean textTabs;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		// fillViewport lets the strip stretch to this view's width when the tabs are narrower, so
		// weighted tabs can share the space.
		setFillViewport(true);
		// 10 dp in pixels, kept as a gap to the left of a tab that is scrolled to.
		scrollOffset = (int) (10 * getResources().getDisplayMetrics().density);
		tabStrip = new SlidingTabStrip(context);
		// This evaluates to 0, so the indicator spans the whole tab apart from any padding
		// difference.
		tabStrip.setIndicatorInset((int) (0 * getResources().getDisplayMetrics().density) / 2);
		tabStrip.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams tabStripParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		tabStripParams.gravity = Gravity.CENTER_VERTICAL;
		tabStrip.setLayoutParams(tabStripParams);
		addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * The pager's adapter must be a PagerAdapterBase. tabViews is cleared here, while the strip
	 * itself is emptied by setViewPager beforehand.
	 */
	private void populateTabStrip() {
		PagerAdapterBase adapter = (PagerAdapterBase) viewPager.getAdapter();
		TabClickListener tabClickListener = new TabClickListener();

		tabViews.clear();

		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = null;
			TextView tabTextView = null;
			ImageView iconView = null;
			// tabViews only collects text tabs, so setTabText indexes match page positions only in
			// text mode.
			if (textTabs) {
				tabView = createTabView(getContext(), adapter.getCount(), i);
				if (TextView.class.isInstance(tabView)) {
					tabTextView = (TextView) tabView;
					tabViews.add(tabTextView);
				}
				if (tabTextView != null) {
					tabTextView.setText(adapter.getPageTitle(i));
					if (viewPager.getCurrentItem() == i) {
						tabTextView.setSelected(true);
					}
				}
			} else {
				tabView = createIconView(getContext());
				if (ImageView.class.isInstance(tabView)) {
					iconView = (ImageView) tabView;
				}
				// Icon mode requires createIconView to return an ImageView and getIconResource to
				// give a valid drawable id for each page.
				iconView.setImageDrawable(getResources().getDrawable(adapter.getIconResource(i)));
				if (viewPager.getCurrentItem() == i) {
					iconView.setSelected(true);
				}
			}
			tabView.setOnClickListener(tabClickListener);
			// Content descriptions are looked up by page index; pages without one keep none.
			String desc = tabDescriptions.get(i, null);
			if (desc != null) {
				tabView.setContentDescription(desc);
			}
			tabStrip.addView(tabView);
			if (i == viewPager.getCurrentItem()) {
				tabView.setSelected(true);
			}
		}
	}

	/**
	 * Scrolls so the tab's left edge plus offset sits scrollOffset from this view's left edge,
	 * while the first tab at offset 0 is aligned flush. Out-of-range positions are ignored, for
	 * example before any tabs exist.
	 */
	private void scrollToChild(int position, int offset) {
		int tabStripChildCount = tabStrip.getChildCount();
		if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
			return;
		}
		View selectedChild = tabStrip.getChildAt(position);
		if (selectedChild != null) {
			int targetScrollX = selectedChild.getLeft() + offset;

			if (position > 0 || offset > 0) {
				targetScrollX -= scrollOffset;
			}
			scrollTo(targetScrollX, 0);
		}
	}

	protected ImageView createIconView(Context context) {
		ImageView imageView = new ImageView(context);
		// (16 * density) / 2 gives 8 dp of top padding.
		imageView.setPadding(0, (int) (16 * getResources().getDisplayMetrics().density) / 2, 0, 0);
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		int count = viewPager.getAdapter().getCount();
		// Each icon tab gets at least an equal share of the screen width less twice the left
		// padding; 1080 px, padding 0 and 4 pages gives 270 px. populateTabStrip calls this only
		// inside its page loop, so the count is at least 1 there.
		imageView.setMinimumWidth((getResources().getDisplayMetrics().widthPixels - getPaddingLeft() * 2) / count);
		return imageView;
	}

	protected TextView createTabView(Context context, int pageCount, int position) {
		TextView textView = new JellyBeanSpanFixTextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		LinearLayout.LayoutParams params;
		// centerAlign uses wrap-content tabs without weight. Otherwise each tab gets weight 1,
		// filling the width evenly when weighted and sharing leftover space when not.
		if (centerAlign) {
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		} else {
			params = new LinearLayout.LayoutParams(weighted ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.weight = 1;
		}
		params.gravity = Gravity.CENTER;
		textView.setLayoutParams(params);
		TypedValue outValue = new TypedValue();
		getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		textView.setBackgroundResource(outValue.resourceId);
		textView.setAllCaps(true);
		textView.setSingleLine(true);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		// Unweighted tabs are capped at 120 dp plus both side paddings, which comes to 152 dp.
		if (!weighted) {
			textView.setMaxWidth((int) (120 * getResources().getDisplayMetrics().density) + padding * 2);
		}
		// In text mode the first tab gets double left padding and the last tab double right
		// padding (32 dp) at the row's edges.
		if (textTabs && position == 0) {
			textView.setPadding(2 * padding, padding, padding, padding);
		} else if (textTabs && pageCount - 1 <= position) {
			textView.setPadding(padding, padding, 2 * padding, padding);
		} else {
			textView.setPadding(padding, padding, padding, padding);
		}

		// Initial styling marks tab 0 as selected; onPageSelected restyles all text tabs when the
		// page changes.
		if (position > 0) {
			textView.setTextColor(unselectedTextColor);
			textView.setTypeface(Typeface.DEFAULT);
		} else {
			textView.setTextColor(selectedTextColor);
			textView.setTypeface(Typeface.DEFAULT_BOLD);
		}

		return textView;
	}

	/**
	 * Ignores indexes outside tabViews, which holds text tabs only.
	 */
	public void setTabText(int index, String text) {
		if (tabViews != null && tabViews.size() > index && tabViews.get(index) != null) {
			tabViews.get(index).setText(text);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Brings the current tab into view once the layout is attached.
		if (viewPager != null) {
			scrollToChild(viewPager.getCurrentItem(), 0);
		}
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		tabStrip.setCustomTabColorizer(tabColorizer);
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageListener = listener;
	}

	/**
	 * Drops any custom colorizer in favour of a list of colours cycled by tab position.
	 */
	public void setSelectedIndicatorColors(int... colors) {
		tabStrip.setSelectedIndicatorColors(colors);
	}

	public void setTabACenterAlign(boolean centerAlign) {
		this.centerAlign = centerAlign;
	}

	public void setTypeAText(boolean typeAText) {
		this.textTabs = typeAText;
	}

	public void setViewPager(ViewPager viewPager) {
		// Clearing first means a second call rebuilds the tabs rather than appending to them;
		// passing null leaves the strip empty.
		tabStrip.removeAllViews();
		this.viewPager = viewPager;
		if (viewPager != null) {
			// This replaces the pager's single page listener, so outside code should register
			// through this layout's setOnPageChangeListener instead.
			viewPager.setOnPageChangeListener(new PageChangeListener());
			populateTabStrip();
		}
	}

	public void setWeight(boolean weighted) {
		this.weighted = weighted;
	}
}
