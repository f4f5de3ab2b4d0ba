/*
 * Shows the sticker share screen as a fragment whose layout is inflated and handed to a
 * DetailShareController, while a DoubleScrollLayout drives the inner ScrollView through the
 * listener callbacks this class implements. Each onCreateView sets the static share area code from
 * the activity intent's "paramFromCamera" extra and fades the background in. Closing runs in
 * stages: onBackPressed logs an event and asks the layout to exit, the layout calls exitStart to
 * fade the background out, and exitEnd removes the fragment.
 */
package com.linecorp.selfiecon.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.detail.DetailShareController;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.utils.anim.AlphaAnimationUtils;
import com.linecorp.selfiecon.widget.DoubleScrollLayout;

public class StickerShareFragment extends Fragment implements DoubleScrollLayout.DoubleScrollListener {

    public static final String FRAGMENT_TAG = "detailShareFragment";

    DetailShareController controller;
    /**
     * Static and rewritten on every onCreateView, so all instances and other readers see the value
     * from the most recent view creation; it stays null until the first one runs.
     */
    public static String AREA_CODE_SHARE;

    private ScrollView scrollView;
    private DoubleScrollLayout doubleScrollLayout;
    private View innerLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.detail_share_layout, container, false);

        controller = new DetailShareController(getActivity(), rootView);

        boolean isFromCamera = getActivity().getIntent().getBooleanExtra("paramFromCamera", false);

        // Chosen from the intent extra: "shr_tke" when the extra is true, otherwise "shr_ste",
        // which is also the result when the extra is absent.
        AREA_CODE_SHARE = isFromCamera ? "shr_tke" : "shr_ste";

        scrollView = (ScrollView) rootView.findViewById(R.id.detail_share_scroll_view);
        innerLayout = rootView.findViewById(R.id.detail_share_inner_layout);
        doubleScrollLayout = (DoubleScrollLayout) rootView.findViewById(R.id.double_scroll_layout);
        // The listener is attached before enter() so the scroll and exit callbacks already reach
        // this fragment when the entry starts.
        doubleScrollLayout.setDoubleScrollListener(this);
        doubleScrollLayout.enter(0.5f);

        AlphaAnimationUtils.start(rootView.findViewById(R.id.detail_share_background), View.VISIBLE, true);

        return rootView;
    }

    public void onBackPressed() {
        NStatHelper.sendEvent("shr", "hwbackkey");
        // Removal does not happen here; the layout later reports exitStart and exitEnd, and only
        // exitEnd removes the fragment.
        doubleScrollLayout.triggerExit();
    }

    @Override
    public void scrollBy(int dx, int dy) {
        scrollView.scrollBy(dx, dy);
    }

    @Override
    public int getScrollY() {
        return scrollView.getScrollY();
    }

    @Override
    public void fling(int dy) {
        scrollView.fling(dy);
    }

    @Override
    public View getInnerView() {
        return innerLayout;
    }

    @Override
    public void exitStart() {
        AlphaAnimationUtils.start(getView().findViewById(R.id.detail_share_background), View.INVISIBLE, true);
    }

    @Override
    public void exitEnd() {
        finishThisFragment();
    }

    private void finishThisFragment() {
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state, where commit() would throw IllegalStateException.
        getActivity().getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
