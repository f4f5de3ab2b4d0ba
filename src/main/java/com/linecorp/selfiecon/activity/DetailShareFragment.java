/*
 * Shows the share panel as a fragment whose sliding and exit are driven by a DoubleScrollLayout.
 * onCreateView inflates the layout, hands the root view to DetailShareController and registers
 * this fragment as the layout's listener. The layout then calls back into scrollBy, getScrollY and
 * fling to move the inner ScrollView. Its exitStart and exitEnd callbacks fade the background out
 * and then remove the fragment.
 */
package com.linecorp.selfiecon.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.detail.DetailShareController;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.utils.anim.AlphaAnimationUtils;
import com.linecorp.selfiecon.widget.DoubleScrollLayout;

public class DetailShareFragment extends Fragment implements DoubleScrollLayout.DoubleScrollListener {

    public static final String FRAGMENT_TAG = "detailShareFragment";

    DetailShareController controller;

    private DoubleScrollLayout doubleScrollLayout;

    private ScrollView scrollView;

    private View innerLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.detail_share_layout, container, false);

        controller = new DetailShareController(getActivity(), rootView);

        scrollView = (ScrollView) rootView.findViewById(R.id.detail_share_scroll_view);
        innerLayout = rootView.findViewById(R.id.detail_share_inner_layout);

        doubleScrollLayout = (DoubleScrollLayout) rootView.findViewById(R.id.double_scroll_layout);
        doubleScrollLayout.setDoubleScrollListener(this);

        doubleScrollLayout.enter(0.5f);

        // The background fades in while the panel enters, and exitStart fades the same view back
        // out.
        AlphaAnimationUtils.start(rootView.findViewById(R.id.detail_share_background),
                View.VISIBLE, true);

        return rootView;
    }

    /**
     * Fragment has no back-key callback of its own, so this runs only if the host activity
     * forwards the press here. It needs onCreateView to have run, because doubleScrollLayout is
     * set there.
     */
    public void onBackPressed() {
        NStatHelper.sendEvent("shr", "hwbackkey");
        doubleScrollLayout.triggerExit();
    }

    @Override
    public void scrollBy(int x, int y) {
        scrollView.scrollBy(x, y);
    }

    @Override
    public int getScrollY() {
        return scrollView.getScrollY();
    }

    @Override
    public void fling(int velocityY) {
        scrollView.fling(velocityY);
    }

    @Override
    public View getInnerView() {
        return innerLayout;
    }

    @Override
    public void exitStart() {
        AlphaAnimationUtils.start(getView().findViewById(R.id.detail_share_background),
                View.INVISIBLE, true);
    }

    @Override
    public void exitEnd() {
        finishThisFragment();
    }

    private void finishThisFragment() {
        // commitAllowingStateLoss lets the removal go through even when the exit ends after the
        // activity has saved its state, where a plain commit would throw.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
