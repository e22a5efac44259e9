/*
 * Shows the SIM details screen by inflating a fixed layout, with no arguments or state.
 */
package com.fensaro.coop.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fensaro.coop.R;

public class SimDetailsFragment extends Fragment {


    public SimDetailsFragment() {
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sim_details, container, false);
    }

}
