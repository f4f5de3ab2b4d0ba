/*
 * Wires the sticker edit screen's views, found in the owning activity's layout, and forwards user
 * actions to a controller supplied later through setController. The constructor looks up the
 * views, makes the center area square, hooks up the done button and builds the balloon list, so
 * the controller field stays null until setController runs, and handlers that call it rely on
 * that. A static centerRect holds the square sticker area below the top bar and is shared by every
 * instance. The balloon list slides in and out by changing its layout's bottom margin and then
 * running a translate animation from the old spot. A bottom-left menu dialog sends favorite,
 * retake and trash taps to listeners from the caller.
 */
package com.linecorp.selfiecon.edit.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.common.graphics.PointF;
import com.linecorp.selfiecon.common.graphics.Size;
import com.linecorp.selfiecon.core.model.BalloonItem;
import com.linecorp.selfiecon.edit.controller.StickerEditController;
import com.linecorp.selfiecon.edit.model.StickerEditModel;
import com.linecorp.selfiecon.edit.sticker.StickerView;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.utils.ResourceUtils;
import com.linecorp.selfiecon.utils.ScreenSizeHelper;
import com.linecorp.selfiecon.utils.TouchHelper;
import com.linecorp.selfiecon.widget.HorizontalListView;

public class StickerEditorView {

    /** the rect that contains all area of the target sticker. */
    private static Rect centerRect = new Rect();

    /** the layout that locates on the center of the screen. this contains all stickers. */
    private View centerLayout;

    /** the selectable balloon layout list at the bottom of the screen. */
    private View balloonSelectionLayout;

    /** done button image of bottom layout. */
    private TextView doneButton;
    private View doneButtonLayout;
    private ImageView prefixIcon;

    private StickerView stickerView;
    private View stickerSizeView;

    private View balloonList;
    private HorizontalListView listView;
    private BalloonListAdapter adapter;

    private ImageButton moreMenuButton;
    private ImageView editIconFavorite; // write/delete from - 'more menu'

    private ImageButton balloonListBtn;

    private StickerEditController controller;

    private Activity owner;

    private StickerEditModel model;

    private View balloonDivider;

    /**
     * Both rects are filled lazily by their getters on first call and then reused, so later moves
     * of these layouts are not reflected.
     */
    Rect doneButtonRect;
    Rect balloonSelectionLayoutRect;

    /**
     * Order matters: initViews must run first because the other init methods use the views it
     * finds, and model must already be set because initViews reads it through
     * setEditDoneButtonEnabled.
     */
    public StickerEditorView(Activity owner, StickerEditModel model) {
        this.owner = owner;
        this.model = model;

        initViews();
        initCenterViewSize();
        initButtons();
        initBalloonListView();
    }

    public void setController(final StickerEditController controller) {
        this.controller = controller;
    }

    public static Rect getCenterRect() {
        return centerRect;
    }

    private void initViews() {

        // get views
        centerLayout = owner.findViewById(R.id.edit_center_layout);
        balloonSelectionLayout = owner.findViewById(R.id.edit_balloon_selection_layout);
        moreMenuButton = (ImageButton) owner.findViewById(R.id.edit_more_btn);
        doneButtonLayout = owner.findViewById(R.id.edit_done_button_layout);
        doneButton = (TextView) owner.findViewById(R.id.edit_done_button);
        prefixIcon = (ImageView) owner.findViewById(R.id.edit_done_button_prefix_icon);

        stickerView = (StickerView) owner.findViewById(R.id.edit_sticker_layout);
        stickerSizeView = owner.findViewById(R.id.edit_sticker_size_layout);

        // The button still ends up enabled when the model came from the camera, since
        // setEditDoneButtonEnabled overrides false in that case.
        setEditDoneButtonEnabled(false);
    }

