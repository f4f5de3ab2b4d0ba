package com.linecorp.selfiecon.detail;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.StickerShareFragment;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.utils.ResourceUtils;
import com.linecorp.selfiecon.utils.ScreenSizeHelper;
import com.linecorp.selfiecon.utils.SharingUtils;
import com.linecorp.selfiecon.utils.TouchHelper;
import com.linecorp.selfiecon.utils.device.LocaleHelper;
import com.linecorp.selfiecon.utils.device.SimInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 공유창 컨트롤클래스
 *
 */
public class DetailShareController {
    /**
     * Smallest number of buttons per row, used even when the screen is too narrow for that many
     * items.
     */
    private static final int DEFAULT_SUB_ITEM_COUNT = 3;
    private final Activity owner;
    private final int subItemCount;
    private final int rowSideMargin;
    private View rootView;
    private ShareModelProvider modelProvider;
    private LinearLayout iconLayout;

    /**
     * 생성자
     */
    public DetailShareController(Activity owner, View rootView) {
        this.owner = owner;
        this.rootView = rootView;

        this.iconLayout = (LinearLayout) rootView.findViewById(R.id.detail_share_icon_layout);
        // The cast throws ClassCastException unless the owner Activity implements
        // ShareModelProvider; every click handler below relies on it.
        this.modelProvider = (ShareModelProvider) owner;

        int rowSideMarginMin = (int) ResourceUtils.getDimension(R.dimen.detail_share_row_side_margin_min);
        int itemSize = (int) ResourceUtils.getDimension(R.dimen.detail_share_sub_item_size);
        // Example: width 1080, min margin 40 and item size 200 give floor(1040/200)=5, and
        // max(5,3)=5, so rowSideMargin becomes (1080-5*200)/2=40. With width 500 the floor is 2,
        // which the max raises to 3.
        this.subItemCount = Math.max((int) Math.floor((ScreenSizeHelper.getScreenWidth() - rowSideMarginMin) / (double) itemSize), DEFAULT_SUB_ITEM_COUNT);

        //인텀아이템이 남아서 좌우 마진을 동적으로 조정한다.
        this.rowSideMargin = (ScreenSizeHelper.getScreenWidth() - this.subItemCount * itemSize) / 2;

        // Both builders need subItemCount and rowSideMargin already set. initDefault runs first,
        // so the fixed targets come before the other apps and the divider.
        initDefault();
        initETC();
    }

    //현재 공유버튼을 표시할 SNS의 리스트를 정의한다.
    /**
     * 공유 리스트
     *
     * SAVE : 저장
     * SAVE_PNG : 배경 투명 png
     * MESSAGE : 메세지로 전송
     * CONTACT : 연락처로 전송
     * LINE_CAMERA : (aillis) 양방향앱 카메라 전송
     * LINE_TIMELINE : 라인 타임라인
     * FACEBOOK : 페이스북
     * TWITTER : 트위터
     * INSTAGRAM : 인스타그램
     * PATH : 패스
     */
    public enum SelfieconShareType {
        SAVE(R.drawable.detail_btn_share_save_nor, R.string.save, SharingUtils.ShareAppType.SAVE, false),
        SAVE_PNG(R.drawable.detail_btn_share_png_nor, R.string.share_pngsave, SharingUtils.ShareAppType.SAVE_PNG, false),
        MESSAGE(R.drawable.detail_btn_share_message_nor, R.string.share_message, SharingUtils.ShareAppType.MESSAGE, false),
        CONTACT(R.drawable.detail_btn_share_contact_nor, R.string.share_contact, SharingUtils.ShareAppType.CONTACTS, false),
        LINE_CAMERA(R.drawable.detail_btn_share_linecamera_nor, R.string.aillis, SharingUtils.ShareAppType.LINE_CAMERA, false),
        LINE_TIMELINE(R.drawable.detail_btn_share_timeline_nor, R.string.share_line_timeline, SharingUtils.ShareAppType.LINE_TIMELINE, false),
        FACEBOOK(R.drawable.detail_btn_share_facebook_nor, R.string.facebook, SharingUtils.ShareAppType.FACEBOOK, true),
        TWITTER(R.drawable.detail_btn_share_twitter_nor, R.string.twitter, SharingUtils.ShareAppType.TWITTER, true),
        INSTAGRAM(R.drawable.detail_btn_share_insta_nor, R.string.instagram, SharingUtils.ShareAppType.INSTAGRAM, true),
        PATH(R.drawable.detail_btn_share_path_nor, R.string.share_path, SharingUtils.ShareAppType.PATH, true);


