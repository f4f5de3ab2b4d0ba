/*
 * Adapts a LineFriendListContainer to an expandable list, turning the container's group counts,
 * header texts, per-user send states, search mode and edit-recent mode into header and row views.
 * Headers go through getGroupView and setHeaderViewProperties, and rows go through getChildView,
 * setItemViewProperties and setItemViewState. Row thumbnails load through SelfieImageLoader with
 * rounded options built once in the constructor. Send, header and edit listeners are handed in by
 * the caller, and the header touch listener calls the header listener on every ACTION_UP, so that
 * listener is expected to be set before headers are touched.
 */
package com.linecorp.lineselfie.android.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.helper.TouchHelper;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader;
import com.linecorp.lineselfie.android.imageloader.SelfieImageLoader.ImageLoaderType;
import com.linecorp.lineselfie.android.line.model.LineUser;
import com.linecorp.lineselfie.android.model.LineFriendListContainer;
import com.linecorp.lineselfie.android.model.LineFriendListContainer.ModelState;
import com.linecorp.lineselfie.android.model.SendState;
import com.linecorp.lineselfie.android.resource.helper.ResourceHelper;
import com.linecorp.lineselfie.android.widget.AnimationButton;
import com.linecorp.lineselfie.android.widget.AutoResizeTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions.Builder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

import jp.quatenex.android.commons.lang.StringUtils;

public class LineFriendListAdapter extends BaseExpandableListAdapter {

    /**
     * Built once in the constructor and passed to every network thumbnail load in
     * setItemViewProperties.
     */
    DisplayImageOptions displayImageOptions;

    /**
     * 보내기 버튼의 리스너
     */
    private OnClickListener listener;

    /**
     * header를 눌렀을 때(hide/show)
     */
    private OnClickListener onClickHeaderListener;

    private Activity owner;
    private LayoutInflater inflater;
    private LineFriendListContainer container;

    public LineFriendListAdapter(Activity owner, LineFriendListContainer container) {
        this.owner = owner;
        this.container = container;
        this.inflater = LayoutInflater.from(owner);

        // The cast applies before the division, so a thumb dimension of 49.5 px becomes 49 and
        // gives a corner radius of 24 px, about half the thumbnail edge.
        int radius = (int) owner.getResources().getDimension(R.dimen.common_share_list_thumb_size) / 2;
        RoundedBitmapDisplayer roundedBitmapDisplayer = new RoundedBitmapDisplayer(radius);
        Builder builder = new Builder();
        builder.displayer(roundedBitmapDisplayer);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        // Recycled rows reuse their ImageView, so clearing it and showing line_profile while
        // loading keeps the previous friend's picture from flashing in. Power-of-two subsampling
        // decodes large profile images at a reduced size.
        builder.resetViewBeforeLoading(true);
        builder.showImageOnLoading(R.drawable.line_profile);
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        displayImageOptions = builder.build();
    }

