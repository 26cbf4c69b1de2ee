/*
 * Receives SearchEngine's start, per-file progress, each matching hymn, completion and
 * cancellation.
 */
package rw.mobit.gushimisha_agakiza.callback;

import android.os.Bundle;

public interface SearchCallback {

    void onFinishSearching();

    void onStartSearching(int max);

    void onSearchProgress(int progress);

    void onSearchMatching(Bundle bundle);

    void onSearchCanceled();
}
