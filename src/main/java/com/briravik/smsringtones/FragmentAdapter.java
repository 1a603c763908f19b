package com.briravik.smsringtones;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Gives each of MainActivity's six tabs its page: all sounds, favorites, settings, the two timer
 * tabs and the info tab.
 */
public class FragmentAdapter extends FragmentStateAdapter {

    public FragmentAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Positions 2 and 5 share Fragment3, and 3 and 4 share Timer1. Position 0, and any
        // position outside 0 to 5, gets the sound list.
        switch (position) {
            case 1:
                return new Fragment2();
            case 2:
            case 5:
                return new Fragment3();
            case 3:
            case 4:
                return new Timer1();
            default:
                return new FragmentListView();
        }
    }

    @Override
    public int getItemCount() {
        // Must equal the number of tabs MainActivity shows. Each position below it gets its page
        // from createFragment.
        return 6;
    }
}
