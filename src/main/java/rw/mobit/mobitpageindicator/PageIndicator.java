/*
 * Contract for a widget that follows a ViewPager's pages. It attaches to a pager, optionally at a
 * start position, and can be refreshed or moved to a page.
 */
package rw.mobit.mobitpageindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
	//<editor-fold desc="Interfaces">
	void setViewPager(ViewPager view);

	void setViewPager(ViewPager view, int initialPosition);

	void notifyDataSetChanged();

	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	void setCurrentItem(int item);
	//</editor-fold>
}
