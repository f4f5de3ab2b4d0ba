/*
 * Rotates every child by -90 degrees and shifts it down by this layout's height, so children are
 * drawn on their side and still fill the box. The inverse of that matrix is kept and applied to
 * each touch point before normal dispatch, so children get coordinates in their own unrotated
 * space. Measuring swaps the width and height specs for children, and then swaps their largest
 * sizes when sizing itself.
 */
package com.linecorp.lineselfie.android.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import java.util.HashMap;

/**
 * Lays out its children rotated by -90 degrees and maps touch events back accordingly.
 */
public class LandscapedFrameLayout extends FrameLayout {

    /**
     * Holds a copy of each matrix after rotation, keyed by the matrix object, so a matrix that
     * still holds rotated values is not rotated twice.
     */
    HashMap<Matrix, Matrix> transformedMap = new HashMap<Matrix, Matrix>();

    /**
     * Holds the inverse of the last matrix rotated in getChildStaticTransformation, which is
     * shared by every child for touch mapping.
     */
    private Matrix matrix = new Matrix(); // to inverse point when dispatch touch event.
    private float[] points = new float[2]; // to calculate point when dispatch touch event.

    public LandscapedFrameLayout(Context context) {
        super(context);
        setStaticTransformationsEnabled(true);
    }

    public LandscapedFrameLayout(Context context, int layoutDirection) {
        super(context);
        setStaticTransformationsEnabled(true);
    }

    public LandscapedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        final Matrix mat = t.getMatrix();

        // Rotation happens only when this matrix object is new or no longer equals its stored
        // rotated copy.
        if (!transformedMap.containsKey(mat) || !mat.equals(transformedMap.get(mat))) {

            // Point (x, y) becomes (y, -x) and then (y, H - x) with H the height, so child point
            // (10, 0) lands at (0, H - 10).
            mat.postRotate(-90);
            mat.postTranslate(0, getHeight());

            mat.invert(matrix);
            t.setTransformationType(Transformation.TYPE_MATRIX);

            transformedMap.put(mat, new Matrix(mat));
        }
        // Returning true makes the framework apply t to every child.
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event is changed in place. The inverse maps screen (X, Y) to child (H - Y, X), so a
        // touch at (5, H) reaches the child at (0, 5).
        mapEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private void mapEvent(MotionEvent ev) {
        points[0] = ev.getX();
        points[1] = ev.getY();
        matrix.mapPoints(points);
        ev.setLocation(points[0], points[1]);
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        // The dirty rect is replaced with this whole view, because the child reports it in
        // unrotated coordinates.
        getDrawingRect(dirty);
        return super.invalidateChildInParent(location, dirty);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(heightMeasureSpec, widthMeasureSpec);

        int maxWidth = 0;
        int maxHeight = 0;
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final int childW = child.getMeasuredWidth();
            final int childH = child.getMeasuredHeight();
            if (maxWidth < childW) {
                maxWidth = childW;
            }
            if (maxHeight < childH) {
                maxHeight = childH;
            }
        }

        final MeasureSpecMode widthMode =
                MeasureSpecMode.getMode(MeasureSpec.getMode(widthMeasureSpec));
        final MeasureSpecMode heightMode =
                MeasureSpecMode.getMode(MeasureSpec.getMode(heightMeasureSpec));

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Wrap-like modes take the swapped child sizes, but EXACTLY keeps the spec size, so
        // children of at most 300 by 100 give a width of 100 and a height of 300.
        if ((widthMode == MeasureSpecMode.AT_MOST) || (widthMode == MeasureSpecMode.UNSPECIFIED)) {
            measuredWidth = maxHeight;
        }
        if ((heightMode == MeasureSpecMode.AT_MOST) || (heightMode == MeasureSpecMode.UNSPECIFIED)) {
            measuredHeight = maxWidth;
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    enum MeasureSpecMode {
        AT_MOST(MeasureSpec.AT_MOST),
        EXACTLY(MeasureSpec.EXACTLY),
        UNSPECIFIED(MeasureSpec.UNSPECIFIED),
        UNKOWN(-1),
        ;

        private int type;

        private MeasureSpecMode(int type) {
            this.type = type;
        }

        /**
         * Any mode int that matches no constant returns UNKOWN.
         */
        static MeasureSpecMode getMode(int measuerSpec) {
            for (MeasureSpecMode mode : values()) {
                if (mode.type == measuerSpec) {
                    return mode;
                }
            }
            return UNKOWN;
        }
    }
}
