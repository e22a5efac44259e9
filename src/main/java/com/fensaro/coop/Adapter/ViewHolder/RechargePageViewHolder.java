/*
 * Row holder for the recharge page list. The constructor only passes the row view to the
 * RecyclerView base class, and bind logs a fixed message.
 */
package com.fensaro.coop.Adapter.ViewHolder;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fensaro.coop.Adapter.Model.ServiceCategoryDetailsGrid;

public class RechargePageViewHolder extends RecyclerView.ViewHolder{

    protected TextView relatedMoviesHeader;
    protected RecyclerView relatedItemsRecyclerView;
    public RechargePageViewHolder(View itemView) {
        super(itemView);
    }
    public void bind(final ServiceCategoryDetailsGrid item) {

        Log.i("Hello","Hello");
    }
}
