/*
 * Supplies a ViewPager with one DetailsFragment per entry of the given hymn-number list, in list
 * order. Each page's fragment receives its hymn number in an argument Bundle under the key "num",
 * which DetailsFragment reads when it starts loading.
 */
package rw.mobit.gushimisha_agakiza.adapter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import rw.mobit.gushimisha_agakiza.fragment.DetailsFragment;

public class DetailsPagerAdapter extends FragmentPagerAdapter {

    private List<Integer> hymnNumberList;

    public DetailsPagerAdapter(FragmentActivity mFragmentActivity, List<Integer> hymnNumberList) {
        super(mFragmentActivity.getSupportFragmentManager());
        this.hymnNumberList = hymnNumberList;
    }

    /**
     * Return the number of views available.
     */
    @Override
    public int getCount() {
        return hymnNumberList.size();
    }

    @Override
    public DetailsFragment getItem(int position) {
        int hymnNumber = hymnNumberList.get(position);
        Bundle bundle = new Bundle();
        // The key must match the one DetailsFragment reads in updateUI; Bundle.getInt there would
        // otherwise return 0 for every page.
        bundle.putInt("num", hymnNumber);
        DetailsFragment detailsFragment = new DetailsFragment();
        detailsFragment.setArguments(bundle);
        return detailsFragment;
    }
}
