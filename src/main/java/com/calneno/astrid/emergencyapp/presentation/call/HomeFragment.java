/*
 * Home screen holding the paged grid of call options, a version label, page dots with left and
 * right chevrons, and a media upload button. setupViewPager loads the stored options, counts the
 * pages and builds the adapter. Its scroll callback updates the dots and selectedPageIndex, and
 * the chevrons' visibility is worked out from that index. In its constructor the fragment
 * registers as the configuration listener, so changed options rebuild the pager. It also registers
 * as the media-upload listener of both chat services, which switch the shared upload flag and the
 * button.
 */
package com.calneno.astrid.emergencyapp.presentation.call;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.viewpager2.widget.ViewPager2;

import com.calneno.astrid.emergencyapp.Constants;
import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.application.chat.PhotoVideoSessionListener;
import com.calneno.astrid.emergencyapp.application.icon.ConfigurationListener;
import com.calneno.astrid.emergencyapp.domain.call.CallOption;
import com.calneno.astrid.emergencyapp.infrastructure.BeanProvider;
import com.calneno.astrid.emergencyapp.infrastructure.Keyboard;
import com.calneno.astrid.emergencyapp.infrastructure.PermissionUtils;
import com.calneno.astrid.emergencyapp.presentation.MainActivity;
import com.calneno.astrid.emergencyapp.presentation.MainActivityFragment;
import com.calneno.astrid.emergencyapp.presentation.widget.CirclePageIndicator;

import java.util.List;

public class HomeFragment extends MainActivityFragment implements ConfigurationListener, PhotoVideoSessionListener {

    private static final String TAG = "HomeFragment";
    private CallViewPagerAdapter pagerAdapter;
    private ViewPager2 viewPager;

    private CirclePageIndicator pageIndicator;
    private ImageButton chevronLeft;
    private ImageButton chevronRight;
    private Context mContext;

    Button uploadMediaButton;
    /**
     * Static, so every HomeFragment instance shares it. It is read when the view is created and
     * again on each resume.
     */
    public static boolean UserMediaUploadEnabled;

    /**
     * The options last loaded by setupViewPager; the page count is worked out from them.
     */
    List<CallOption> callOptions;

    /**
     * Updated while the pager scrolls, and the only input for chevron visibility besides the page
     * count.
     */
    private int selectedPageIndex = 0;

