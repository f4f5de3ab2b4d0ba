/*
 * Hosts the send-to-LINE list inside a DoubleScrollLayout and leaves list content and sending to a
 * SendToLineController. As the layout's DoubleScrollListener it lets the layout scroll and fling
 * the list, read its offset, and report when its exit animation starts and ends, and the end
 * removes the fragment. If the activity is not a ShareModelProvider, the fragment removes itself
 * and creates no controller. An edit controller is passed on only when the host is
 * StickerEditActivity, and preferences are saved when the view is destroyed.
 */
package com.linecorp.selfiecon.detail.line;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.StickerEditActivity;
import com.linecorp.selfiecon.detail.ShareModelProvider;
import com.linecorp.selfiecon.edit.controller.StickerEditController;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.utils.anim.AlphaAnimationUtils;
import com.linecorp.selfiecon.widget.DoubleScrollLayout;
import com.linecorp.selfiecon.widget.ScrollLockExpandableListView;

public class SendToLineFragment extends Fragment implements DoubleScrollLayout.DoubleScrollListener {

    public static final String FRAGMENT_TAG = "sendToLineFragment";

    private static final int FLING_DURATION = 1000;

    /**
     * Set in onCreateView and static, so every instance shares the last value; onBackPressed
     * reports under it.
     */
    public static String AREA_CODE_LINE;

    private SendToLineController sendToLineController;

    private DoubleScrollLayout doubleScrollLayout;
    private ScrollLockExpandableListView listView;
    private View innerLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.send_to_line_layout, container, false);
        if (!(getActivity() instanceof ShareModelProvider)) {
            finishThisFragment();
        } else {
            sendToLineController = new SendToLineController(getActivity(), this, v, savedInstanceState);
            boolean fromCamera = getActivity().getIntent().getBooleanExtra("paramFromCamera", false);
            // used for nstat
            AREA_CODE_LINE = fromCamera ? "lin_tke" : "lin_ste";

            listView = (ScrollLockExpandableListView) v.findViewById(R.id.send_to_line_list_view);
            // The list does not scroll by itself; the DoubleScrollLayout moves it through scrollBy
            // and fling.
            listView.setScrollable(false);

            innerLayout = v.findViewById(R.id.send_to_line_inner_layout);
            doubleScrollLayout = (DoubleScrollLayout) v;
            doubleScrollLayout.setDoubleScrollListener(this);
            doubleScrollLayout.enter(.5f);

            View dummy = v.findViewById(R.id.send_to_line_background);
            AlphaAnimationUtils.start(dummy, View.VISIBLE, true);

            // Both callbacks reset any leftover scrollY offset to 0, once the list is idle or back
            // at the first item; setScrollY exists only from API 14, so older devices just redraw.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == SCROLL_STATE_IDLE && view.getScrollY() != 0) {
                        if (Build.VERSION.SDK_INT >= 14) {
                            view.setScrollY(0);
                        }
                        view.invalidate();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (firstVisibleItem == 0 && view.getScrollY() != 0) {
                        if (Build.VERSION.SDK_INT >= 14) {
                            view.setScrollY(0);
                        }
                        view.invalidate();
                    }
                }
            });
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // Only the editor has an edit controller; the detail screen hosts this screen without one.
        if (getActivity() instanceof StickerEditActivity) {
            StickerEditController editController = ((StickerEditActivity) getActivity()).getEditController();
            sendToLineController.setEditController(editController);
        }
    }

    @Override
    public void onDestroyView() {
        // The controller is null when the fragment removed itself for lacking a
        // ShareModelProvider.
        if (sendToLineController != null) {
            sendToLineController.savePreferences();
        }
        super.onDestroyView();
    }

    public void onBackPressed() {
        NStatHelper.sendEvent(AREA_CODE_LINE, "hwbackkey");

        // The controller gets the back key first; only if it does not consume it does the layout
        // start its exit, which leads to exitStart and then exitEnd.
        if (!sendToLineController.onBackPressed()) {
            doubleScrollLayout.triggerExit();
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        // A duration of 0 applies the y distance at once, unlike fling.
        listView.smoothScrollBy(y, 0);
    }

    @Override
    public int getScrollY() {
        boolean firstItemShown = listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0) != null;
        // With the first item on screen this is its pixel offset (top at -35 gives 35); otherwise
        // it returns the first visible position, an item index, which is still non-zero and so
        // never reads as the top.
        return firstItemShown ? -listView.getChildAt(0).getTop() : listView.getFirstVisiblePosition();
    }

    @Override
    public void fling(int y) {
        listView.smoothScrollBy(y, FLING_DURATION);
    }

    @Override
    public View getInnerView() {
        return innerLayout;
    }

    @Override
    public void exitStart() {
        View dummy = getView().findViewById(R.id.send_to_line_background);
        AlphaAnimationUtils.start(dummy, View.INVISIBLE, true);
    }

    @Override
    public void exitEnd() {
        finishThisFragment();
    }

    public void finishThisFragment() {
        // A detached fragment has no activity and is skipped; commitAllowingStateLoss lets removal
        // go through even after the activity has saved its state.
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

}
