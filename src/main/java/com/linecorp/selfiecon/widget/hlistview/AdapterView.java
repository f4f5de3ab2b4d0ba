package com.linecorp.selfiecon.widget.hlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of the horizontal list: a ViewGroup whose children show a window of an adapter's items,
 * starting at the first visible position, and which reports taps on them.
 */
public abstract class AdapterView<T extends Adapter> extends ViewGroup {

    /**
     * Called when an item of the list is tapped.
     */
    public interface OnItemClickListener {
        /**
         * @param parent the list that was tapped
         * @param view the item view that was tapped
         * @param position its position in the adapter
         * @param id its row id in the adapter
         */
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    /**
     * Adapter position of the first child.
     */
    protected int mFirstPosition = 0;

    private OnItemClickListener mOnItemClickListener;

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setAdapter(T adapter);

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Plays the click sound and calls the item click listener, if one is set.
     *
     * @return true if a listener was called
     */
    public boolean performItemClick(View view, int position, long id) {
        if (mOnItemClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            mOnItemClickListener.onItemClick(this, view, position, id);
            return true;
        }
        return false;
    }

    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    public int getLastVisiblePosition() {
        return mFirstPosition + getChildCount() - 1;
    }
}
