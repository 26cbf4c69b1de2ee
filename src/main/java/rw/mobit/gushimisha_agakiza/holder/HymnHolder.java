/*
 * Holds one hymn-list row and puts the given title into its TextView.
 */
package rw.mobit.gushimisha_agakiza.holder;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import rw.mobit.gushimisha_agakiza.R;

public class HymnHolder extends RecyclerView.ViewHolder {

    private TextView hymnView;

    public HymnHolder(View itemView) {
        super(itemView);
        hymnView = (TextView) itemView.findViewById(R.id.hymn_view);
        // Set in code, so it overrides any gravity declared in the hymn_view layout.
        hymnView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    public void bind(String hymn) {
        hymnView.setText(hymn);
    }
}
