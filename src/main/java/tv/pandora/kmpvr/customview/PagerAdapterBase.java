/*
 * Fragment pager base that keeps a Context and adds per-page titles and icon resource ids, which
 * SlidingTabLayout reads when it builds text or icon tabs.
 */
package tv.pandora.kmpvr.customview;

import android.content.Context;
import android.support.v4.app.FragmentManager;

public abstract class PagerAdapterBase extends StatePagerAdapter {

	Context context;

	public PagerAdapterBase(Context context, FragmentManager fm) {
		super(fm);
		this.context = context;
	}

	@Override
	public abstract CharSequence getPageTitle(int position);

	public abstract int getIconResource(int position);
}
