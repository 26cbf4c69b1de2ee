/*
 * Shows one fixed page inflated from R.layout.fragment_agreement. The view is returned unattached
 * (attachToRoot false) because the fragment manager adds it to the container itself.
 */
package rw.mobit.checkout.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rw.mobit.checkout.R;

/**
 * The terms of the purchase, the first checkout tab.
 */
public class AgreementFragment extends Fragment {
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_agreement, container, false);
    }
}
