package rw.mobit.mobitpageindicator;

/**
 * Supplies an icon resource per page. getCount should equal the pager adapter's count.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);

    // From PagerAdapter
    int getCount();
}
