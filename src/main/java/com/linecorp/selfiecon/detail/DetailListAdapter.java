/*
 * Feeds a ListView on the sticker detail screen: one main sticker row, then section headers and
 * grids of related stickers, or a network-error row with a retry button. Rows come from a
 * DetailRowContainer that setStickerList rebuilds before notifying the list, and getView picks a
 * per-type builder from each row's type. The main row reads the bitmap, sticker model and launch
 * mode from the shared DetailModel. Related-sticker taps go to the owning DetailActivity or to
 * CameraActivity, and the isStickerClickEnabled flag blocks further taps after the first.
 */
package com.linecorp.selfiecon.detail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.CameraActivity;
import com.linecorp.selfiecon.activity.DetailActivity;
import com.linecorp.selfiecon.activity.param.LaunchParam;
import com.linecorp.selfiecon.core.model.StickerDetailContainer;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.infra.serverapi.StickerValidateApi;
import com.linecorp.selfiecon.storage.preference.DebugModePreference;
import com.linecorp.selfiecon.utils.ConstantGapCalculator;
import com.linecorp.selfiecon.utils.CustomToastHelper;
import com.linecorp.selfiecon.utils.ResourceUtils;
import com.linecorp.selfiecon.utils.ScreenSizeHelper;
import com.linecorp.selfiecon.utils.SharingUtils;
import com.linecorp.selfiecon.utils.TouchHelper;
import com.linecorp.selfiecon.utils.graphic.ImageUtils;
import com.linecorp.selfiecon.utils.imageloader.ImageLoaderType;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;
import com.linecorp.selfiecon.widget.StickerImageView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.AppConfig;

/**
 * The owner passed in must be a DetailActivity, because click handlers cast it to call its detail
 * methods.
 */
public class DetailListAdapter extends BaseAdapter {
    /**
     * Number of stickers per grid row, never below 3; the row container chunks stickers by this
     * same value.
     */
    private final int subItemCount;
    /**
     * Each grid cell has this margin on both sides and each row has it as left and right padding.
     * Outer edges therefore get one full gap, and two neighbouring cells also sit one full gap
     * apart.
     */
    private final int subItemHalfGap;
    /**
     * Set once in the constructor when the cells at their nominal size plus all gaps are wider
     * than the screen; cells are then shrunk to fit.
     */
    private boolean isSmallScreen;

    private static final int DEFAULT_SUB_ITEM_COUNT = 3;

    private DetailRowContainer detailRowContainer;
    private DetailModel detailModel;

    /**
     * Owner Activity is used to inflate on fragment
     */
    Activity owner;

    /**
     * Control to manage multiple sticker select lag.
     */
    public boolean isStickerClickEnabled = true;

    private View.OnClickListener onRetryClickListener;

    public DetailListAdapter(final Activity owner, final DetailModel detailModel,
            final View.OnClickListener onRetryClickListener) {
        this.owner = owner;
        this.detailModel = detailModel;
        this.onRetryClickListener = onRetryClickListener;

        int maxGap = (int) ResourceUtils.getDimension(R.dimen.main_sticker_max_gap);
        int subItemSize = (int) ResourceUtils.getDimension(R.dimen.main_sticker_size);
        // Example: with a sticker size of 100 px, 3 items and a half gap of 10 px, the needed
        // width is 300 + 2*10*4 = 380 px. A 360 px screen therefore turns isSmallScreen on.
        subItemCount = Math.max(ConstantGapCalculator.getParallelItemCount(subItemSize, maxGap),
                DEFAULT_SUB_ITEM_COUNT);
        subItemHalfGap = ConstantGapCalculator.getGap(subItemSize, subItemCount) / 2;
        if ((subItemCount * subItemSize + 2 * subItemHalfGap * (subItemCount + 1)) > ScreenSizeHelper
                .getScreenWidth()) {
            isSmallScreen = true;
        }

        detailRowContainer = new DetailRowContainer(subItemCount);
    }

    @Override
    public int getCount() {
        return detailRowContainer.size();
    }

