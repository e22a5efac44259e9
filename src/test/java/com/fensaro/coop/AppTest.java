/*
 * Robolectric tests of the coop app. One checks that each of the launcher's three fragment slots
 * shows a visible TextView with its title. The other binds an empty grid entry to a recharge row
 * and checks that the holder keeps the row it was given.
 */
package com.fensaro.coop;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fensaro.coop.Adapter.Model.ServiceCategoryDetailsGrid;
import com.fensaro.coop.Adapter.ViewHolder.RechargePageViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(SandboxTestRunner.class)
public class AppTest {

    @Test
    public void launcherShowsTheThreeScreens() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        int[] ids = {R.id.loadProfile, R.id.customerSimSales, R.id.simDetails};
        String[] titles = {"Load Profile", "Customer SIM Sales", "SIM Details"};
        for (int i = 0; i < ids.length; i++) {
            // Each fragment's root view is itself the TextView that holds the title.
            View screen = activity.getSupportFragmentManager().findFragmentById(ids[i]).getView();
            assertEquals(titles[i], ((TextView) screen).getText().toString());
            assertEquals(View.VISIBLE, screen.getVisibility());
        }
    }

    @Test
    public void rechargePageRowBindsAGridEntry() {
        View row = new FrameLayout(RuntimeEnvironment.getApplication());
        RechargePageViewHolder holder = new RechargePageViewHolder(row);
        holder.bind(new ServiceCategoryDetailsGrid());
        assertEquals(row, holder.itemView);
    }
}
