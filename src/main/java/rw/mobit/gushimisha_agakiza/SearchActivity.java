/*
 * Runs a SearchEngine over one hymn collection for the keyword held in the launching intent, and
 * lists each matching hymn as it arrives. The engine reports through SearchCallback:
 * onStartSearching clears the list and shows the header, onSearchProgress advances the bar, and
 * onSearchMatching appends a Bundle to bundleList. onFinishSearching or onSearchCanceled then hide
 * the header, and close the screen when nothing matched. A submitted query is written back into
 * the intent and restarts the engine, while tapping a result cancels the search and opens
 * DetailsActivity.
 */
package rw.mobit.gushimisha_agakiza;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

import rw.mobit.checkout.util.CheckoutUtil;
import rw.mobit.gushimisha_agakiza.adapter.SearchAdapter;
import rw.mobit.gushimisha_agakiza.callback.SearchCallback;
import rw.mobit.gushimisha_agakiza.task.SearchEngine;

/**
 * In charge of searching specific hymn title from key word provided
 */

public class SearchActivity extends AppCompatActivity implements SearchCallback, View.OnClickListener, SearchView.OnQueryTextListener {
    private SearchAdapter searchAdapter;
    /**
     * Results list handed to searchAdapter; each change here is followed by notifyDataSetChanged
     * so the list redraws.
     */
    private List<Bundle> bundleList;
    /**
     * Shown from onStartSearching until the search finishes or is cancelled.
     */
    private View headerView;
    private FastScrollRecyclerView fastScrollRecyclerView;
    /**
     * Latest engine run; it is replaced on each startSearchEngine call, so cancel and isCancelled
     * calls act on the newest search.
     */
    private SearchEngine searchEngine;
    private ProgressBar progressBar;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // init mobile ads
        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_mob_app_id));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // initialize resources
        bundleList = new ArrayList<>();
        headerView = findViewById(R.id.activity_search_header);
        progressBar = (ProgressBar) findViewById(R.id.activity_search_progressBar);
        fastScrollRecyclerView = (FastScrollRecyclerView) findViewById(R.id.activity_search_recyclerView);
        // The adapter is attached before the engine starts, because the search callbacks update
        // it.
        searchAdapter = new SearchAdapter(bundleList, this);
        fastScrollRecyclerView.setAdapter(searchAdapter);
        // start search engine
        startSearchEngine();
        // display banner ads
        AdView adView = (AdView) findViewById(R.id.adView);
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
        MenuItem mMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(mMenuItem);
        searchView.setQueryHint(getString(R.string.action_search));
        searchView.setSubmitButtonEnabled(true);
        SearchManager mSearchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(mSearchManager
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

    /**
     * Cancels the current engine with interruption allowed; assumes startSearchEngine has already
     * run, which onCreate ensures.
     */
    public void onSearchCanceled(View view) {
        searchEngine.cancel(true);
    }

    public void startSearchEngine() {
        // The running search is cancelled first, so it adds no stale matches.
        if (searchEngine != null) {
            searchEngine.cancel(true);
        }
        searchEngine = new SearchEngine(this, this);
        searchEngine.setKeyWord(getIntent().getStringExtra("keyWord"));
        // The keyword is re-read from the intent on every start, which is why onQueryTextSubmit
        // stores a new query there first. The scope is the division extra from MainActivity (110
        // for the second tab, otherwise 437), with 437 as the default.
        searchEngine.execute(getIntent().getIntExtra("division", MainActivity.GUSHIMISHA_HYMN_MAX_NUMBER));
    }

    @Override
    public void onStartSearching(int max) {
        // Clearing here removes the previous query's results when a search restarts. max becomes
        // the bar's upper bound, against which onSearchProgress reports the number of hymn files
        // searched.
        bundleList.clear();
        searchAdapter.notifyDataSetChanged();
        headerView.setVisibility(View.VISIBLE);
        progressBar.setMax(max);
    }

    /**
     * This method is invoked in order to set search progress status
     *
     * @param progress Number of hymn files searched so far
     */

    @Override
    public void onSearchProgress(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * This method is invoked in order to feed the recycler view
     *
     * @param foundHymn containing desired title
     */

    @Override
    public void onSearchMatching(Bundle foundHymn) {
        bundleList.add(foundHymn);
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFinishSearching() {
        // The bar is shown full and then reset to 0 while the header is hidden, so the next run
        // starts from empty. If nothing matched, a toast says so and finish() returns to the
        // screen that started the search.
        progressBar.setProgress(progressBar.getMax());
        headerView.setVisibility(View.GONE);
        progressBar.setProgress(0);
        if (bundleList.isEmpty()) {
            Toast.makeText(this, R.string.message_search_empty, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void onSearchCanceled() {
        // A search that a new query replaced ends here too, and is ignored.
        if (!searchEngine.isCancelled()) {
            return;
        }
        // After a user cancel, any partial results stay listed; only an empty list closes the
        // activity.
        headerView.setVisibility(View.GONE);
        progressBar.setProgress(0);
        if (bundleList.size() == 0) {
            Toast.makeText(this, R.string.message_search_empty, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Nothing is done while typing; results change only when a query is submitted.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String keyWord) {
        searchView.onActionViewCollapsed();
        searchView.clearFocus();
        searchView.setQuery("", false);
        // The division extra is left as it was, so the new keyword is searched in the same
        // collection.
        getIntent().putExtra("keyWord", keyWord);
        startSearchEngine();
        return true;
    }

    @Override
    public void onClick(View view) {
        view.setSelected(true);
        // The running search is cancelled before DetailsActivity opens.
        searchEngine.cancel(true);
        int position = fastScrollRecyclerView.getChildAdapterPosition(view);
        Intent detailsIntent = new Intent(this, DetailsActivity.class);
        // The item id is sent as the sequence, and DetailsActivity reads a value of 437 or more as
        // the second collection.
        detailsIntent.putExtra("sequence", (int) searchAdapter.getItemId(position));
        startActivity(detailsIntent);
    }
}
