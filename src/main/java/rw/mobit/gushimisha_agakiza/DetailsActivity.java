package rw.mobit.gushimisha_agakiza;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

import rw.mobit.checkout.util.CheckoutUtil;
import rw.mobit.gushimisha_agakiza.adapter.DetailsPagerAdapter;
import rw.mobit.gushimisha_agakiza.callback.MediaControllerCallBack;
import rw.mobit.gushimisha_agakiza.view.MediaControllerView;
import rw.mobit.mobitpageindicator.NumericPageIndicator;

/**
 * <p>
 * The DetailsActivity is used to display selected hymn and providing useful controls to do various actions
 * </p>
 */

public class DetailsActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, MediaControllerCallBack {
    private MediaControllerView mediaControllerView;
    private List<Integer> hymnNumberList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        // init mobile ads
        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_mob_app_id));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A sequence of GUSHIMISHA_HYMN_MAX_NUMBER (437) or more belongs to the Agakiza book. The
        // same test picks the title, the number range and the start page below.
        getSupportActionBar().setTitle(getIntent().getIntExtra("sequence", 0) >= MainActivity.GUSHIMISHA_HYMN_MAX_NUMBER ? R.string.tab2_label : R.string.tab1_label);
        hymnNumberList = new ArrayList<>();
        // sequence is zero-based across both books, from 0 to 546. For 440 the pager holds hymns
        // 438 to 547 and opens at page 3 (hymn 441). For 12 it holds 1 to 437 and opens at page 12
        // (hymn 13).
        int hymn_min_number = getIntent().getIntExtra("sequence", 0) >= MainActivity.GUSHIMISHA_HYMN_MAX_NUMBER ? MainActivity.GUSHIMISHA_HYMN_MAX_NUMBER + 1 : 1;
        int hymn_max_number = getIntent().getIntExtra("sequence", 0) >= MainActivity.GUSHIMISHA_HYMN_MAX_NUMBER ? MainActivity.GUSHIMISHA_HYMN_MAX_NUMBER + MainActivity.AGAKIZA_HYMN_MAX_NUMBER : MainActivity.GUSHIMISHA_HYMN_MAX_NUMBER;
        int current_position = getIntent().getIntExtra("sequence", 0) >= MainActivity.GUSHIMISHA_HYMN_MAX_NUMBER ? getIntent().getIntExtra("sequence", 0) - MainActivity.GUSHIMISHA_HYMN_MAX_NUMBER : getIntent().getIntExtra("sequence", 0);
        for (int i = hymn_min_number; i <= hymn_max_number; i++) {
            hymnNumberList.add(i);
        }
        DetailsPagerAdapter detailsPagerAdapter = new DetailsPagerAdapter(this, hymnNumberList);
        // inflate mediaControllerView
        mediaControllerView = new MediaControllerView(this, this);
        // MATCH_PARENT lets the media controller fill the action bar. It stays hidden until
        // onMediaAvailable enables the custom view.
        getSupportActionBar().setCustomView(mediaControllerView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        ViewPager viewPager = (ViewPager) findViewById(R.id.activity_details_viewPager);
        NumericPageIndicator numericPageIndicator = (NumericPageIndicator) findViewById(R.id.activity_details_numericPageIndicator);
        viewPager.setAdapter(detailsPagerAdapter);
        numericPageIndicator.setViewPager(viewPager);
        // scroll view to current position
        viewPager.setCurrentItem(current_position);
        // The listener is registered only after setCurrentItem, so onPageSelected is called
        // directly to load media for the starting page.
        numericPageIndicator.setOnPageChangeListener(this);
        onPageSelected(current_position);
        // display banner ads
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The banner is always requested. It is only hidden when CheckoutUtil.isDeviceAllowed
        // returns true.
        if (CheckoutUtil.isDeviceAllowed(getApplicationContext())) {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * This method is invoked when activity is closed; the purpose of this is to stop playing media
     */

    @Override
    public void onDestroy() {
        // Media is released before super.onDestroy so playback does not outlive the activity.
        mediaControllerView.destroyMedia();
        super.onDestroy();
    }

    /**
     * This method is invoked when a menu item is selected
     *
     * @param item Menu item selected
     * @return Returns true when the event is handled; Otherwise returns false
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isOptionSelected = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up pops a fragment from the back stack first, and acts as Back only when the
                // stack is empty.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    onBackPressed();
                }
                break;
            default:
                isOptionSelected = super.onOptionsItemSelected(item);
        }
        return isOptionSelected;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * This method is called once a page is selected
     */

    @Override
    public void onPageSelected(int position) {
        if (hymnNumberList.size() > 0) {
            // position indexes hymnNumberList directly, so a sequence outside 0 to 546 makes get
            // throw. Pages hold hymn numbers, so hymn 441 is written back as 440.
            int hymnNumber = hymnNumberList.get(position);
            mediaControllerView.setMedia(hymnNumber);
            // store the sequence in the same form it is read in onCreate
            getIntent().putExtra("sequence", hymnNumber - 1);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * This method is called once the mediaController is available
     */

    public void onMediaAvailable(boolean isAvailable) {
        // The controller shows in the action bar only while it reports media as available.
        getSupportActionBar().setDisplayShowCustomEnabled(isAvailable);
    }

}
