/*
 * Supplies the learning pager's pages: one image page per screenshot ID, then one validation page
 * at the end, so the count is always one more than the list size.
 */
package com.calneno.astrid.emergencyapp.presentation.learning;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

public class ViewPagerAdapter extends FragmentStateAdapter {
    private List<Integer> screenShotIDs;

    public ViewPagerAdapter(FragmentActivity fragmentActivity, List<Integer> screenShotIDs) {
        super(fragmentActivity);
        this.screenShotIDs = screenShotIDs;
    }

    private boolean isLastFragment(int position) {
        // Position equal to the list size is one past the last screenshot, so with 3 IDs position
        // 3 is the validation page.
        return position == screenShotIDs.size();
    }

    @Override
    public Fragment createFragment(int position) {
        if (isLastFragment(position))
            return new ValidationFragment();
        return ImageFragment.newInstance(screenShotIDs.get(position));
    }

    @Override
    public int getItemCount() {
        return screenShotIDs.size() + 1;
    }
}
