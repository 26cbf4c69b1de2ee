/*
 * Supplies a three-tab pager: agreement, market and checkout fragments, with titles taken by
 * position from TAB_TITLES.
 */
package rw.mobit.checkout.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import rw.mobit.checkout.fragment.AgreementFragment;
import rw.mobit.checkout.fragment.CheckoutFragment;
import rw.mobit.checkout.fragment.MarketFragment;

public class PagerAdapter extends FragmentPagerAdapter {

    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    private final String[] TAB_TITLES = new String[]{
            "AMASEZERANO",
            "IGURIRO",
            "IGENZURA"
    };

    @Override
    public int getCount() {
        // Must match the length of TAB_TITLES, because getPageTitle indexes that array directly.
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 gives agreement, 1 gives market, and any other position gives checkout.
        return
                position == 0 ? new AgreementFragment() :
                        position == 1 ? new MarketFragment() :
                                new CheckoutFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TAB_TITLES[position];
    }

}
