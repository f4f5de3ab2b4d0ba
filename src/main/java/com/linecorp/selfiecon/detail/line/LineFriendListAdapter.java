/*
 * Supplies the rows of an expandable list of LINE friends and groups. Group counts, header text,
 * user lists and send states all come from a LineFriendListContainer, and the adapter only builds
 * and recycles views. Headers are bound through GroupViewHolder and setHeaderViewProperties, and a
 * group with no children is swapped for an empty placeholder layout. Child rows flow through
 * getChildView, setItemViewProperties, setItemViewState and startWheelAnimation, which turn a
 * user's SendState into button text, colour, enabled flag and spinner. The send, header and edit
 * listeners are stored fields read at bind time, so a listener set later reaches only rows bound
 * afterwards.
 */
package com.linecorp.selfiecon.detail.line;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.line.LineFriendListContainer;
import com.linecorp.selfiecon.line.SendState;
import com.linecorp.selfiecon.line.model.LineUser;
import com.linecorp.selfiecon.utils.ResourceUtils;
import com.linecorp.selfiecon.utils.TouchHelper;
import com.linecorp.selfiecon.utils.imageloader.ImageLoaderType;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;
import com.linecorp.selfiecon.widget.AutoResizeTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

import jp.quatenex.android.commons.lang.StringUtils;

public class LineFriendListAdapter extends BaseExpandableListAdapter {
    DisplayImageOptions displayImageOptions;
    private Activity owner;
    private LineFriendListContainer container;
    private LayoutInflater inflater;
    private View.OnClickListener onClickSendListener;
    private View.OnClickListener onClickHeaderListener;
    private View.OnClickListener onEditClickListener;

    public LineFriendListAdapter(Activity owner, LineFriendListContainer container) {
        this.owner = owner;
        this.container = container;
        inflater = LayoutInflater.from(owner);

        // The corner radius is half the thumbnail size and the margin is 0, so square thumbnails
        // render as circles; a 96px thumb gets a radius of 48.
        RoundedBitmapDisplayer rbd = new RoundedBitmapDisplayer((int) owner.getResources().getDimension(R.dimen.common_share_list_thumb_size) / 2, 0);

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.displayer(rbd);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        // Recycled ImageViews are cleared and show the default profile image while loading, so a
        // previous user's picture does not linger on a reused row.
        builder.resetViewBeforeLoading(true);
        builder.showImageOnLoading(R.drawable.send_img_user_profile);
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        displayImageOptions = builder.build();
    }

    public void setOnClickSendButtonListener(View.OnClickListener listener) {
        this.onClickSendListener = listener;
    }

