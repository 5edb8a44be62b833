/*
 * Feeds a ViewPager2 with a fixed page count. Each position gets a new CallOptionsFragment built
 * with that position and the shared option list. The fragment filters by page number, so only
 * positions 0 and 1 can show buttons.
 */
package com.calneno.astrid.emergencyapp.presentation.call;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.calneno.astrid.emergencyapp.domain.call.CallOption;

import java.util.List;

public class CallViewPagerAdapter extends FragmentStateAdapter {

    private Integer noOfPages;
    private List<CallOption> callOptions;

    public CallViewPagerAdapter(FragmentActivity activity, Integer _noOfPages, List<CallOption> _callOptions) {
        super(activity);
        noOfPages = _noOfPages;
        callOptions = _callOptions;
    }

    @Override
    public Fragment createFragment(int position) {
        // Uses the two-argument constructor so the page number and options are set at creation.
        return new CallOptionsFragment(position, callOptions);
    }

    @Override
    public int getItemCount() {
        return noOfPages;
    }
}
