/*
 * Shows its children turned a quarter turn counterclockwise. Measuring swaps the width and height
 * specs, and a static child transformation rotates each child and shifts it into the layout's
 * bounds. Touch events are mapped back through the inverse of that transform before dispatch. The
 * inverse sits in one field shared by all children and is written in getChildStaticTransformation,
 * so until a child has been transformed, touches pass through an identity matrix.
 */
package com.linecorp.selfiecon.widget;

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

public class LandscapedFrameLayout extends FrameLayout {

    /**
     * Holds copies of matrices already rotated, keyed by the matrix itself, so a matrix is rotated
     * only when it is absent or no longer equals its stored copy.
     */
    HashMap<Matrix, Matrix> transformedMap = new HashMap<Matrix, Matrix>();
    /**
     * Inverse of the latest child transform, which mapEvent uses to turn layout touch coordinates
     * into child coordinates.
     */
    private Matrix matrix = new Matrix();
    private float[] points = new float[2];

    /**
     * Measures children with swapped width/height specs, since they are drawn rotated by 90 degrees.
     *
     * @param widthMeasureSpec  Horizontal space requirements as imposed by the parent
     * @param heightMeasureSpec Vertical space requirements as imposed by the parent
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A child's width is measured against this layout's height spec and its height against the
        // width spec, so a child 300 wide and 100 tall fills a 100 by 300 area once rotated.
        measureChildren(heightMeasureSpec, widthMeasureSpec);
        int maxWidth = 0;
        int maxHeight = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            int vWidth = view.getMeasuredWidth();
            int vHeight = view.getMeasuredHeight();

            if (maxWidth < vWidth) {
                maxWidth = vWidth;
            }
            if (maxHeight < vHeight) {
                maxHeight = vHeight;
            }

        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
        // Unless the width is EXACTLY, it becomes the tallest child's height, which is 100 in the
        // example above.
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
            widthMeasureSize = maxHeight;
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);
        // Likewise the height becomes the widest child's width, which is 300 in the example.
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            heightMeasureSize = maxWidth;
        }
        setMeasuredDimension(widthMeasureSize, heightMeasureSize);

    }

    enum MeasureSpecMode {
        AT_MOST(MeasureSpec.AT_MOST),
        EXACTLY(MeasureSpec.EXACTLY),
        UNSPECIFIED(MeasureSpec.UNSPECIFIED),
        UNKOWN(-1);

        private int type;

        MeasureSpecMode(int type) {
            this.type = type;
        }

        /**
         * Returns the constant whose type equals the given value, or UNKOWN when none does.
         */
        static MeasureSpecMode getMode(int measuerSpec) {
            for (MeasureSpecMode mode : MeasureSpecMode.values()) {
                if (mode.type == measuerSpec) {
                    return mode;
                }
            }
            return UNKOWN;
        }
    }


    public LandscapedFrameLayout(Context context) {
        super(context);

        setStaticTransformationsEnabled(true);
    }

    public LandscapedFrameLayout(Context context, int rotation) {
        super(context);

        setStaticTransformationsEnabled(true);
    }

    public LandscapedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setStaticTransformationsEnabled(true);
    }

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		Matrix mat = t.getMatrix();

		if (!transformedMap.containsKey(mat) || !mat.equals(transformedMap.get(mat))) {
			// Rotating by -90 degrees maps a child point (x, y) to (y, -x), and translating by the
			// layout height moves it back on screen, so a child's top-left corner lands at the
			// layout's bottom-left.
			mat.postRotate(-90);
			mat.postTranslate(0, getHeight());
			// 정상적인 View <-> 변형된 View 사이의 touch이벤트 좌표를 매핑하기 위한 역행렬 연산
			mat.invert(matrix);

			t.setTransformationType(Transformation.TYPE_MATRIX);

			transformedMap.put(mat, new Matrix(mat));
		}

		return true;
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The event is changed in place before super dispatches it.
        mapEvent(event);
        return super.dispatchTouchEvent(event);
    }

    private void mapEvent(MotionEvent event) {
        points[0] = event.getX();
        points[1] = event.getY();
        matrix.mapPoints(points);

        event.setLocation(points[0], points[1]);
    }

    @Override
    public ViewParent invalidateChildInParent(final int[] location, final Rect dirty) {
        // Expand the dirty region to this view's whole drawing rect
        getDrawingRect(dirty);
        return super.invalidateChildInParent(location, dirty);
    }
}
