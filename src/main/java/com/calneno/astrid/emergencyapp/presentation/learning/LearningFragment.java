/*
 * Hosts a swipeable pager of tutorial screenshots followed by one validation page, with a circle
 * indicator kept in step and the screen title set by page. setupViewPager resolves a string array
 * of drawable names into IDs, creates the adapter, and registers a callback that forwards pager
 * events to the indicator. The callback and onResume both call isIndexOfLearningFragment, which
 * reads pagerAdapter, so the adapter must exist before either runs.
 */
package com.calneno.astrid.emergencyapp.presentation.learning;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.presentation.MainActivityFragment;
import com.calneno.astrid.emergencyapp.presentation.widget.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class LearningFragment extends MainActivityFragment {

	private CirclePageIndicator pageIndicator;
	private ViewPagerAdapter pagerAdapter;

	public LearningFragment() {
		this.setRetainInstance(true);
	}

    /**
     * Forwards each scroll, selection and state event to the indicator so its dots follow the
     * swipe; selection also switches the title between the tutorial and validation text.
     */
    private ViewPager2.OnPageChangeCallback pageChangedCallback = new ViewPager2.OnPageChangeCallback() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			super.onPageScrolled(position, positionOffset, positionOffsetPixels);
			pageIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			pageIndicator.onPageSelected(position);
			if(isIndexOfLearningFragment(position)) {
				setTitle(R.string.how_to_use);
			} else {
				setTitle(R.string.validation);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			super.onPageScrollStateChanged(state);
			pageIndicator.onPageScrollStateChanged(state);
		}
	};

	/**
	 * The adapter always puts the validation page last, so every position before itemCount - 1 is
	 * a screenshot. With 3 screenshots the count is 4: positions 0 to 2 give true and 3 gives
	 * false.
	 */
	private boolean isIndexOfLearningFragment(int position) {
		return position < pagerAdapter.getItemCount() - 1;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_learning, container, false);
        setupViewPager(view);
        return view;
    }

    private void setupViewPager(View view) {
        List<Integer> screenShots = getScreenShots();
        ViewPager2 pager = view.findViewById(R.id.view_pager);
        // The pager holds screenshot count + 1 pages, so a limit equal to the screenshot count
        // keeps every other page within the offscreen range from any position.
        pager.setOffscreenPageLimit(screenShots.size());
		pagerAdapter = new ViewPagerAdapter(getActivity(), screenShots);
        pager.registerOnPageChangeCallback(pageChangedCallback);
		pager.setAdapter(pagerAdapter);

		pageIndicator = view.findViewById(R.id.view_pager_indicator);
		pageIndicator.setFillColor(Color.LTGRAY);
		pageIndicator.setStrokeColor(Color.LTGRAY);
		pageIndicator.setViewPager(pager);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume shows the title of the current page. onPageSelected changes it when another
        // page is shown.
        ViewPager2 pager = getView().findViewById(R.id.view_pager);
        setTitle(isIndexOfLearningFragment(pager.getCurrentItem()) ? R.string.how_to_use : R.string.validation);
    }

    private List<Integer> getScreenShots() {
        ArrayList<Integer> screenShots = new ArrayList<>();
        for(String screenshotName : getResources().getStringArray(R.array.screenshots)) {
            // getIdentifier returns 0 when a name matches no drawable in this package, and that 0
            // is still added as a page.
            screenShots.add(getResources().getIdentifier(screenshotName, "drawable", getActivity().getPackageName()));
        }
        return screenShots;
	}
}
