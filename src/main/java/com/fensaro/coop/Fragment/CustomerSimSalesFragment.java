/*
 * Shows the customer SIM sales screen by inflating a fixed layout, with no arguments, state or
 * listeners.
 */
package com.fensaro.coop.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fensaro.coop.R;

public class CustomerSimSalesFragment extends Fragment {


    public CustomerSimSalesFragment() {
    }


    /**
     * The empty public constructor above lets the framework recreate the fragment. attachToRoot is
     * false because the fragment manager adds the returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_customer_sim_sales, container, false);
    }
}
