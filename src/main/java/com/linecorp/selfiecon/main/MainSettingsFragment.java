/*
 * Hosts the settings page in the main pager: it inflates the layout, hands it to
 * MainSettingsController, and hides or shows the activity's tab bar as the settings list scrolls.
 * On each resume it unlocks the controller's clicks and refreshes notices. The last scroll offset
 * is saved with the instance state so that scroll direction is judged from the same baseline after
 * recreation. The top-button and list callbacks of MainUIListener do nothing here.
 */
package com.linecorp.selfiecon.main;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.MainActivity;

public class MainSettingsFragment extends Fragment implements MainView.MainUIListener {

    private MainSettingsController controller;

    private MainModel.MainPageType pageType;
    private int pagePosition;

    /**
     * A value of -1 means no baseline yet; the first scroll event adopts the current offset as the
     * baseline.
     */
    private int lastScrollY = -1;
    /**
     * Minimum scroll distance in pixels, scaled for the device, before a direction change counts.
     */
    private float touchSlop;

    private View tabLayout;
    private MainStickerFragment.MainStickerFragmentListener mainStickerFragmentListener;
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.main_settings_layout, container, false);
        controller = new MainSettingsController(getActivity(), rootView);

        // Both arguments must be supplied by whoever creates the fragment; without arguments,
        // getArguments returns null and this line throws.
        pagePosition = getArguments().getInt("argumentMainPagerFragmentPosition");
        pageType = (MainModel.MainPageType) getArguments().getSerializable("argumentMainPagerFragmentType");

        ViewConfiguration vc = ViewConfiguration.get(getActivity());
        touchSlop = vc.getScaledTouchSlop();

        if (savedInstanceState != null) {
            lastScrollY = savedInstanceState.getInt("mainPagerFragmentLastScrollY", -1);
        }
        
        tabLayout = getActivity().findViewById(R.id.proto_main_tab_layout);
        mainStickerFragmentListener = (MainActivity) getActivity();

        final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.main_settings_scroll_view);
        // Animates the tab bar only after the list has moved at least touchSlop from the last
        // baseline. With a slop of 16 and a baseline of 100, an offset of 110 is ignored. An
        // offset of 130 is scrolling down, and it is also ignored while 130 is less than the tab
        // bar height. Otherwise the baseline becomes 130 and translateAnimateTopView gets false;
        // it gets true when scrolling up.
        scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int currentScrollY = scrollView.getScrollY();

                if (lastScrollY < 0) {
                    lastScrollY = currentScrollY;
                }

                boolean isScrollDown = currentScrollY > lastScrollY ? true : false;

                if (Math.abs(lastScrollY - currentScrollY) < touchSlop) {
                    return;
                }

                if (isScrollDown && currentScrollY < tabLayout.getHeight()) {
                    return;
                }

                lastScrollY = currentScrollY;

                MainView.translateAnimateTopView(tabLayout, !isScrollDown);
            }
        };
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The listener is removed from the same scroll view's observer so that scroll events stop
        // reaching this fragment once its view is destroyed.
        getView().findViewById(R.id.main_settings_scroll_view).getViewTreeObserver()
                .removeOnScrollChangedListener(scrollChangedListener);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the lock set by a row that opened another screen, so the rows respond again when
        // the user comes back, and then re-requests the badges.
        controller.isLockClick = false;

        controller.getNotice();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the baseline under the key read in onCreateView.
        outState.putInt("mainPagerFragmentLastScrollY", lastScrollY);
    }

    @Override
    public boolean needToShowTopButton() {
        return false;
    }

    @Override
    public void smoothScrollToTop(View topButton) {
    }

    @Override
    public void notifyDataSetChanged() {
    }

    @Override
    public void onUpdateList() {
    }

    @Override
    public View getFirstStickerView() {
        return null;
    }
}
