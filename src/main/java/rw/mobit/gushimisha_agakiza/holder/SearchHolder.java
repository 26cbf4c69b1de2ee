/*
 * Fills a search-result row from a SearchEngine Bundle: the "hymn" label goes into one TextView
 * and the "matched" HTML lines go into the other.
 */
package rw.mobit.gushimisha_agakiza.holder;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import rw.mobit.gushimisha_agakiza.R;

public class SearchHolder extends RecyclerView.ViewHolder {

    private TextView sequenceView;
    private TextView hymnView;

    public SearchHolder(View itemView) {
        super(itemView);
        sequenceView = (TextView) itemView.findViewById(R.id.search_view_sequence);
        hymnView = (TextView) itemView.findViewById(R.id.search_view_hymn);
    }

    public void bind(Bundle hymnBundle) {
        sequenceView.setText(hymnBundle.getString("hymn"));
        // Versions above Marshmallow use the flagged fromHtml form; older releases have only the
        // single-argument form. Either way the <b> and <br/> tags added by SearchEngine render as
        // bold text and line breaks.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            hymnView.setText(Html.fromHtml(hymnBundle.getString("matched"), Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM));
        } else {
            hymnView.setText(Html.fromHtml(hymnBundle.getString("matched")));
        }
    }
}
