/*
 * Checks MainActivity's six tabs: which page class each shows, that tab taps and pager moves stay
 * in step both ways, that the banner shows only on the first two tabs, and how back moves through
 * the tabs.
 */
package com.briravik.smsringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void tapsAndSwipesSwitchPagesAndTheBannerFollowsTheTab() {
        MainActivity main = host.startApp();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        ViewPager2 pager = main.findViewById(R.id.view_pager2);
        View banner = main.findViewById(R.id.ad_view_container);
        assertEquals(6, tabs.getTabCount());
        assertEquals(main.getString(R.string.tab_text_5), tabs.getTabAt(2).getText());

        // Follows FragmentAdapter.createFragment. Positions 3 and 4 both give Timer1, 2 and 5 give
        // Fragment3, and 0 is the default FragmentListView.
        Class<?>[] pages = {FragmentListView.class, Fragment2.class, Fragment3.class,
                Timer1.class, Timer1.class, Fragment3.class};
        for (int i = 0; i < pages.length; i++) {
            assertEquals(pages[i], host.showTab(main, i).getClass());
            assertEquals(i, pager.getCurrentItem());
            // The banner is VISIBLE for tabs 0 and 1 and INVISIBLE for tabs 2 to 5.
            assertEquals(i < 2 ? View.VISIBLE : View.INVISIBLE, banner.getVisibility());
        }

        // Moving the pager directly must also select the matching tab and bring the banner back.
        pager.setCurrentItem(1);
        host.idle();
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void backGoesOneTabLeftAndFromTheFirstSendsTheTaskBack() {
        MainActivity main = host.startApp();
        ViewPager2 pager = main.findViewById(R.id.view_pager2);
        host.showTab(main, 2);

        // Back from tab 2 steps to 1, then to 0. Only a back on tab 0 moves the task to the
        // background, and even then the activity is not finished.
        main.getOnBackPressedDispatcher().onBackPressed();
        host.idle();
        assertEquals(1, pager.getCurrentItem());
        main.getOnBackPressedDispatcher().onBackPressed();
        host.idle();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(shadowOf(main).isTaskMovedToBack());

        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }
}
