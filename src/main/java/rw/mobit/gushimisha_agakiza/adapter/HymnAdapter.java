/*
 * Shows hymn titles from a SparseArray keyed by hymn number in a RecyclerView, with text filtering
 * and fast-scroll section labels. Two arrays are held: the original set from the constructor and
 * the subset currently shown, and positions, ids, bindings and section names all read the shown
 * subset. Filtering runs performFiltering off the UI thread against the original array, then
 * publishResults swaps in the shown array and redraws the whole list. Every row shares the one
 * click listener passed in.
 */
package rw.mobit.gushimisha_agakiza.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import rw.mobit.gushimisha_agakiza.R;
import rw.mobit.gushimisha_agakiza.holder.HymnHolder;

public class HymnAdapter
        extends RecyclerView.Adapter<HymnHolder>
        implements Filterable, FastScrollRecyclerView.SectionedAdapter {

    /**
     * Starts as the same instance as originalHymnArray and is replaced by each filter pass.
     */
    private SparseArray<String> filteredHymnArray;


    private SparseArray<String> originalHymnArray;
    private View.OnClickListener onClickListener;

    public HymnAdapter(SparseArray<String> hymnArray, View.OnClickListener onClickListener) {
        this.filteredHymnArray = hymnArray;
        this.originalHymnArray = hymnArray;
        this.onClickListener = onClickListener;
    }


    @Override
    public long getItemId(int position) {
        // Ids are the SparseArray keys, so a row keeps its hymn number as id at whatever position
        // filtering places it.
        return filteredHymnArray.keyAt(position);
    }

    @Override
    public HymnHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.hymn_view, parent, false);
        itemView.setOnClickListener(onClickListener);
        return new HymnHolder(itemView);
    }

    @Override
    public void onBindViewHolder(HymnHolder holder, int position) {
        String hymn = getItem(position);
        holder.bind(hymn);
    }

    @Override
    public int getItemCount() {
        return filteredHymnArray.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filteredHymnArray = (SparseArray<String>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                // Matching is a case-insensitive substring test on the title, and keys are copied
                // unchanged: for the query "grace" the title "Amazing Grace" matches under its
                // original key. A null or empty query restores the original array instance itself.
                if (constraint != null && constraint.length() != 0) {
                    SparseArray<String> matchingHymnArray = new SparseArray<>();
                    for (int i = 0; i < originalHymnArray.size(); i++) {
                        if (originalHymnArray.valueAt(i).toLowerCase().contains(constraint.toString().toLowerCase())) {
                            matchingHymnArray.put(originalHymnArray.keyAt(i), originalHymnArray.valueAt(i));
                        }
                    }
                    results.count = matchingHymnArray.size();
                    results.values = matchingHymnArray;
                } else {
                    results.count = originalHymnArray.size();
                    results.values = originalHymnArray;
                }
                return results;
            }
        };
    }

    public String getItem(int position) {
        return filteredHymnArray.valueAt(position);
    }

    @Override
    @NonNull
    public String getSectionName(int position) {
        String title = getItem(position);
        // Cuts from 0 to the full length, so the fast-scroll label is the whole title.
        return TextUtils.substring(title, 0, title.length());
    }
}
