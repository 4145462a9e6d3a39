package tv.pandora.kmpvr.customview;

import android.content.Context;
import android.support.v4.a.n;

/**
 * Adapter type that SlidingTabLayout casts to. getIconResource supplies each page's drawable for
 * icon tabs.
 */
public abstract class PagerAdapterBase extends StatePagerAdapter {

	Context context;

	public PagerAdapterBase(Context context, n fm) {
		super(fm);
		this.context = context;
	}

	@Override
	public abstract CharSequence b(int position);

	public abstract int getIconResource(int position);
}
