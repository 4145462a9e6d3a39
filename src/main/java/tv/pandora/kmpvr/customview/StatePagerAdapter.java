package tv.pandora.kmpvr.customview;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.a.i;
import android.support.v4.a.n;
import android.support.v4.a.s;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Records the fragment created for each page position and stores those fragments alongside the
 * superclass state.
 */
public abstract class StatePagerAdapter extends s {

	private SparseArray<i> fragments;
	private n fragmentManager;

	public StatePagerAdapter(n fm) {
		super(fm);
		fragments = new SparseArray<i>();
		fragmentManager = fm;
	}

	@Override
	public Parcelable a() {
		Parcelable parcelable = super.a();
		Bundle b = new Bundle();
		b.putParcelable("superState", parcelable);
		// Bundle layout: "superState"; "pages" holds the entry count; "pageIndex:n" holds the
		// position of the n-th entry; "page:position" holds that fragment via the manager.
		b.putInt("pages", fragments.size());
		if (fragments.size() > 0) {
			for (int i = 0; i < fragments.size(); i++) {
				int pageIndex = fragments.keyAt(i);
				b.putInt(pageIndexKey(i), pageIndex);
				i fragment = fragments.get(pageIndex);
				fragmentManager.a(b, pageStateKey(pageIndex), fragment);
			}
		}
		return b;
	}

	/**
	 * Every call creates a new fragment and replaces any one stored for that position.
	 */
	@Override
	public i a(int position) {
		i fragment = createFragment(position);
		fragments.put(position, fragment);
		return fragment;
	}

	protected abstract i createFragment(int position);

	@Override
	public void a(Parcelable parcelable, ClassLoader loader) {
		Bundle b = (Bundle) parcelable;
		int pages = b.getInt("pages");
		// Reads back the keys in the order a() wrote them. A missing "pages" reads as 0 and
		// restores nothing.
		if (pages > 0) {
			for (int i = 0; i < pages; i++) {
				int pageIdx = b.getInt(pageIndexKey(i));
				i fragment = fragmentManager.a(b, pageStateKey(pageIdx));
				fragments.put(pageIdx, fragment);
			}
		}
		parcelable = b.getParcelable("superState");
		super.a(parcelable, loader);
	}

	protected String pageIndexKey(int index) {
		return "pageIndex:" + index;
	}

	protected String pageStateKey(int index) {
		return "page:" + index;
	}

	/**
	 * Forgets the stored fragment for the position before the superclass handles it.
	 */
	@Override public void a(ViewGroup container, int position, Object object) {
		if (fragments.indexOfKey(position) >= 0) {
			fragments.remove(position);
		}
		super.a(container, position, object);
	}
}
