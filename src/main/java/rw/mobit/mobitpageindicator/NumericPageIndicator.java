/*
 * Shows a ViewPager's position as a one-based "current/total" label and passes the pager's page
 * events on. setViewPager registers this view as a listener on the pager and draws the first
 * label. After that, each onPageSelected redraws the label, and every event is forwarded to the
 * optional listener. notifyDataSetChanged and setCurrentItem use the stored pager, so setViewPager
 * has to be called before either of them.
 */
package rw.mobit.mobitpageindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the pager's page as "number/count" and hands every page change on to the listener set
 * with setOnPageChangeListener.
 */
public class NumericPageIndicator extends TextView implements PageIndicator {
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener onPageChangeListener;

    public NumericPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setViewPager(ViewPager view) {
        viewPager = view;
        // Adds to the pager's listeners rather than replacing them, so other listeners keep
        // working alongside this one.
        viewPager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void notifyDataSetChanged() {
        // Example: current item 0 of an adapter with 3 pages reads 1/3. The pager must already
        // have an adapter when this runs.
        setText(String.format(Locale.getDefault(), "%d/%d", viewPager.getCurrentItem() + 1, viewPager.getAdapter().getCount()));
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        onPageChangeListener = listener;
    }

    @Override
    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only a selection changes the label; scroll events are passed on and leave the text as it
        // is.
        notifyDataSetChanged();
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrollStateChanged(state);
        }
    }
}