    public void registerStickerSizeHandler(final StickerEditController controller) {
        if (controller == null) {
            return;
        }

        // Adding 0.5f before the int cast rounds to the nearest pixel, e.g. 120.6 becomes 121
        // rather than 120.
        final int balloonListHeight = (int) (ResourceUtils.getDimension(R.dimen.edit_balloon_list_layout_height) + 0.5f);
        stickerSizeView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                // Reports only real bound changes, so a relayout with identical bounds does not
                // call the controller again.
                if (left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom) {
                    int w = right - left;
                    int h = bottom - top;
                    // True means the area is tall enough: width/height at most 7/8 and width below
                    // height minus the list height. With w=700, h=900, list 120: 5600<=6300 and
                    // 700<780 give true; with w=800: 6400>6300 gives false.
                    controller.onStickerLayoutChanged(w * 8 <= h * 7 && w < h - balloonListHeight);
                }
            }
        });
    }

    public void setEditDoneButtonEnabled(boolean enabled) {
        // A camera-originated model keeps the button enabled whatever is passed; otherwise the
        // argument decides. The text and its prefix icon always share one state.
        if (enabled || model.isFromCamera()) {
            enabled = true;
        } else {
            enabled = false;
        }
        doneButton.setEnabled(enabled);
        prefixIcon.setEnabled(enabled);
    }

    public void setEditEndButtonsEnabled() {
        // Derives the state from controller.isModified(), so setController must have been called
        // first.
        setEditDoneButtonEnabled(controller.isModified());
    }

    public void setEditEndButtonsEnabled(boolean enabled) {
        setEditDoneButtonEnabled(enabled);
    }

    public StickerView getStickerView() {
        return stickerView;
    }

    /*
     * set center layout height manually. <br> the layout is made square: its height is set to the screen width.
     */
    private void initCenterViewSize() {
        Size screenSize = ScreenSizeHelper.getScreenSize(owner);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) centerLayout.getLayoutParams();
        // Height is set to the screen width, making the center layout square.
        params.height = screenSize.width;
        centerLayout.setLayoutParams(params);

        updateCenterRect(owner);
    }

    public static void updateCenterRect(Activity owner) {
        Size screenSize = ScreenSizeHelper.getScreenSize(owner);
        int topLayoutHeight = owner.getResources().getDimensionPixelSize(R.dimen.edit_top_layout_height);
        // For a 1080-wide screen and a 150px top bar the rect is (0, 150, 1080, 1230), the square
        // directly under the top bar.
        centerRect.set(0, topLayoutHeight, screenSize.width, screenSize.width + topLayoutHeight);
    }

    private void initButtons() {
        doneButtonLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored while the button is disabled or while text input is active.
                if (doneButton.isEnabled()
                        && model.getCurrentTextInputMode() == StickerEditModel.TextInputMode.DEACTIVATED) {
                    BalloonItem selectedBalloon = adapter.getSelectedItem();
                    // With no balloon selected, String.format prints null as "null", giving e.g.
                    // "stickerId,null".
                    String docId = String.format("%s,%s", model.getStickerId(), selectedBalloon != null ? selectedBalloon.getBalloonId() : null);
                    NStatHelper.sendEvent((model.isFromCamera() ? "tke" : "ste"), "stickermadebutton", docId);
                    Runnable afterCapture = new Runnable() {
                        @Override
                        public void run() {
                            controller.onEditEnd(true);
                        }
                    };
                    // onEditEnd(true) runs only through the runnable handed to saveStickerInfo, so
                    // its timing follows that call.
                    controller.saveStickerInfo(afterCapture);
                }
            }
        });

        doneButtonLayout.setOnTouchListener(TouchHelper.dimTouchListener);
    }

    public void toggleEditModeViews() {
        setStickerViewVisibility(View.VISIBLE);

        // show edit mode views
        doneButton.setVisibility(View.VISIBLE);
        // The selection is restored from the controller before the list is shown, so the
        // highlighted item matches the controller's balloon.
        adapter.setSelectedItem(controller.getSelectedBalloon());
        balloonSelectionLayout.setVisibility(View.VISIBLE);
    }

    /*
     * initiate the balloon list view
     */
    private void initBalloonListView() {
        balloonList = owner.findViewById(R.id.edit_balloon_list);
        balloonDivider = owner.findViewById(R.id.edit_balloon_divider);
        balloonListBtn = (ImageButton) owner.findViewById(R.id.take_bg_headshot_layer_top_btn);
        balloonListBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBalloonListClicked();
            }
        });

        // assuming that listview is a horizontal listview.
        listView = (HorizontalListView) balloonList;
        adapter = new BalloonListAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listView.isShown()
                        && model.getCurrentTextInputMode() == StickerEditModel.TextInputMode.DEACTIVATED) {
                    // Relies on the adapter storing a ViewHolder as each row's tag and the
                    // BalloonItem as its image view's tag.
                    BalloonListAdapter.ViewHolder holder = (BalloonListAdapter.ViewHolder) view.getTag();
                    BalloonItem item = (BalloonItem) holder.imgView.getTag();
                    NStatHelper.sendEvent((model.isFromCamera() ? "tke" : "ste"), "textballoonselect", item.getBalloonId());
                    adapter.setSelectedItemPosition(position);
                    controller.onSelectBalloon(item);
                }
            }

        });
    }

    /**
     * get the center point of the sticker view, leaving out the keyboard height at the bottom.
     */
    public PointF getCenter(int keyboardHeight) {
        // These hold the full width and height; halving happens on return. For 1080x1000 with a
        // 400px keyboard the result is (540, 300).
        float centerX = stickerView.getWidth();
        float centerY = stickerView.getHeight() - keyboardHeight;

        return new PointF(centerX / 2, centerY / 2);
    }

    /**
     * check whether the point is in the area of bottom menu
     * 
     * @param screenPos
     * @return true if screenPos is in the area, false otherwise
     */
    public boolean isInBottomArea(PointF screenPos) {
        // getBottom is relative to the layout's parent, so screenPos is compared in that
        // coordinate space.
        return screenPos.yPos > centerLayout.getBottom();
    }

    /**
     * Returns the same edge that isInBottomArea tests against, so the trash area begins exactly
     * where the bottom area does.
     */
    public int getTrashAreaTop() {
        return centerLayout.getBottom();
    }

    /**
     * set StickerView's visibility
     * 
     * @param visibility
     */
    public void setStickerViewVisibility(int visibility) {
        stickerView.setVisibility(visibility);
    }

    public Rect getDoneBtnRect() {
        if (doneButtonRect == null) {
            doneButtonRect = new Rect();
            doneButtonLayout.getGlobalVisibleRect(doneButtonRect);
        }

        return doneButtonRect;
    }

    public Rect getBalloonSelectionLayoutRect() {
        if (balloonSelectionLayoutRect == null) {
            balloonSelectionLayoutRect = new Rect();
            balloonSelectionLayout.getGlobalVisibleRect(balloonSelectionLayoutRect);
        }

        return balloonSelectionLayoutRect;
    }

    /*
     * changes the favorite icon image of the more menu, if the menu is shown.
     */
    public void onUpdateEditIconFavorite(boolean isFavorite) {
        // editIconFavorite is non-null only while the menu dialog is showing, so calls made while
        // it is closed change nothing.
        if (editIconFavorite != null) {

            if (isFavorite) {
                editIconFavorite.setImageResource(R.drawable.edit_icon_favorite_selected);
            } else {
                editIconFavorite.setImageResource(R.drawable.edit_icon_favorite_unselected);
            }
        }

    }

    public void showMenuDialog(final View.OnClickListener favoriteClickListener, final View.OnClickListener retakeClickListener,
            final View.OnClickListener trashClickListener) {
        final Dialog dialog = new Dialog(owner);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.selfiecon_sticker_edit_menu);

        Window window = dialog.getWindow();
        // Transparent background and no dimming keep the edit screen fully visible behind the
        // menu.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        // With left/bottom gravity, x and y become offsets from the screen's left and bottom
        // edges.
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        params.x = (int) ResourceUtils.getDimension(R.dimen.edit_more_menu_left_margin);
        params.y = (int) ResourceUtils.getDimension(R.dimen.edit_more_menu_bottom_margin);
        window.setAttributes(params);

        editIconFavorite = (ImageView) dialog.findViewById(R.id.edit_icon_favorite);

        dialog.findViewById(R.id.edit_menu_favorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each item runs the caller's listener first, then dismisses, which in turn clears
                // editIconFavorite.
                favoriteClickListener.onClick(v);
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.edit_menu_retake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retakeClickListener.onClick(v);
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.edit_menu_trash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trashClickListener.onClick(v);
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dropping the reference makes onUpdateEditIconFavorite skip the dismissed
                // dialog's view.
                editIconFavorite = null;
            }
        });

        dialog.show();
    }

    public void updateMoreMenuButton(boolean isShowMoreMenuButton) {
        int visibility = View.GONE;
        if (isShowMoreMenuButton) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        moreMenuButton.setVisibility(visibility);
    }

    public void setIs3x4Mode(boolean is3x4) {
        // 3x4 mode draws a flat colored divider at the dimension height, rounded, and hides the
        // list toggle button; otherwise the divider uses the drawable at its intrinsic height and
        // the button is shown.
        if (is3x4) {
            balloonDivider.setBackgroundColor(ResourceUtils.getColor(R.color.edit_balloon_divider_color));
            ViewGroup.LayoutParams layoutParams = balloonDivider.getLayoutParams();
            layoutParams.height = (int) (ResourceUtils.getDimension(R.dimen.edit_balloon_divider_height) + 0.5f);
            balloonDivider.setLayoutParams(layoutParams);
            balloonListBtn.setVisibility(View.GONE);
        } else {
            balloonDivider.setBackgroundResource(R.drawable.take_bg_headshot_layer_mid);
            ViewGroup.LayoutParams layoutParams = balloonDivider.getLayoutParams();
            layoutParams.height = ResourceUtils.getDrawable(R.drawable.take_bg_headshot_layer_mid).getIntrinsicHeight();
            balloonDivider.setLayoutParams(layoutParams);
            balloonListBtn.setVisibility(View.VISIBLE);
        }
    }

    private void onBalloonListClicked() {
        if (controller != null) {
            controller.onBalloonListClicked();
        }
    }

    public void setBalloonListVisibility(boolean visible) {
        // The margin is changed first so the layout is already at its final spot; the animation
        // then starts from the old spot and slides back to offset 0.
        float divHeight = ResourceUtils.getDimension(R.dimen.edit_bottom_menu_height);
        float listHeight = ResourceUtils.getDimension(R.dimen.edit_balloon_list_layout_height);
        updateBalloonSelectionLayoutParam(visible, balloonSelectionLayout, divHeight, listHeight);
        startBalloonLayoutAnimation(visible, balloonSelectionLayout, listHeight);
        updateBalloonListBtn(visible);
    }

    private void startBalloonLayoutAnimation(boolean visible, View v, float listHeight) {
        TranslateAnimation anim = null;
        if (visible) {
            // Shown: the layout moves up by listHeight, so it starts listHeight lower and slides
            // up. Hidden: it moves down, so it starts listHeight higher and slides down.
            anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, listHeight, Animation.ABSOLUTE,
                    0);
        } else {
            anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -listHeight, Animation.ABSOLUTE, 0);
        }

        // Set visible in both directions, so hiding relies on the margin change, not on
        // visibility.
        v.setVisibility(View.VISIBLE);
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(anim);
        animSet.setDuration(500);
        // Keeps the end transform, offset 0, after the 500 ms run.
        animSet.setFillAfter(true);
        v.startAnimation(animSet);
    }

    private void updateBalloonSelectionLayoutParam(boolean visible, View v, float divHeight, float listHeight) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
        if (!visible) {
            // With divHeight 150 and listHeight 120, hidden gives margin 30 and shown gives 150;
            // the difference of 120 matches the animation distance.
            layoutParams.bottomMargin = (int) (divHeight - listHeight);
        } else {
            layoutParams.bottomMargin = (int) divHeight;
        }
        v.setLayoutParams(layoutParams);
    }

    private void updateBalloonListBtn(boolean visible) {
        // Close icon while the list is shown, open icon while it is hidden.
        int balloonBtnResId = visible ? R.drawable.take_icon_headshot_layer_close : R.drawable.take_icon_headshot_layer_open;
        balloonListBtn.setImageResource(balloonBtnResId);
    }

    public void updateBalloonListAdapter() {
        adapter.notifyDataSetChanged();
    }

    public void setBalloonListSelectedIndex(int index) {
        adapter.setSelectedItemPosition(index);
    }

}