    public void setOnClickSendButtonListener(OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getGroupCount() {
        return this.container.getGroupCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.container.getChildrenCount(groupPosition);
    }

    /**
     * Rows and headers are bound from positions through the container, so no item objects are
     * handed out.
     */
    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Every child gets id 0 and hasStableIds is false, so the list cannot track rows by id across
     * data changes.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public void setOnClickHeaderListener(OnClickListener onClickHeaderListener) {
        this.onClickHeaderListener = onClickHeaderListener;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;

        // A recycled header is reused only if it still carries a holder; null_item views used for
        // empty groups have no tag, so they are replaced by a freshly inflated header.
        if (convertView == null || convertView.getTag() == null) {
            convertView = this.inflater.inflate(R.layout.selfie_line_friends_list_header, null);

            holder = new GroupViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.line_friends_list_header_title);
            holder.counter = (TextView) convertView.findViewById(R.id.line_friends_list_header_counter);
            holder.foldButton = (AnimationButton) convertView.findViewById(R.id.line_friends_list_fold_button);
            holder.editButton = (TextView) convertView.findViewById(R.id.line_friends_list_edit_button);
            holder.divider = (View) convertView.findViewById(R.id.line_friends_list_divider);
            holder.editDivider = (View) convertView.findViewById(R.id.line_friends_list_edit_divider);

            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // An empty group shows the null_item layout instead of a header. The header view built or
        // recycled above is dropped, with its tag cleared.
        if (this.getChildrenCount(groupPosition) == 0) {

            if (convertView != null) {
                convertView.setTag(null);
            }

            convertView = this.inflater.inflate(R.layout.null_item, null);
        } else {
            holder.groupPosition = groupPosition;

            setHeaderViewProperties(holder, groupPosition, isExpanded);

            // Headers are disabled while searching or while the recent list is being edited, but
            // the touch listener is still attached.
            convertView.setEnabled(!this.container.state.searchMode && !this.container.isEditRecentMode());
            convertView.setOnTouchListener(this.onHeaderTouchListener);
        }
        return convertView;
    }

    private OnClickListener onEditClickListener;

    public void setOnEditClickListener(OnClickListener onClickListener) {
        this.onEditClickListener = onClickListener;
    }

    private void setHeaderViewProperties(GroupViewHolder holder, int groupPosition, boolean isExpanded) {
        int foldBtnRes;
        int divVisib;

        foldBtnRes = isExpanded ? R.drawable.line_list_fold_01 : R.drawable.line_list_unfold_01;
        // The divider is hidden only when the group is expanded and has users; a collapsed group,
        // or an expanded one with an empty list, shows it.
        divVisib = isExpanded && !this.container.getList(groupPosition).isEmpty() ? View.GONE : View.VISIBLE;

        holder.textView.setText(this.container.getHeaderText(groupPosition));
        holder.counter.setText(this.container.getHeaderCountText(groupPosition));
        holder.foldButton.setImageResource(foldBtnRes);
        holder.foldButton.setDirectTouch(false);
        holder.divider.setVisibility(divVisib);
        holder.editButton.setOnClickListener(this.onEditClickListener);

        // toEdit holds only for the recent group in edit-recent mode. The button then reads
        // confirm in green, and the fold button and edit divider become invisible.
        boolean toEdit = container.isRecentGroup(groupPosition) && container.isEditRecentMode();
        holder.editDivider.setVisibility(container.isRecentGroup(groupPosition) && !container.isEditRecentMode() ? View.VISIBLE
                : View.INVISIBLE);
        holder.editButton.setText(toEdit ? R.string.confirm : R.string.edit);
        holder.editButton.setTextColor(Color.parseColor(toEdit ? "#33b440" : "#999999"));

        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) holder.editButton.getLayoutParams();
        float margin = toEdit ? 3.5f : 5.0f;
        // With a unit_dp of 2 px, for example, the right margin is 7 px in confirm state and 10 px
        // otherwise.
        layout.rightMargin = (int) (margin * ResourceHelper.getDimension(R.dimen.unit_dp));

        // Layout params stay on recycled headers, so the right-align rule has to be removed
        // explicitly with 0 when leaving confirm state.
        if (toEdit) {
            layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        }

        // Only the recent group shows the edit button; in other groups it takes no space.
        holder.editButton.setVisibility(container.isRecentGroup(groupPosition) ? View.VISIBLE : View.GONE);
        holder.foldButton.setVisibility(toEdit ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;

        // Any non-null recycled row is assumed to carry a ChildViewHolder from an earlier
        // inflation.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.selfie_line_friends_list_item, null);

            holder = new ChildViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.line_friends_list_profile_imageview);
            holder.wheelView = (ImageView) convertView.findViewById(R.id.line_friends_list_profile_wheel_imageview);
            holder.textView = (TextView) convertView.findViewById(R.id.line_friends_list_profile_textview);
            holder.lineIcon = (ImageView) convertView.findViewById(R.id.line_friends_list_line_icon);
            holder.sendButton = (AutoResizeTextView) convertView.findViewById(R.id.line_friends_list_send_button);

            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // Positions are stored on the holder so setItemViewProperties and setItemViewState can
        // look the user and group up again in the container.
        holder.groupPosition = groupPosition;
        holder.childPosition = childPosition;

        List<LineUser> list = this.container.getList(groupPosition);
        holder.user = list.get(childPosition);

        CharSequence displayName = this.container.getName(groupPosition, childPosition);
        String thumbUrl = holder.user.getThumbImgUrl();
        SendState state = this.container.getState(holder.user);

        // In edit-recent mode every row of the recent group shows EDIT_RECENT, whatever send state
        // the container holds for that user.
        if (container.isEditRecentMode() && container.isRecentGroup(groupPosition)) {
            state = SendState.EDIT_RECENT;
        }

        setItemViewProperties(holder, displayName, thumbUrl, this.listener, state);
        return convertView;
    }

    private void setItemViewProperties(ChildViewHolder holder, CharSequence name, String thumbUrl, OnClickListener listener, SendState state) {
        LineUser lineUser = this.container.getList(holder.groupPosition).get(holder.childPosition);

        holder.textView.setText(name);
        holder.sendButton.setOnTouchListener(TouchHelper.dimTouchListener);

        // Group entries get the group icon after the name; resource 0 clears it on recycled rows.
        holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, lineUser.isGroup ? R.drawable.line_group_icon : 0, 0);
        holder.sendButton.setOnClickListener(listener);

