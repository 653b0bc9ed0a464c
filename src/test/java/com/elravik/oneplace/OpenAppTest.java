/*
 * Checks the screen MainActivity opens on. With a network, it shows the toolbar, five bottom tabs
 * from All Ministries to Settings, and the all-ministries list on tab 0. With no active network,
 * it opens the saved-broadcasts list on tab 2.
 */
package com.elravik.oneplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.elravik.oneplace.activity.MainActivity;
import com.elravik.oneplace.fragment.AllMinistriesFragment;
import com.elravik.oneplace.fragment.SavedEpisodeFragment;

import org.junit.Test;

public class OpenAppTest extends AppTestCase {

    @Test
    public void opensAllMinistriesWithToolbarAndFiveTabs() {
        MainActivity activity = startMain();

        assertNotNull(activity.getSupportActionBar());
        AHBottomNavigation tabs = activity.bottomNavigation;
        assertEquals(5, tabs.getItemsCount());
        assertEquals("All Ministries", tabs.getItem(0).getTitle(activity));
        assertEquals("Settings", tabs.getItem(4).getTitle(activity));
        assertEquals(0, tabs.getCurrentItem());
        assertTrue(shownFragment(activity) instanceof AllMinistriesFragment);
    }

    @Test
    public void opensSavedBroadcastsWhenTheNetworkIsDown() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app start as offline. It has to be set before startMain
        // because the starting tab is chosen at launch.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity activity = startMain();

        assertEquals(2, activity.bottomNavigation.getCurrentItem());
        assertTrue(shownFragment(activity) instanceof SavedEpisodeFragment);
    }
}
