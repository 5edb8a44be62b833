/*
 * Runs the side navigation drawer: a list of the three fixed sections, the action bar toggle, and
 * a selected position that survives recreation. The host activity must implement
 * NavigationDrawerCallbacks and call setUp with its DrawerLayout before the drawer is used,
 * because the toggle is created there and later methods use it without a null check. A click
 * selects a position, closes the drawer and reports the section to the activity. Sliding the
 * drawer instead reads the activity's current fragment and moves the highlight to match, without
 * navigating.
 */
package com.calneno.astrid.emergencyapp.presentation.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.infrastructure.Utilities;
import com.calneno.astrid.emergencyapp.presentation.MainActivity;

import java.util.ArrayList;

public class NavigationDrawerFragment extends Fragment implements DrawerLayout.DrawerListener {

    private static final String TAG = NavigationDrawerFragment.class.getSimpleName();
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Fixed order of entries; list positions, saved positions and getSectionForIndex all index
     * into it, so reordering here changes which screen each position opens.
     */
    private static final ArrayList<Section> SECTIONS;
    static {
        SECTIONS = new ArrayList<Section>();
        SECTIONS.add(new HomeSection());
        SECTIONS.add(new MyInformationSection());
        SECTIONS.add(new LearningSection());
    }

    private ListView listView;
    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private SectionAdapter sectionAdapter;
    private View fragmentContainerView;
    /**
     * Index into SECTIONS of the highlighted entry; written to the saved state bundle and read
     * back in onCreate.
     */
    private int currentPosition = 0;
    /**
     * Set only by enableDrawer; when false, the action bar home item pops the back stack.
     */
    private boolean drawerEnabled = true;

    public NavigationDrawerFragment() {
    }

    /**
     * Linear search comparing exact classes; returns null when no section opens the given fragment
     * class.
     */
    private Section getSectionForFragment(Class fragmentClass) {
        for (Section section : SECTIONS)
            if (section.getFragmentClass().equals(fragmentClass))
                return section;
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            // Restoring passes notifyCallbacks false, so the activity is not asked to navigate again.
            // listView does not exist yet, so only currentPosition changes here.
            selectItem(currentPosition, false);
        }
        // Built in onCreate, before onCreateView attaches it to the list, and given the
        // application context.
        createSectionAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        listView = view.findViewById(R.id.drawer_items);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position, true);
            }
        });
        listView.setAdapter(sectionAdapter);
        // Restores the highlight from currentPosition, which onCreate may already have set from
        // saved state.
        listView.setItemChecked(currentPosition, true);
        return view;
    }

    private void createSectionAdapter() {
        sectionAdapter = new SectionAdapter(getActivity().getApplicationContext(), R.layout.drawer_item);
        sectionAdapter.addAll(SECTIONS);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Kept so selectItem can close this drawer view later.
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // Bring shadow under main content
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // ActionBarDrawerToggle ties together the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                this.drawerLayout,                /* DrawerLayout object */
                null,                             /* no toolbar */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        );
        // syncState is posted so it runs after the current layout pass, when the drawer's open or
        // closed state is settled.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        // This fragment becomes the listener and forwards each drawer event to the toggle itself,
        // so the toggle still receives them.
        this.drawerLayout.setDrawerListener(this);

    }

    /**
     * Besides hiding the drawer icon, this flips drawerEnabled, which turns the home item into
     * back in onOptionsItemSelected; setUp must have run first.
     */
    public void enableDrawer(boolean enabled) {
        drawerToggle.setDrawerIndicatorEnabled(enabled);
        drawerEnabled = enabled;
    }

    /**
     * notifyCallbacks false only updates the selection; true also asks the activity to show the
     * section. Position must then be a valid SECTIONS index.
     */
    private void selectItem(int position, boolean notifyCallbacks) {
        currentPosition = position;
        if (listView != null) {
            listView.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            // drawerLayout stays null until setUp, so calls made before then skip closing the
            // drawer.
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        // callbacks is cleared in onDetach, so a selection made while detached only updates the
        // highlight.
        if (callbacks != null && notifyCallbacks) {
            callbacks.onNavigationDrawerItemSelected(getSectionForIndex(position));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach rather than on the
            // first click.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, currentPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle recompute its icon after a configuration change.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        drawerToggle.onDrawerSlide(drawerView, slideOffset);
        MainActivity mainActivity = (MainActivity) getActivity();
        // While the drawer slides, the highlight follows whatever fragment the activity currently
        // shows, including screens opened without the drawer; the cast assumes the host is
        // MainActivity.
        setSelection(getSectionForFragment(mainActivity.getCurrentFragment()));
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        drawerToggle.onDrawerOpened(drawerView);
        // Redraws the rows on each open so every entry's enabled state reflects the user's current
        // completion.
        sectionAdapter.notifyDataSetChanged();
        hideSoftKeyboard();
    }

    public void hideSoftKeyboard() {
        // With no focused view there is no keyboard window token to dismiss, so nothing is done.
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            Utilities.LogInfo(TAG, "Hide keyboard");
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        drawerToggle.onDrawerClosed(drawerView);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        drawerToggle.onDrawerStateChanged(newState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // If the drawer is not enabled, back button is used.
        if (!drawerEnabled)
            getActivity().getSupportFragmentManager().popBackStack();

        // Let the drawer toggle component handle the selected item first.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setSelection(Section section) {
        // Moves only the highlight: it neither closes the drawer nor notifies the activity.
        int sectionPosition = getPosition(section);
        if (currentPosition != sectionPosition) {
            currentPosition = getPosition(section);
            if (listView != null) {
                listView.setItemChecked(currentPosition, true);
            }
        }
    }

    public int getPosition(Section section) {
        // indexOf compares instances here, so the section must come from SECTIONS; null or any
        // other instance gives -1.
        return SECTIONS.indexOf(section);
    }

    public Section getSectionForIndex(int index) {
        // Throws IndexOutOfBoundsException for any index outside 0 to 2.
        return SECTIONS.get(index);
    }

    /**
     * Callbacks interface that all activities containing this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {

        /**
         * Called with the chosen section after a drawer click; the activity decides how to show
         * it.
         */
        void onNavigationDrawerItemSelected(Section section);
    }
}
