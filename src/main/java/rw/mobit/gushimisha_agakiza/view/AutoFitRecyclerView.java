package rw.mobit.gushimisha_agakiza.view;

import android.content.Context;
import android.util.AttributeSet;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

/**
 * The hymn grid: a fast-scroll list whose columns MainActivity sets from R.integer.column_number.
 */
public class AutoFitRecyclerView extends FastScrollRecyclerView {

    public AutoFitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
