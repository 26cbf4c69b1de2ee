/*
 * Shows one hymn as HTML in a WebView, taking the hymn number from the "num" argument. Setup
 * follows lifecycle order: onCreateView inflates the layout, onViewCreated finds and styles the
 * WebView, and onActivityCreated starts a HymnReader whose result arrives in onHymnRead. This
 * order ensures the WebView exists before any HTML arrives. onStop cancels the reader, so its
 * result is not delivered to a stopped fragment.
 */
package rw.mobit.gushimisha_agakiza.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import rw.mobit.gushimisha_agakiza.R;
import rw.mobit.gushimisha_agakiza.callback.HymnReaderCallback;
import rw.mobit.gushimisha_agakiza.task.HymnReader;

public class DetailsFragment
        extends Fragment
        implements HymnReaderCallback {


    private HymnReader hymnReader;
    private WebView webView;
    private ViewGroup rootView;

    @Override
    public void onStop() {
        // Null until updateUI has run.
        if (hymnReader != null) {
            hymnReader.cancel(true);
        }
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        rootView = (ViewGroup) getActivity().getLayoutInflater().inflate(
                R.layout.fragment_details, container, false);
        // Forces the root view to fill the pager page, whatever the layout file sets.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateUI();
    }

    private void init() {
        webView = (WebView) rootView.findViewById(R.id.fragment_details_webView);
        webView.setBackgroundColor(Color.WHITE);
        webView.getSettings().setDefaultFontSize(getResources().getInteger(R.integer.font_size));
    }

    private void updateUI() {
        // Yields 0 when "num" is absent, for instance when the fragment is created without the
        // Bundle that DetailsPagerAdapter attaches.
        int hymnNumber = getArguments().getInt("num");
        hymnReader = new HymnReader(getContext(), hymnNumber, this);
        hymnReader.execute();
    }

    @Override
    public void onHymnRead(String hymnContent) {
        // The asset base URL lets relative references in the hymn HTML resolve against the app's
        // assets folder.
        webView.loadDataWithBaseURL("file:///android_asset/", hymnContent, "text/html", "UTF-8", null);
    }

    @Override
    public void onHandlingHymnStarted() {

    }

}