    @Override
    public int getViewTypeCount() {
        // One view type per enum constant lets ListView recycle a convertView only into a row of
        // the same kind, which every builder below relies on.
        return DetailRowContainer.DetailRowType.values().length;
    }

    @Override
    public int getItemViewType(final int position) {
        return detailRowContainer.get(position).rowType.ordinal();
    }

    @Override
    public Object getItem(int position) {
        // Rows are resolved through detailRowContainer by position, so getItem and getItemId
        // return placeholder values.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        DetailRowContainer.DetailRowType detailType = detailRowContainer.get(position).rowType;

        switch (detailType) {
            case DETAIL_MAIN:
                convertView = getDetailView(position, convertView, parent);
                break;

            case DETAIL_HEADER:
                convertView = getMoreHeaderView(position, convertView, parent);
                break;

            case DETAIL_STICKER:
                convertView = getMoreStickerView(position, convertView, parent);
                break;

            case NETWORK_ERROR:
                convertView = getNetworkErrorView(position, convertView, parent);
                break;

            default:
                break;
        }

        return convertView;
    }

    private View getNetworkErrorView(final int position, View convertView, final ViewGroup parent) {

        if (convertView == null) {
            // The retry listener is attached only when the view is first inflated. It reads the
            // field at click time, so a recycled error view still reaches the current listener.
            convertView = LayoutInflater.from(owner).inflate(R.layout.detail_network_error_layout, null);
            convertView.findViewById(R.id.network_retry_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (onRetryClickListener != null) {
                        onRetryClickListener.onClick(v);
                    }
                }
            });
        }

        return convertView;
    }

    private View getDetailView(final int position, View convertView, final ViewGroup parent) {

        if (convertView == null) {
            // The layout is picked from the launch mode only at inflation; a recycled main view
            // keeps the layout it was created with.
            convertView = LayoutInflater.from(owner).inflate(
                    detailModel.isLaunchFromLine() ? R.layout.detail_list_main_item_from_line :
                            R.layout.detail_list_main_item, null);
        }

        final StickerImageView stickerView =
                (StickerImageView) convertView.findViewById(R.id.detail_main_sticker_image_view);
        // With no usable bitmap, the image and sticker model are cleared so a recycled view does
        // not show an old sticker.
        if (detailModel != null && detailModel.stickerBitmap != null && !detailModel.stickerBitmap.isRecycled()) {
            if (detailModel.stickerBitmap != null) {
                stickerView.setImageBitmap(detailModel.stickerBitmap);
                stickerView.applyStickerModel(detailModel.stickerModel, new StickerImageView.OnFaceClickListener() {

                    @Override
                    public void onFaceClick() {
                        NStatHelper.sendEvent("std", "stickertap", detailModel.stickerId);
                        ((DetailActivity) owner).getTopDetailView().onClickEditButton();
                    }

                    @Override
                    public void onLongPress() {
                        if (AppConfig.isDebug() && DebugModePreference.instance().isDetailStickerValidationMode()) {
                            try {
                                // Debug-only validation: builds the send-ready bitmap first,
                                // because the scale and rect strings are read from ImageUtils
                                // fields after that call. It then shows this bitmap in place of
                                // the sticker and uploads it with them.
                                Bitmap bitmap =
                                        ImageUtils.createBitmapForLineSend(detailModel.stickerBitmap, false, true);
                                String scale = ImageUtils.scaleForLineSend;
                                String rect = ImageUtils.rectForLineSend;
                                stickerView.setImageBitmap(bitmap);
                                StickerValidateApi.getInstance().send(detailModel.stickerId, bitmap, scale, rect);
                            } catch (Exception e) {
                                // Any failure while building or sending is reported with the
                                // out-of-memory message.
                                CustomToastHelper.showErrorMessage(R.string.exception_out_of_memory, e);
                            }
                        }
                    }

                    @Override
                    public void onUp() {
                        // Releasing the press restores the original bitmap that the long press
                        // replaced.
                        if (DebugModePreference.instance().isDetailStickerValidationMode()) {
                            stickerView.setImageBitmap(detailModel.stickerBitmap);
                        }
                    }
                });
            }
        } else {
            stickerView.setImageDrawable(null);
            stickerView.applyStickerModel(null, null);
        }

        // SNS button
        if (!detailModel.isLaunchFromLine()) {
            ImageView snsButton = (ImageView) convertView.findViewById(R.id.detail_main_sns_button);
            // Facebook wins when both apps are installed. The tag records which share type the
            // button represents, and the button is hidden when neither app is present.
            if (SharingUtils.ShareAppType.FACEBOOK.isInstalledApp(owner)) {
                snsButton.setImageResource(R.drawable.selfiecon_selector_detail_btn_facebook);
                snsButton.setTag(SharingUtils.ShareAppType.FACEBOOK);
            } else if (SharingUtils.ShareAppType.INSTAGRAM.isInstalledApp(owner)) {
                snsButton.setImageResource(R.drawable.selfiecon_selector_detail_btn_instagram);
                snsButton.setTag(SharingUtils.ShareAppType.INSTAGRAM);
            } else {
                snsButton.setVisibility(View.GONE);
            }
        }

        // Favorite button
        ImageView favoriteButton = (ImageView) convertView.findViewById(R.id.detail_main_favorite_button);
        favoriteButton.setImageResource(detailModel.stickerModel.getItemData().isFavorite ? R.drawable.detail_like_selector
                : R.drawable.detail_dislike_selector);

        // The empty listener makes the row consume taps, so the main row does not behave like a
        // clickable list item.
        convertView.setOnClickListener(new View.OnClickListener() { // consumes clicks on the main item
                    @Override
                    public void onClick(final View v) {

                    }
                });

        return convertView;
    }

    private View getMoreHeaderView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(owner).inflate(R.layout.detail_list_header_item, null);
        }
        ((TextView) convertView.findViewById(R.id.detail_list_header_text)).setText(detailRowContainer.get(position).title);

        return convertView;
    }

    private View getMoreStickerView(final int position, View convertView, final ViewGroup parent) {
        // The unit_dp value read here is not used further in this method.
        int unitDp = (int) ResourceUtils.getDimension(R.dimen.unit_dp);
        ArrayList<View> subItemList = new ArrayList<>();

        if (convertView == null) {
            // A fresh row is a horizontal LinearLayout holding subItemCount inflated cells. A
            // recycled row already has those cells, so they are only collected again.
            convertView = new LinearLayout(parent.getContext());
            for (int childIndex = 0; childIndex < subItemCount; childIndex++) {
                View subItem = LayoutInflater.from(owner).inflate(R.layout.main_sticker_list_sub_item, null);
                ((LinearLayout) convertView).addView(subItem);

                // Must run after addView, because the cell only gets LinearLayout.LayoutParams
                // once it is added to the LinearLayout.
                setSubItemLayoutProperties(subItem, childIndex);

                subItemList.add(childIndex, subItem);
            }

        } else {
            for (int childIndex = 0; childIndex < ((LinearLayout) convertView).getChildCount(); childIndex++) {
                subItemList.add(childIndex, ((LinearLayout) convertView).getChildAt(childIndex));
            }
        }

        // Bottom padding depends on the next row. The last row gets the list's bottom padding and
        // a row followed by a header gets section spacing; otherwise a half gap is used, and with
        // each cell's own margin it completes a full gap. get(position + 1) is safe here because
        // the last position is handled first.
        if (position == (getCount() - 1)) {
            convertView.setPadding(subItemHalfGap, 0, subItemHalfGap,
                    (int) ResourceUtils.getDimension(R.dimen.last_item_padding_bottom));

        } else if (detailRowContainer.get(position + 1).rowType == DetailRowContainer.DetailRowType.DETAIL_HEADER) {
            convertView.setPadding(subItemHalfGap, 0, subItemHalfGap, (int) ResourceUtils.getDimension(R.dimen
                    .detail_sticker_item_bottom_padding));

        } else {
            convertView.setPadding(subItemHalfGap, 0, subItemHalfGap, subItemHalfGap);
        }

        int index = 0;
        for (View subItem : subItemList) {
            setStickerOnSubItem(subItem, position, index);
            index++;
        }

        return convertView;
    }

    private void setSubItemLayoutProperties(View subItem, int childPosition) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) subItem.getLayoutParams();
        // Weight 1 shares the row width evenly among the cells.
        lp.weight = 1f;
        lp.leftMargin = subItemHalfGap;
        lp.rightMargin = subItemHalfGap;

        if (isSmallScreen) {
            View stickerImage = subItem.findViewById(R.id.proto_main_fragment_list_sub_item_image_view);
            RelativeLayout.LayoutParams ilp = (RelativeLayout.LayoutParams) stickerImage.getLayoutParams();
            // On small screens the image gets the width left after all gaps, split evenly.
            // Example: (360 - 2*10*4) / 3 = 93 px square.
            int smallSize =
                    (ScreenSizeHelper.getScreenWidth() - 2 * subItemHalfGap * (subItemCount + 1)) / subItemCount;
            ilp.width = smallSize;
            ilp.height = smallSize;
        }
    }

    private void setStickerOnSubItem(View subItem, final int position, final int index) {
        final StickerModel stickerModel;
        ImageView imageView = (ImageView) subItem.findViewById(R.id.proto_main_fragment_list_sub_item_image_view);
        // Cancelling first stops a pending thumbnail load for the recycled view's previous sticker
        // from overwriting the new one.
        SelficonImageLoader.cancelDisplayImage(ImageLoaderType.THUMB_CACHE, imageView);

        stickerModel = detailRowContainer.getStickerModel(position, index);
        if (stickerModel != null) {
            SelficonImageLoader.displayImage(stickerModel.getThumbnailImageLoaderType(),
                    stickerModel.getThumbnailImageUrl(), imageView);
        }

        // Empty cells in a short last row are INVISIBLE rather than GONE, so they keep their space
        // and the filled cells stay aligned with the cells of full rows above.
        subItem.setVisibility(stickerModel == null ? View.INVISIBLE : View.VISIBLE);
        subItem.setOnTouchListener(TouchHelper.dimTouchListener);
        subItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ((stickerModel != null) && isStickerClickEnabled) {
                    // The flag is cleared on the first accepted tap so quick repeated taps do not
                    // open several screens; nothing in this adapter sets it back.
                    isStickerClickEnabled = false;

                    // The event payload is "stickerId,sectionIndex,Y|N", where Y means a user face
                    // is already saved for the sticker.
                    NStatHelper.sendEvent("std", "relatedstickerselect",
                            stickerModel.stickerId + "," + detailRowContainer.get(position).detailListInfoIndex +
                            ","
                            + (stickerModel.isUserFaceSaved() ? "Y" : "N"));

                    // Stickers with a saved face open another detail fragment in place. Otherwise
                    // the camera is started with this activity's launch param and the ids of every
                    // sticker in the tapped row's section.
                    if (stickerModel.isUserFaceSaved()) {
                        ((DetailActivity) owner).addDetailFragment(stickerModel.stickerId,
                                stickerModel.getItemData().index);
                    } else {
                        ArrayList<String> stickerIdList =
                                detailRowContainer.getDetailListInfoStickerIdList(position);
                        LaunchParam param = owner.getIntent().getParcelableExtra("paramLaunchParam");
                        CameraActivity.startActivityFromDetail(param, owner, stickerModel.stickerId, stickerIdList);
                    }
                    owner.overridePendingTransition(R.anim.enter_from_right, R.anim.hold);
                }
            }
        });
    }

    /**
     * checkCache false, or a null or empty list, produces only the main row plus a network-error
     * row.
     */
    public void setStickerList(final List<StickerDetailContainer.DetailListInfo> listInfo, final boolean checkCache) {
        detailRowContainer.populate(listInfo, checkCache);

        notifyDataSetChanged();
    }
}
