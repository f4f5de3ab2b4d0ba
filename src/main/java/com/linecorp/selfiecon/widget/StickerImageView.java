package com.linecorp.selfiecon.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.edit.model.SavedStampInfo;
import com.linecorp.selfiecon.edit.stamp.StampType;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a finished sticker and reports taps on its faces. The face areas come from the sticker's
 * saved face stamps, in the fixed 640-unit sticker space that spans the image's width.
 */
public class StickerImageView extends ImageView {

    /**
     * Touch callbacks; set with the model in applyStickerModel.
     */
    public interface OnFaceClickListener {
        /** A single tap inside one of the face areas. */
        public void onFaceClick();

        /** A long press anywhere on the view. */
        public void onLongPress();

        /** The finger left the view (lifted or the touch was taken away). */
        public void onUp();
    }

    private static final float FIXED_640_LENGTH = 640f;
    /**
     * Side, in 640 units, of the square a face of scale 1 covers (the size the camera's face
     * guides use).
     */
    private static final float FACE_AREA_LENGTH = 360f;

    private final List<RectF> faceAreas = new ArrayList<RectF>();
    private OnFaceClickListener onFaceClickListener;
    private final GestureDetector gestureDetector;

    private final Matrix inverseMatrix = new Matrix();
    private final float[] point = new float[2];

    public StickerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (isOnFace(e.getX(), e.getY())) {
                    onFaceClickListener.onFaceClick();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onFaceClickListener.onLongPress();
            }
        });
    }

    /**
     * A null model clears the face areas and a null listener turns the touch handling off.
     */
    public void applyStickerModel(StickerModel stickerModel, OnFaceClickListener listener) {
        onFaceClickListener = listener;
        faceAreas.clear();
        if (stickerModel == null) {
            return;
        }
        for (int i = 0; i < stickerModel.getFaceCount(); i++) {
            SavedStampInfo faceInfo = stickerModel.getItemData().getSavedStampInfo(StampType.FACE, i);
            float half = FACE_AREA_LENGTH * faceInfo.scale / 2;
            faceAreas.add(new RectF(faceInfo.center.xPos - half, faceInfo.center.yPos - half,
                    faceInfo.center.xPos + half, faceInfo.center.yPos + half));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onFaceClickListener == null) {
            return super.onTouchEvent(event);
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            onFaceClickListener.onUp();
        }
        return true;
    }

    /**
     * Maps a view point through the image matrix back onto the drawable, then into 640 units.
     */
    private boolean isOnFace(float x, float y) {
        // The listener is only set along with a sticker bitmap, so a drawable is there.
        Drawable drawable = getDrawable();
        getImageMatrix().invert(inverseMatrix);
        point[0] = x - getPaddingLeft();
        point[1] = y - getPaddingTop();
        inverseMatrix.mapPoints(point);

        float to640 = FIXED_640_LENGTH / drawable.getIntrinsicWidth();
        float x640 = point[0] * to640;
        float y640 = point[1] * to640;
        for (RectF area : faceAreas) {
            if (area.contains(x640, y640)) {
                return true;
            }
        }
        return false;
    }
}
