/*
 * Shows the load profile screen by inflating a fixed layout; the fragment keeps no state.
 */
package com.fensaro.coop.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fensaro.coop.R;

public class LoadProfileFragment extends Fragment {
    public LoadProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_load_profile, container, false);
    }

}