    @Override
    public int getGroupCount() {
        return container.getGroupCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return container.getChildrenCount(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Items are not handed out through getGroup/getChild; the view methods read from the
        // container by position instead.
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are only positions and hasStableIds reports false, so the list cannot use them to
        // follow rows across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public void setOnClickHeaderListener(View.OnClickListener listener) {
        this.onClickHeaderListener = listener;
    }

    public void setOnEditClickListener(View.OnClickListener onEditClickListener) {
        this.onEditClickListener = onEditClickListener;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder viewHolder;
        // A recycled view with no tag is rebuilt from scratch; this covers the empty-group
        // placeholder, which is never given a GroupViewHolder.
        boolean hasTag = convertView != null && convertView.getTag() != null;
        if (hasTag) {
            viewHolder = (GroupViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.selfie_line_friends_list_header, null);
            viewHolder = new GroupViewHolder();
            viewHolder.textView = (TextView) convertView.findViewById(R.id.line_friends_list_header_title);
            viewHolder.foldButton = (ImageView) convertView.findViewById(R.id.line_friends_list_fold_button);
            viewHolder.editButton = (ImageView) convertView.findViewById(R.id.line_friends_list_edit_button);
            viewHolder.editDivider = convertView.findViewById(R.id.line_friends_list_edit_divider);
            convertView.setTag(viewHolder);
        }

        // Empty groups collapse to the placeholder layout, and the header view just inflated or
        // recycled is dropped after its tag is cleared.
        if (getChildrenCount(groupPosition) == 0) {
            if (convertView != null) {
                convertView.setTag(null);
            }
            convertView = inflater.inflate(R.layout.null_item, null);
        } else {
            viewHolder.groupPosition = groupPosition;
            setHeaderViewProperties(viewHolder, groupPosition, isExpanded);
            // Headers stop responding while searching or while the recent group is being edited.
            convertView.setEnabled(!container.state.searchMode && !container.isEditRecentMode());
            convertView.setOnTouchListener(onHeaderTouchListener);
        }
        return convertView;
    }

    private void setHeaderViewProperties(GroupViewHolder holder, int groupPosition, boolean isExpanded) {
        int resId = (isExpanded) ? R.drawable.send_icon_fold1 : R.drawable.send_icon_fold2;
        // Edit styling applies only to the recent group in edit-recent mode: the title becomes the
        // edit string, the button shows the OK icon and the fold arrow is hidden.
        boolean editApplied = container.isRecentGroup(groupPosition) && container.isEditRecentMode();
        holder.textView.setText(editApplied ? ResourceUtils.getStringById(R.string.edit) : container.getHeaderText(groupPosition));
        holder.foldButton.setImageResource(resId);
        holder.editButton.setOnClickListener(onEditClickListener);
        holder.editDivider.setVisibility(container.isRecentGroup(groupPosition) && !container.isEditRecentMode() ? View.VISIBLE : View.INVISIBLE);
        holder.editButton.setImageResource(editApplied ? R.drawable.send_btn_ok : R.drawable.send_icon_setting);
        float unitSize = ResourceUtils.getDimension(R.dimen.unit_dp);
        int endPadding = (int) ResourceUtils.getDimension(R.dimen.detail_line_horizontal_margin);
        // unitSize is pixels per dp, so at 3.0 the left padding is 30px and the right is 42px, or
        // the horizontal margin while editing.
        holder.editButton.setPadding((int) (10 * unitSize), 0, editApplied ? endPadding : (int) (14 * unitSize), 0);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.editButton.getLayoutParams();
        if (editApplied) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            // A verb of 0 removes the rule; because holders are recycled, the rule must be cleared
            // explicitly whenever a header leaves edit mode.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        }
        holder.editButton.setVisibility(container.isRecentGroup(groupPosition) ? View.VISIBLE : View.GONE);
        holder.foldButton.setVisibility(editApplied ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Returning true on ACTION_DOWN keeps the gesture coming to this header; on release the header
     * listener fires. A copy of each event except in-bounds moves is replayed on the fold button
     * so it shows press feedback, unless edit-recent mode is on.
     */
    private View.OnTouchListener onHeaderTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getActionMasked();
            ViewGroup v = (ViewGroup) view;
            MotionEvent motionEvent = MotionEvent.obtain(event);
            boolean result = false;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    result = true;
                    break;

                case MotionEvent.ACTION_UP:
                    // The header view is passed in, and its tag holds the GroupViewHolder with the
                    // current groupPosition.
                    onClickHeaderListener.onClick(v);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // moves inside the header are not forwarded to the fold button
                    if (TouchHelper.containsViewArea(v, event)) {
                        motionEvent = null;
                    }
                    break;
            }
            if (motionEvent != null && !container.isEditRecentMode()) {
                // ACTION_CANCEL also reaches this default path and is forwarded, letting the fold
                // button drop its pressed state.
                v.findViewById(R.id.line_friends_list_fold_button).onTouchEvent(motionEvent);
            }
            return result;
        }
    };

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.selfie_line_friends_list_item, null);
            viewHolder = new ChildViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.line_friends_list_profile_imageview);
            viewHolder.wheelView = (ImageView) convertView.findViewById(R.id.line_friends_list_profile_wheel_imageview);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.line_friends_list_profile_textview);
            viewHolder.lineIcon = (ImageView) convertView.findViewById(R.id.line_friends_list_line_icon);
            viewHolder.sendButton = (AutoResizeTextView) convertView.findViewById(R.id.line_friends_list_send_button);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChildViewHolder) convertView.getTag();
        }
        // Positions must be on the holder before setItemViewProperties runs, because that method
        // looks the user up again through them.
        viewHolder.groupPosition = groupPosition;
        viewHolder.childPosition = childPosition;
        List<LineUser> list = container.getList(groupPosition);
        viewHolder.user = list.get(childPosition);
        CharSequence name = container.getName(groupPosition, childPosition);
        String imageUrl = viewHolder.user.getThumbImgUrl();
        final SendState state = container.getState(viewHolder.user);
        // During edit-recent mode only rows of the recent group show EDIT_RECENT; rows in other
        // groups keep their own send state.
        final SendState modelState = container.isEditRecentMode() && container.isRecentGroup(groupPosition) ? SendState.EDIT_RECENT : state;

        setItemViewProperties(viewHolder, name, imageUrl, modelState);

        // Only the last child gets an 8dp bottom gap; other rows set 0 explicitly so a recycled
        // former last row loses its padding.
        int paddingBottom = isLastChild ? (int) ResourceUtils.getPixelFromDp(8) : 0;
        convertView.setPadding(0, 0, 0, paddingBottom);
        return convertView;
    }

    private void setItemViewProperties(ChildViewHolder holder, CharSequence name, String imageUrl, SendState modelState) {
        List<LineUser> list = container.getList(holder.groupPosition);
        LineUser user = list.get(holder.childPosition);
        boolean isGroup = user.isGroup;
        holder.textView.setText(name);
        holder.sendButton.setOnTouchListener(TouchHelper.dimTouchListener);
        holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, isGroup ? R.drawable.send_icon_group : 0, 0);
        holder.sendButton.setOnClickListener(onClickSendListener);

        // For a blank URL, any pending thumbnail load for this ImageView is cancelled before the
        // default image is set, so a late load for the row's previous user cannot overwrite it.
        if (StringUtils.isBlank(imageUrl)) {
            ImageLoader profileImageLoader = SelficonImageLoader.getInstance(ImageLoaderType.PNG_RESOURCE);
            profileImageLoader.cancelDisplayTask(holder.imageView);
            holder.imageView.setImageResource(isGroup ? R.drawable.send_img_group_profile : R.drawable.send_img_user_profile);
        } else {
            SelficonImageLoader.displayImage(ImageLoaderType.THUMB_CACHE, imageUrl, holder.imageView, displayImageOptions, null);
        }
        setItemViewState(holder, modelState);
    }

    public void setItemViewState(ChildViewHolder holder, SendState modelState) {
        // Rows in the profile group use the state's profileTextId rather than textId, and the
        // label is upper-cased.
        boolean allGroup = container.isProfileGroup(holder.groupPosition);
        boolean done = modelState == SendState.SUCCESS_DONE;
        holder.lineIcon.setVisibility(done ? View.VISIBLE : View.GONE);
        holder.sendButton.setText(owner.getResources().getString(allGroup ? modelState.profileTextId : modelState.textId).toUpperCase());
        // In edit-recent mode the button is enabled exactly for rows of the recent group, whatever
        // the send state; otherwise the state decides.
        holder.sendButton.setEnabled(container.isEditRecentMode() ? container.isRecentGroup(holder.groupPosition) : modelState.enabled);
        // textColor is a colour string; Color.parseColor throws IllegalArgumentException if it
        // cannot parse it.
        holder.sendButton.setTextColor(Color.parseColor(modelState.textColor));
        holder.wheelView.setImageResource(modelState.wheelResId);
        startWheelAnimation(holder.wheelView, modelState.wheelAnimation);
    }

    /**
     * The spinner turns 2000 degrees every 5 seconds at constant speed (400 degrees per second)
     * around its centre and restarts forever; clearing it matters because a recycled row may still
     * carry a running animation.
     */
    private void startWheelAnimation(ImageView iv, boolean isStart) {
        if (!isStart) {
            iv.clearAnimation();
        } else {
            android.view.animation.Animation anim = new RotateAnimation(0, 2000, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setFillAfter(true);
            anim.setInterpolator(new LinearInterpolator());
            anim.setDuration(5 * 1000);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.RESTART);
            iv.startAnimation(anim);
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * groupPosition is rewritten on every non-empty header bind, so a listener reading the tag
     * sees the header's current group.
     */
    public class GroupViewHolder {
        public TextView textView;
        public ImageView foldButton;
        public ImageView editButton;
        public View editDivider;
        public int groupPosition;
        public int childPosition;
        public LineFriendListContainer.ModelState modelState = null;
    }

    /**
     * The views created here are placeholders; getChildView replaces each with the view found in
     * the inflated row before use.
     */
    public class ChildViewHolder {
        public LineFriendListContainer.ModelState modelState = null;
        public ImageView imageView = new ImageView(owner);
        public ImageView wheelView = new ImageView(owner);
        public TextView textView = new TextView(owner);
        public ImageView lineIcon = new ImageView(owner);
        public AutoResizeTextView sendButton = new AutoResizeTextView(owner);
        public LineUser user;
        public int groupPosition;
        public int childPosition;
    }
}
