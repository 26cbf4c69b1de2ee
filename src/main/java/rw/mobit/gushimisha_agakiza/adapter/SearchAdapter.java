/*
 * Lists search hits in a RecyclerView, one row per Bundle in the given list, with every row
 * sharing the one click listener. Each Bundle carries the keys SearchHolder reads ("hymn",
 * "matched") and an int "sequence" used as the row id; SearchEngine builds Bundles with exactly
 * these keys.
 */
package rw.mobit.gushimisha_agakiza.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import rw.mobit.gushimisha_agakiza.R;
import rw.mobit.gushimisha_agakiza.holder.SearchHolder;

public class SearchAdapter extends RecyclerView.Adapter<SearchHolder> {

    /**
     * Stored as passed, not copied, so Bundles the caller adds appear once the adapter is notified
     * of them.
     */
    private List<Bundle> bundleList;
    private View.OnClickListener onClickListener;

    public SearchAdapter(List<Bundle> bundleList, View.OnClickListener onClickListener) {
        this.bundleList = bundleList;
        this.onClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        return bundleList.size();
    }

    @Override
    public SearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.search_view, parent, false);
        itemView.setOnClickListener(onClickListener);
        return new SearchHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SearchHolder holder, int position) {
        Bundle hymnBundle = getItem(position);
        holder.bind(hymnBundle);
    }

    @Override
    public long getItemId(int position) {
        // A Bundle without "sequence" yields id 0, since Bundle.getInt defaults to 0.
        return getItem(position).getInt("sequence");
    }

    private Bundle getItem(int position) {
        return bundleList.get(position);
    }
}
