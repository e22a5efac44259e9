/*
 * Callback for a click on a list item, giving the view and its position.
 */
package com.fensaro.coop.Interface;

import android.view.View;

public interface ItemClickListener {
    void onClick(View view,int position);
}