    public HomeFragment() {
        // Registered before any view exists; callOptionsChanged returns early until the pager has
        // been created.
        BeanProvider.beanProvider().configurationService().setConfigurationListener(this);
        this.setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        setupViewPager(view);

        final String version = getAppVersion();
        setVersion(view, version);
        prepareUploadMediaButton(view);

        chevronLeft = view.findViewById(R.id.left_nav);
        chevronRight = view.findViewById(R.id.right_nav);
        // Sets the initial chevron state. The chevrons must be looked up first, because this
        // method uses them once the page indicator exists.
        updateChevronIndicators();

        chevronLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tab = viewPager.getCurrentItem();
                // Steps back one page; on page 0 it selects page 0 again, so nothing moves.
                if (tab > 0) {
                    tab--;
                    viewPager.setCurrentItem(tab);
                } else if (tab == 0) {
                    viewPager.setCurrentItem(tab);
                }
            }
        });

        chevronRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tab = viewPager.getCurrentItem();
                // There is no upper check here: ViewPager2 limits the index to its last page, so a
                // tap on the last page stays there.
                tab++;
                viewPager.setCurrentItem(tab);
            }
        });

        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tied to the view's lifecycle, so it is removed with the view. Back closes the whole
        // activity instead of going to an earlier screen.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                requireActivity().finish();
            }
        });
    }

    private void updateChevronIndicators() {
        if (pageIndicator != null) {
            // Example with 2 pages: on index 0 only the right chevron shows, and on index 1 only
            // the left one. With 1 or 0 pages both stay hidden.
            int tabsCount = getStoredCallOptionsPagesCount();

            boolean hasLeftOptions = selectedPageIndex > 0;
            // INVISIBLE rather than GONE keeps the chevron's space, so the layout doesn't shift.
            chevronLeft.setVisibility((hasLeftOptions ? View.VISIBLE : View.INVISIBLE));

            boolean hasRightOptions = selectedPageIndex < tabsCount - 1;
            chevronRight.setVisibility((hasRightOptions ? View.VISIBLE : View.INVISIBLE));
        }
    }

    private String getAppVersion() {
        String version = "";
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            version = pInfo.versionName;
            // Keeps the text before the first '-'. For example, "1.2.3-release" becomes "v 1.2.3".
            // If the package lookup fails, the version stays empty.
            version = "v " + version.substring(0, version.indexOf('-'));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    private void setVersion(View view, String version) {
        TextView versionTextView = view.findViewById(R.id.actionbar_version);
        versionTextView.setText(version);
    }

    private void prepareUploadMediaButton(View view) {
        uploadMediaButton = view.findViewById(R.id.upload_media_button);
        uploadMediaButton.setVisibility((UserMediaUploadEnabled ? View.VISIBLE : View.GONE));

        // Both chat services report start and end of media-upload sessions to this fragment.
        BeanProvider.beanProvider().chatService().setMediaUploadSessionListener(this);
        BeanProvider.beanProvider().chatServiceSim2().setMediaUploadSessionListener(this);

        uploadMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.showMediaOptions();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Clears the listeners so the services stop calling a destroyed fragment.
        BeanProvider.beanProvider().chatService().setMediaUploadSessionListener(null);
        BeanProvider.beanProvider().chatServiceSim2().setMediaUploadSessionListener(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Keyboard.hide(getActivity());
        setTitle(R.string.emergency_call);
        setPermissionsWarningIcon();

        enableDrawer(true);


        // Applies the shared flag again, since another instance or a callback may have changed it.
        uploadMediaButton.setVisibility((UserMediaUploadEnabled ? View.VISIBLE : View.GONE));
    }

    private void setPermissionsWarningIcon() {
        // The warning icon shows whenever any strictly required permission is missing.
        boolean haveAllPermissions = PermissionUtils.havePermissions(getActivity(), Constants.STRICTLY_REQUIRED_PERMISSIONS);
        setWarningIconVisibility(!haveAllPermissions);
    }

    /**
     * Example: null gives 0 pages, options all on the main page (or an empty list) give 1, and any
     * option off the main page gives 2.
     */
    private int getStoredCallOptionsPagesCount() {
        if (callOptions == null)
            return 0;
        for (CallOption callOption : callOptions) {
            if (!callOption.isOnMainPage())
                return 2;
        }
        return 1;
    }

    private void setupViewPager(View view) {
        // Reads the options again each time, so a rebuild after callOptionsChanged shows the newly
        // stored set.
        callOptions = BeanProvider.beanProvider().configurationService().getStoredCallOptions();
        int tabsCount = getStoredCallOptionsPagesCount();

        // A new adapter replaces the old one, which drops the existing page fragments.
        pagerAdapter = new CallViewPagerAdapter(getActivity(), tabsCount, callOptions);

        viewPager = (ViewPager2) view.findViewById(R.id.view_pager);
        // Keeps every page alive, so swiping doesn't rebuild a page's buttons.
        viewPager.setOffscreenPageLimit(tabsCount);
        viewPager.setAdapter(pagerAdapter);

        //Circle page indicator
        pageIndicator = view.findViewById(R.id.view_pager_indicator);
        pageIndicator.setFillColor(Color.LTGRAY);
        pageIndicator.setStrokeColor(Color.LTGRAY);
        ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);

                pageIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // position is the page at the left edge of the scroll. From page 0 toward 1 it
                // stays 0 until page 1 fully settles.
                selectedPageIndex = position;

                updateChevronIndicators();
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                pageIndicator.onPageScrollStateChanged(state);
            }
        };
        viewPager.registerOnPageChangeCallback(pageChangeListener);
        // The indicator is bound after the adapter is set, so it can read the page count.
        pageIndicator.setViewPager(viewPager);
    }

    @Override
    public void callOptionsChanged() {
        // Called on a computation thread: the adapter and pager are rebuilt from the newly stored
        // options on the main thread, posted to the pager's view (not run once that view is gone,
        // nor before there is one; onCreateView reads the stored options itself).
        if (viewPager == null) {
            return;
        }
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    setupViewPager(getView());
                }
            }
        });
    }

    @Override
    public void callOptionsUpdated() {

    }

    @Override
    public void chatIconsUpdated() {

    }

    @Override
    public void uploadMediaActivated() {
        // The static flag means a HomeFragment created later also shows the button.
        UserMediaUploadEnabled = true;
        uploadMediaButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void uploadMediaDeactivated() {
        // Clears the shared flag, so views created later and later resumes hide the button as
        // well.
        UserMediaUploadEnabled = false;
        uploadMediaButton.setVisibility(View.GONE);
    }
}