        public final int iconResId;
        public final int labelResId;
        public final SharingUtils.ShareAppType appType;
        /**
         * When true, the entry is hidden unless its app is installed; entries with false are shown
         * whether or not the app is present.
         */
        public final boolean showWhenInstalled;

        SelfieconShareType(int iconId, int textId, SharingUtils.ShareAppType appType, boolean showWhenInstalled) {
            this.iconResId = iconId;
            this.labelResId = textId;
            this.appType = appType;
            this.showWhenInstalled = showWhenInstalled;
        }
    }

    /**
     * 인도네시아인지 체크
     */
    private boolean isIndonesia() {
        // Either the SIM check or the locale check alone is enough to count as Indonesia.
        return SimInfo.isIndonesia() || LocaleHelper.isIndonesia();
    }

    /**
     * 구성 및 리스너 추가
     */
    private void initDefault() {
        LinearLayout row = inflateShareRow();
        int itemIndex = 0;
        // Buttons follow the enum declaration order, so reordering the constants reorders the
        // buttons.
        for (final SelfieconShareType share : SelfieconShareType.values()) {

            // 인도네시아 외에는 패스 미지원
            if (!isIndonesia()) {
                if (share == SelfieconShareType.PATH) {
                    continue;
                }
            }

            // An entry is skipped only when it requires its app and that app is not installed.
            if (!share.appType.isInstalledApp(owner)) {
                if (share.showWhenInstalled) {
                    continue;
                }
            }

            itemIndex++;

            View item = inflateRowSubItem();
            ImageView icon = (ImageView) item.findViewById(R.id.detail_share_item_image);
            icon.setImageResource(share.iconResId);
            icon.setOnTouchListener(TouchHelper.dimTouchListener);
            TextView text = (TextView) item.findViewById(R.id.detail_share_item_text);
            text.setText(share.labelResId);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only LINE_TIMELINE asks for the file without a watermark; every other target
                    // gets the watermarked path.
                    SharingUtils.shareWithAppType(owner, modelProvider.getFilePath(share != SelfieconShareType.LINE_TIMELINE), share.appType, modelProvider.getStickerModel(), StickerShareFragment.AREA_CODE_SHARE);
                }
            });
            row.addView(item);
            // A row is attached to iconLayout only once it holds subItemCount items, or after the
            // loop if it is partly filled.
            if (itemIndex == subItemCount) {
                iconLayout.addView(row);
                itemIndex = 0;
                row = inflateShareRow();
            }
        }

        // Example: 7 buttons with subItemCount 3 give rows of 3, 3 and 1, and the last row gets 2
        // empty items so its button keeps a third of the width.
        boolean rowLeft = itemIndex != 0;
        if (rowLeft) {
            for (int i = itemIndex; i < subItemCount; ++i) {
                View item = inflateRowSubItem();
                row.addView(item);
            }
            iconLayout.addView(row);
        }
        // Gives the row that is currently last 6dp of bottom padding while keeping its side
        // margins. initETC repeats this step so the row that is finally last also gets it.
        View lastChild = iconLayout.getChildAt(iconLayout.getChildCount() - 1);
        lastChild.setPadding(rowSideMargin, 0, rowSideMargin, (int) ResourceUtils.getPixelFromDp(6));
    }

    /**
     * etc 리스트
     */
    private void initETC() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Matches every activity that can receive a shared image.
        intent.setType("image/*");
        LinearLayout row = inflateShareRow();
        int rowIndex = 0;
        PackageManager pm = owner.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        // The divider depends only on the raw query result, so it appears even if every returned
        // app is later filtered out.
        if (apps.size() != 0) {
            insertLine();
        }

        // These are the package names of all enum targets, including ones skipped in initDefault
        // (uninstalled apps, or PATH outside Indonesia), so those apps never appear here either.
        List<String> defaultPackageNameList = new ArrayList<String>();
        for (SelfieconShareType share : SelfieconShareType.values()) {
            defaultPackageNameList.add(share.appType.packageName);
        }

        for (int i = 0, j = apps.size(); i < j; i++) {
            final ResolveInfo app = apps.get(i);
            if (!defaultPackageNameList.contains(app.activityInfo.applicationInfo.packageName)) {
                rowIndex++;
                View item = inflateRowSubItem();
                ImageView icon = (ImageView) item.findViewById(R.id.detail_share_item_image);
                int pix = (int) ResourceUtils.getPixelFromDp(6);
                // The extra 6dp inset draws third-party launcher icons smaller inside the same
                // item size.
                icon.setPadding(pix, pix, pix, pix);
                icon.setImageDrawable(app.loadIcon(pm));
                icon.setOnTouchListener(TouchHelper.dimTouchListener);
                TextView text = (TextView) item.findViewById(R.id.detail_share_item_text);
                text.setText(app.loadLabel(pm));
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NStatHelper.sendEvent("shr", "othersbutton", modelProvider.getStickerModel().stickerId);
                        // Other apps always receive the watermarked file.
                        SharingUtils.shareWithPackageName(owner, modelProvider.getFilePath(true), app.activityInfo.applicationInfo.packageName);
                    }
                });
                row.addView(item);
                if (rowIndex == subItemCount) {
                    iconLayout.addView(row);
                    row = inflateShareRow();
                    rowIndex = 0;
                }
            }
        }

        boolean rowLeft = rowIndex != 0;
        if (rowLeft) {
            for (int i = rowIndex; i < subItemCount; ++i) {
                View item = inflateRowSubItem();
                row.addView(item);
            }
            iconLayout.addView(row);
        }
        // Same bottom padding as in initDefault, applied again so it lands on the row that is last
        // after the extra apps.
        View lastChild = iconLayout.getChildAt(iconLayout.getChildCount() - 1);
        lastChild.setPadding(rowSideMargin, 0, rowSideMargin, (int) ResourceUtils.getPixelFromDp(6));
    }

    /**
     * 서브 아이템 뷰 반환
     */
    private View inflateRowSubItem() {
        // Inflating against iconLayout with attachToRoot false gives the item
        // LinearLayout.LayoutParams, which makes the cast on the next line valid; weight 1 splits
        // the row width equally among items.
        View item = LayoutInflater.from(owner).inflate(R.layout.detail_share_sub_item, iconLayout, false);
        ((LinearLayout.LayoutParams) item.getLayoutParams()).weight = 1;
        return item;
    }

    /**
     * 라인 삽입
     */
    private void insertLine() {
        View line = new View(owner);
        line.setBackgroundColor(ResourceUtils.getColor(R.color.line_e5e6e9));
        // The line is added before its params are read, because addView assigns the LayoutParams
        // that are edited below. The height is ceil(unit_dp/2); for example, 3px gives 2px.
        iconLayout.addView(line);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) line.getLayoutParams();
        lp.height = (int) Math.ceil(ResourceUtils.getDimension(R.dimen.unit_dp) / 2);
        lp.bottomMargin = (int) ResourceUtils.getDimension(R.dimen.detail_share_row_margin_top);
    }

    /**
     * 레이아웃 반환
     */
    private LinearLayout inflateShareRow() {
        LinearLayout row = new LinearLayout(owner);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Side padding of rowSideMargin centres the row's weighted items in the leftover width.
        row.setPadding(rowSideMargin, 0, rowSideMargin, 0);
        return row;
    }

}