        // For a blank URL, any pending load on this recycled ImageView is cancelled before the
        // placeholder is set, so an earlier request cannot replace the placeholder when it
        // finishes.
        if (StringUtils.isBlank(thumbUrl)) {
            ImageLoader imageLoader = SelfieImageLoader.getInstance(ImageLoaderType.PNG_RESOURCE);
            imageLoader.cancelDisplayTask(holder.imageView);
            holder.imageView.setImageResource(R.drawable.line_profile);
        } else {
            SelfieImageLoader.displayImage(ImageLoaderType.NETWORK_CACHE, thumbUrl, holder.imageView, this.displayImageOptions, null);
        }
        setItemViewState(holder, state);
    }

    /**
     * Derives the whole send-button look from the SendState. The profile group uses profileTextId
     * instead of textId, and the LINE icon appears only for SUCCESS_DONE. In edit-recent mode,
     * enabled means "is in the recent group" rather than state.enabled.
     */
    public void setItemViewState(ChildViewHolder holder, SendState state) {
        boolean isProfileImageShown = this.container.isProfileGroup(holder.groupPosition);
        boolean isLineIconShown = state == SendState.SUCCESS_DONE;
        holder.lineIcon.setVisibility(isLineIconShown ? View.VISIBLE : View.GONE);
        holder.sendButton.setText(this.owner.getResources().getString(isProfileImageShown ? state.profileTextId : state.textId));
        holder.sendButton.setEnabled(this.container.isEditRecentMode() ? this.container.isRecentGroup(holder.groupPosition) : state.enabled);
        holder.sendButton.setTextColor(Color.parseColor(state.textColor));
        holder.wheelView.setImageResource(state.wheelResId);
        startWheelAnimation(holder.wheelView, state.wheelAnimation);
    }

    /**
     * A stopped state clears any spin left on a recycled row. Otherwise a new rotation about the
     * view centre starts at 2000 degrees per 5000 ms, i.e. 400 degrees a second, restarting from 0
     * with no end.
     */
    private void startWheelAnimation(ImageView wheelView, boolean start) {
        if (!start) {
            wheelView.clearAnimation();
            return;
        }

        float toRotateDegree = 2000;
        Animation polishAnimation = new RotateAnimation(0.0f, toRotateDegree, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        polishAnimation.setFillAfter(true);
        polishAnimation.setInterpolator(new LinearInterpolator());
        polishAnimation.setDuration(5000);
        polishAnimation.setRepeatCount(Animation.INFINITE);
        polishAnimation.setRepeatMode(Animation.RESTART);
        wheelView.startAnimation(polishAnimation);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the header subviews looked up once at inflation; groupPosition is refreshed on every
     * bind.
     */
    public class GroupViewHolder {
        public int groupPosition;
        public int childPosition;
        public ModelState modelState = null;
        public TextView textView;
        public TextView counter;
        public AnimationButton foldButton;
        public TextView editButton;
        public View divider;
        public View editDivider;
    }

    public class ChildViewHolder {
        public int groupPosition;
        public int childPosition;
        public LineUser user;
        public ModelState modelState = null;
        /**
         * These detached defaults are replaced by the inflated row's views in getChildView.
         */
        public ImageView imageView = new ImageView(owner);
        public ImageView wheelView = new ImageView(owner);
        public TextView textView = new TextView(owner);
        public ImageView lineIcon = new ImageView(owner);
        public AutoResizeTextView sendButton = new AutoResizeTextView(owner);
    }

    /**
     * Returns true only for ACTION_DOWN, which claims the gesture so later events for the header
     * arrive here. ACTION_UP fires the header listener wherever the finger is lifted. On
     * ACTION_MOVE inside the header bounds, the fold button is passed null instead of the copied
     * event.
     */
    private OnTouchListener onHeaderTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent me) {
            int actionCode = me.getActionMasked();
            boolean res = false;
            ViewGroup viewGroup = (ViewGroup) v;

            MotionEvent e = MotionEvent.obtain(me);

            switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                res = true;
                break;
            case MotionEvent.ACTION_UP:
                onClickHeaderListener.onClick(v);
                break;
            case MotionEvent.ACTION_MOVE:
                if (TouchHelper.containsViewArea(v, me)) {
                    e = null;
                }
                break;
            default:
                break;

            }

            // forward the touch to the fold button so it shows its pressed animation
            if (!container.isEditRecentMode()) {
                // Skipped in edit-recent mode, when the recent group's fold button is invisible.
                viewGroup.findViewById(R.id.line_friends_list_fold_button).onTouchEvent(e);
            }

            return res;
        }
    };
}
