/*
 * Fragment state pager adapter that also remembers the fragment created for each page position and
 * saves them with its own state. getItem delegates creation to createFragment and records the
 * result by position, and destroyItem drops that record. saveState wraps the base state in a
 * Bundle together with a count, each page index and each fragment stored through the
 * FragmentManager. restoreState reads the same keys back in order to rebuild the map before
 * handing the base state on.
 */
package tv.pandora.kmpvr.customview;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class StatePagerAdapter extends FragmentStatePagerAdapter {

	private SparseArray<Fragment> fragments;
	private FragmentManager fragmentManager;

	public StatePagerAdapter(FragmentManager fm) {
		super(fm);
		fragments = new SparseArray<Fragment>();
		fragmentManager = fm;
	}

	@Override
	public Parcelable saveState() {
		Parcelable parcelable = super.saveState();
		Bundle b = new Bundle();
		b.putParcelable("superState", parcelable);
		// Entries are written as pageIndex:i holding the position and page:position holding the
		// fragment, so restoreState can walk i from 0 to pages - 1.
		b.putInt("pages", fragments.size());
		if (fragments.size() > 0) {
			for (int i = 0; i < fragments.size(); i++) {
				int pageIndex = fragments.keyAt(i);
				b.putInt(pageIndexKey(i), pageIndex);
				Fragment fragment = fragments.get(pageIndex);
				// putFragment requires the fragment to be currently held by this FragmentManager
				// and stores a reference to it in the Bundle.
				fragmentManager.putFragment(b, pageStateKey(pageIndex), fragment);
			}
		}
		return b;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = createFragment(position);
		fragments.put(position, fragment);
		return fragment;
	}

	protected abstract Fragment createFragment(int position);

	@Override
	public void restoreState(Parcelable parcelable, ClassLoader loader) {
		// The parcelable must be the Bundle produced by saveState; any other type fails this cast.
		Bundle b = (Bundle) parcelable;
		int pages = b.getInt("pages");
		// Reads back the keys in the order saveState() wrote them. A missing "pages" reads as 0 and
		// restores nothing.
		if (pages > 0) {
			for (int i = 0; i < pages; i++) {
				int pageIdx = b.getInt(pageIndexKey(i));
				Fragment fragment = fragmentManager.getFragment(b, pageStateKey(pageIdx));
				fragments.put(pageIdx, fragment);
			}
		}
		parcelable = b.getParcelable("superState");
		super.restoreState(parcelable, loader);
	}

	/**
	 * Save and restore share both key builders, so an override changes both sides together.
	 */
	protected String pageIndexKey(int index) {
		return "pageIndex:" + index;
	}

	protected String pageStateKey(int index) {
		return "page:" + index;
	}

	@Override public void destroyItem(ViewGroup container, int position, Object object) {
		// Keeps the map limited to pages the base adapter still holds.
		if (fragments.indexOfKey(position) >= 0) {
			fragments.remove(position);
		}
		super.destroyItem(container, position, object);
	}
}
