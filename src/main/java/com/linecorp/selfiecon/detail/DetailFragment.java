/*
 * Shows one sticker's detail screen. onCreateView inflates the layout, registers for EventBus
 * events and builds a DetailModel from the arguments; it creates a DetailView and adds itself to
 * DetailActivity's list only when the model has a sticker. Without one, onResume removes the
 * fragment and finishes the activity. Loaded-detail events for this sticker either refresh the
 * view or, when the container holds an error and no series, raise an alert shown one at a time,
 * whose dismissal removes the fragment.
 */
package com.linecorp.selfiecon.detail;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.DetailActivity;
import com.linecorp.selfiecon.core.model.StickerDetailContainer;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.serverapi.StickerDetailApi;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.device.NetworkUtils;

import de.greenrobot.event.EventBus;

public class DetailFragment extends Fragment {

    DetailModel detailModel;
    DetailView detailView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.detail_fragment, container, false);
        // Paired with the unregister in onDestroyView, so events are delivered only while the view
        // exists.
        EventBus.getDefault().register(this);

        detailModel = new DetailModel(getActivity(), getArguments());
        if (detailModel.stickerModel != null) {
            detailView = new DetailView(root, getActivity(), detailModel);
            ((DetailActivity) getActivity()).addFragmentToList(detailModel.stickerModel, this);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (detailModel.stickerModel == null) {
            finishDetailFragment(false);
            getActivity().finish();
        } else {
            detailView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (detailModel.stickerModel == null) {

        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    public void onEventMainThread(EventBusType.StickerDetailLoadedEvent ev) {
        // && binds before ||, so the event is dropped when its sticker id differs, or when it did
        // not come from the cache while the device is offline.
        if (!ev.stickerId.equals(detailModel.stickerId) || !ev.fromCache && !NetworkUtils.isNetworkConnected()) {
            return;
        }

        StickerDetailContainer container = StickerDetailApi.getInstance().getContainer();
        // The alert needs both an empty series list and a set error; an empty list with no error
        // still goes to the view.
        if (container.seriesList.size() == 0 && container.error != null) {
            showUnusualbeStickerAlert();
        } else {
            detailView.stickerDetailLoaded();
        }
    }

    /**
     * Set while the alert is up so that repeated failure events don't stack dialogs; cleared again
     * on dismiss.
     */
    boolean showUnusableAlertDlg = false;
    private void showUnusualbeStickerAlert() {
        if (showUnusableAlertDlg) {
            return;
        }

        showUnusableAlertDlg = true;
        new CustomAlertDialog.Builder(getActivity())
                .setMessage(R.string.alert_unusualble_sticker)
                .setPositiveButton(R.string.confirm, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showUnusableAlertDlg = false;
                        onBackPressed(true);

                        int count = getActivity().getFragmentManager().getBackStackEntryCount();
                        if (count == 0) {
                            getActivity().finish();
                        }
                    }
                }).show();
    }

    public void onBackPressed(boolean animation) {

        finishDetailFragment(animation);

    }

    public void finishDetailFragment(boolean animate) {
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animate) {
            // The first animation is the enter one and the second is the exit one; the removed
            // fragment plays the exit animation and slides out to the right.
            transaction.setCustomAnimations(R.anim.hold, R.anim.exit_to_right);
        }

        transaction.remove(this);
        // commitAllowingStateLoss lets the removal go through even after the activity's state has
        // been saved, but then the removal is not kept if that state is restored.
        transaction.commitAllowingStateLoss();
    }

    public DetailModel getDetailModel() {
        return detailModel;
    }

    public DetailView getDetailView() {
        return detailView;
    }

}
