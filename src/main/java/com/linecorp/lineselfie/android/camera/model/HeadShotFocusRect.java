package com.linecorp.lineselfie.android.camera.model;

import android.graphics.Rect;
import android.graphics.RectF;

import com.linecorp.lineselfie.android.edit.stamp.StampController;

import java.util.HashMap;

/**
 * Face focus rectangles for each headshot asset. They sit in a 640x852 reference frame and are
 * stored as left, top, right, bottom.
 */
public class HeadShotFocusRect {
	/**
	 * Static, so the table is built once and shared by every instance.
	 */
	private static HashMap<String, RectF> focusRect;

	private void initData() {
		focusRect = new HashMap<String, RectF>();


		// 640,853에 정확히 되게 만들었다. 640안에서 영역이 어느정도 인지. -> 특히 넓이. 크기
		// 나중에 편집화면에서 사이즈를 알면 그에 따라 centerX, centerY를 설정한다.
		// 위치는 이미지 전체를 커버한다 가정하고 그 넓이 중 어느 정도 크기로 스티커를 만들지 결정한다.
		// - 가정할 점은 가로 세로 다 넘치는 문제.

		initFocusRect();
	}

	private void initFocusRect() {
		//왼쪽상단, 오른쪽 하단점.
		focusRect.put("head_man_1", new RectF(135, 128, 499, 656));
		focusRect.put("head_man_2", new RectF(128, 111, 508, 656));
		focusRect.put("head_man_3", new RectF(114, 109, 523, 656));
		focusRect.put("head_man_4", new RectF(139, 69, 502, 656));
		focusRect.put("head_man_5", new RectF(93, 94, 543, 656));

		focusRect.put("head_woman_1", new RectF(71, 127, 574, 805));
		focusRect.put("head_woman_2", new RectF(40, 132, 596, 816));
		focusRect.put("head_woman_3", new RectF(97, 131, 536, 656));
		focusRect.put("head_woman_4", new RectF(112, 131, 523, 657));
		focusRect.put("head_woman_5", new RectF(88, 118, 549, 656));
		
		
	}

	/**
	 * 640, 852 기준.
	 * @param headShotItemName asset directory 명 임.
	 */
	public RectF getRectFixed640(String headShotItemName) {
		// Lazy init through any instance. convertForEdit creates a throwaway instance just to
		// reach it.
		if (focusRect == null) {
			initData();
		}

		// Returns a copy, so callers can change it without touching the table.
		RectF rect = new RectF();
		rect.set(focusRect.get(headShotItemName));

		return rect;
	}
	
	
	
	//스크린의 프리뷰 이미지 크기를 받아서 이 선에 맞게 얼굴 FOCUS영역 구해줌.
	public static RectF getHeadShotFaceRectForScreen(RectF headShotRectInMaskView) {

		RectF defaultRect = new RectF();
		defaultRect.top = 200;
		defaultRect.left = 125;
		defaultRect.right = 515;
		defaultRect.bottom = 752;
		
		// Scales the default box by mask height over 852. A height of 426 gives 62.5, 100, 257.5,
		// 376.
		float rate = headShotRectInMaskView.height() / 852f;

		defaultRect.left *= rate;
		defaultRect.top *= rate;
		defaultRect.right *= rate;
		defaultRect.bottom *= rate;
		// Only the left edge of the mask is added. The top is not offset by the mask's top.
		defaultRect.offset(headShotRectInMaskView.left, 0);
		
		return defaultRect;
	}
	
	

	public static Rect convertForEdit(Rect rect, String headShotItemName) {
		HeadShotFocusRect headShotFocusRect = new HeadShotFocusRect();
		RectF focusRectFixed640 = headShotFocusRect.getRectFixed640(headShotItemName);


		float fixedRectWidth = focusRectFixed640.width();

		float newWidth = fixedRectWidth;
		float newHeight = focusRectFixed640.height();

		// Centers the result at the origin and replaces every incoming value. The cast happens
		// before halving, so odd sizes round toward zero.
		rect.left = (int)-newWidth / 2;
		rect.right = (int)newWidth / 2;

		rect.top = (int)-newHeight / 2;
		rect.bottom = (int)newHeight / 2;

		// 640 기준 영역의 세로 중심
		int centerY = (int)(focusRectFixed640.top + newHeight / 2);


		// Moves the box by the distance between the focus center and mid-height 426. For
		// head_man_1 the center is 392, the offset is -34, and the box runs from -298 to 230
		// before padding.
		int versJeans = centerY - 852 / 2;
		rect.offset(0, versJeans);

		// Grows every side by twice focusPadding.
		rect.inset(-StampController.focusPadding * 2, -StampController.focusPadding * 2);
		return rect;
	}

	public static RectF convertForEdit(RectF rect, String headShotItemName) {
		Rect r = new Rect();
		// The rounded values are thrown away, since the int overload overwrites every field. Only
		// this rect object receives the result.
		rect.round(r);

		rect.set(convertForEdit(r, headShotItemName));
		return rect;
	}

}
