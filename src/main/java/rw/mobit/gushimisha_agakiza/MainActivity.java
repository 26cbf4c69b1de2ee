/*
 * Shows the hymn numbers of two collections in a grid, one collection per tab, with live filtering
 * and a search box. Selecting a tab refills the SparseArray that HymnAdapter displays. Typing
 * filters the adapter, and submitting a query opens SearchActivity with the keyword and the
 * current tab's collection size. Tapping a number opens DetailsActivity with a "sequence" extra;
 * for the second tab that value is shifted up by GUSHIMISHA_HYMN_MAX_NUMBER, because
 * DetailsActivity reads any sequence of 437 or more as the second collection.
 */
package rw.mobit.gushimisha_agakiza;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Locale;

import rw.mobit.checkout.util.CheckoutUtil;
import rw.mobit.gushimisha_agakiza.adapter.HymnAdapter;
import rw.mobit.gushimisha_agakiza.view.AutoFitRecyclerView;

public class MainActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener, View.OnClickListener, SearchView.OnQueryTextListener {
    private HymnAdapter hymnAdapter;
    private AutoFitRecyclerView autoFitRecyclerView;
    private TabLayout tabLayout;
    /**
     * Position-to-label map behind hymnAdapter: keys run 0 to n-1 and the values are hymn numbers
     * as text, rebuilt by populateList on each tab selection.
     */
    private SparseArray<String> sparseArray;
    /**
     * Assigned in onCreateOptionsMenu; onClick and onQueryTextSubmit use it to collapse and empty
     * the search box, so they rely on the menu having been created first.
     */
    private SearchView searchView;
    /**
     * Size of the first collection, and also the offset added to second-tab sequences sent to
     * DetailsActivity.
     */
    public static final int GUSHIMISHA_HYMN_MAX_NUMBER = 437;
    /**
     * Size of the second collection; in DetailsActivity's combined numbering it covers 438 to 547
     * (437 + 1 through 437 + 110).
     */
    public static final int AGAKIZA_HYMN_MAX_NUMBER = 110;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //init mobile ads
        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_mob_app_id));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //Initialize resources
        sparseArray = new SparseArray<>();
        hymnAdapter = new HymnAdapter(sparseArray, this);
        tabLayout = findViewById(R.id.tab);
        tabLayout.addOnTabSelectedListener(this);
        TabLayout.Tab tab1 = tabLayout.newTab().setText(getString(R.string.tab1_label));
        TabLayout.Tab tab2 = tabLayout.newTab().setText(getString(R.string.tab2_label));
        // Adding with selected set to true fires onTabSelected through the listener registered
        // above, which fills the list with 437 entries; this is why the map and adapter are
        // created before the tabs.
        tabLayout.addTab(tab1, true);
        tabLayout.addTab(tab2);
        // Column count comes from an integer resource, so it can differ between device
        // configurations.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this,
                getResources().getInteger(R.integer.column_number));
        autoFitRecyclerView = findViewById(R.id.activity_main_recyclerView);
        autoFitRecyclerView.setLayoutManager(gridLayoutManager);
        autoFitRecyclerView.setAdapter(hymnAdapter);
        // display banner ads
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // On devices CheckoutUtil allows, the banner is hidden after the ad request has already
        // been made.
        if (CheckoutUtil.isDeviceAllowed(getApplicationContext())) {
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        // Retrieve the SearchView and plug it into SearchManager
        MenuItem menuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setQueryHint(getString(R.string.action_search));
        searchView.setSubmitButtonEnabled(true);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * This method is invoked when a menu item is selected
     *
     * @param item Menu item selected
     * @return Returns true when the event is handled; Otherwise returns false
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/up pops a fragment back-stack entry if one exists and otherwise acts like Back;
        // every other item goes to the superclass.
        boolean isOptionSelected = true;
        switch (item.getItemId()) {
            case android.R.id.home:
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
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab 0 lists the first collection and tab 1 the second; any other position leaves the
        // list as it is.
        switch (tab.getPosition()) {
            case 0:
                // reset array list to display Gushimisha hymns
                populateList(GUSHIMISHA_HYMN_MAX_NUMBER);
                break;
            case 1:
                // reset array list to display Agakiza hymns
                populateList(AGAKIZA_HYMN_MAX_NUMBER);
                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * This method is responsible of generating available hymns on the currently selected tab
     *
     * @param hymnMaxNumber Maximum hymn number
     */
    private void populateList(int hymnMaxNumber) {
        // Clearing first drops the other tab's entries. Keys come from size(), so they stay
        // contiguous: with hymnMaxNumber 110, keys 0 to 109 map to "1" to "110", formatted with
        // the default locale.
        sparseArray.clear();
        hymnAdapter.notifyDataSetChanged();
        for (int i = 1; i <= hymnMaxNumber; i++) {
            sparseArray.put(sparseArray.size(), String.format(Locale.getDefault(), "%d", i));
            hymnAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filtering is handed to the adapter's Filter; returning false lets SearchView also run
        // its default handling.
        hymnAdapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String keyWord) {
        // The box is collapsed and emptied before leaving, so it does not still hold the submitted
        // keyword when the user comes back.
        searchView.onActionViewCollapsed();
        searchView.clearFocus();
        searchView.setQuery("", false);
        Intent searchIntent = new Intent(this, SearchActivity.class);
        searchIntent.putExtra("keyWord", keyWord);
        // division is 110 when the second tab (any position above 0) is selected and 437
        // otherwise; SearchActivity also falls back to 437 when the extra is absent.
        searchIntent.putExtra("division", tabLayout.getSelectedTabPosition() > 0 ? AGAKIZA_HYMN_MAX_NUMBER : GUSHIMISHA_HYMN_MAX_NUMBER);
        startActivity(searchIntent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        return true;
    }

    @Override
    public void onClick(View view) {
        view.setSelected(true);
        // Adapter position of the tapped cell, used below as the argument to getItemId.
        int position = autoFitRecyclerView.getChildAdapterPosition(view);
        searchView.onActionViewCollapsed();
        searchView.clearFocus();
        searchView.setQuery("", false);
        Intent detailsIntent = new Intent(this, DetailsActivity.class);
        // Tab 0 passes the adapter id unchanged; tab 1 adds 437 so that DetailsActivity opens the
        // second collection. For any other position no extra is set, and DetailsActivity then
        // reads 0.
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                detailsIntent.putExtra("sequence", (int) hymnAdapter.getItemId(position));
                break;
            case 1:
                detailsIntent.putExtra("sequence", (int) hymnAdapter.getItemId(position) + GUSHIMISHA_HYMN_MAX_NUMBER);
                break;
        }
        startActivity(detailsIntent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

}
