/*
 * Keeps a process-wide table of focus rectangles, keyed by item name, and turns them into
 * rectangles for the screen and for editing. setItemFocusBounds fills the static map.
 * getRectFixed640 reads the map and falls back to a fixed rectangle for names never registered,
 * always handing out a fresh copy. convertForEdit unions the hair and face rectangles from that
 * lookup, centres the union on the origin and then shifts it vertically.
 * getHeadShotFaceRectForScreen does not use the map; it scales a fixed rectangle to the mask
 * view's height.
 */
package com.linecorp.selfiecon.camera.model.headshot;

import android.graphics.Rect;
import android.graphics.RectF;

import com.linecorp.selfiecon.edit.stamp.StampController;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.utils.graphic.GraphicUtils;

import java.util.HashMap;

import jp.quatenex.android.commons.lang.LogObject;

public class HeadShotFocusRect {
	protected static final LogObject LOG = LogTag.LOG_CORE;

	/**
	 * Shared by every instance and created lazily on the first set or get; entries are never
	 * replaced or removed.
	 */
	private static HashMap<String, Rect> focusRect = null;

	private static void initData() {
		focusRect = new HashMap<String, Rect>();
	}

	private void initFocusRectVer1() {
	}

	private void initFocusRect() {
	}

	public static void setItemFocusBounds(String itemName, RectF maskBounds) {
		if (focusRect == null) {
			initData();
		}
		// Only the first bounds registered for a name are kept, and later calls with the same name
		// are ignored. The float bounds are rounded to whole pixels and then shrunk on every side
		// by GraphicUtils.dipsToPixels(5). With a 10 px offset, a 100x100 mask becomes 80x80.
		if(focusRect.get(itemName) == null) {
			Rect bounds = new Rect();
			maskBounds.round(bounds);
			int offset = GraphicUtils.dipsToPixels(5);
			bounds.inset(offset, offset);
			focusRect.put(itemName, bounds);
		}
	}

	public Rect getRectFixed640(String headShotItemName) {
		if (focusRect == null) {
			initData();
		}

		if (focusRect.get(headShotItemName) == null) {
			initFocusRectVer1();
		}

		Rect rect = new Rect();

		if (focusRect.get(headShotItemName) == null) {
			LOG.warn("getRectFixed640 :" + headShotItemName);
			rect.set(135, 128, 499, 656);
		} else {
			// Copies into a new Rect so callers such as convertForEdit can change the result
			// without touching the stored entry.
			rect.set(focusRect.get(headShotItemName));
		}
		return rect;
	}

	//SCREEN 버전. 실제 화면에서의 사람 얼굴위치(Face Detection)
	public static RectF getHeadShotFaceRectForScreen(RectF headShotRectInMaskView) {
		RectF headShotFaceRectForScreen = new RectF();
		headShotFaceRectForScreen.top = 200.0f;
		headShotFaceRectForScreen.left = 125.0f;
		headShotFaceRectForScreen.right = 515.0f;
		headShotFaceRectForScreen.bottom = 752.0f;
		
		// Scales the fixed rectangle by mask height over 852. A 426 px tall mask gives 0.5,
		// turning the rectangle into (62.5, 100, 257.5, 376) before the horizontal shift.
		float scale = headShotRectInMaskView.height() / 852;
		headShotFaceRectForScreen.left *= scale;
		headShotFaceRectForScreen.top *= scale;
		headShotFaceRectForScreen.right *= scale;
		headShotFaceRectForScreen.bottom *= scale;
		headShotFaceRectForScreen.offset(headShotRectInMaskView.left, 0); // 상하 좌표는 offset을 주지 않는다 (중앙에 위치해야 하므로)
		return headShotFaceRectForScreen;
	}

	/**
	 * 
	 * @param inFocusRect 컨버팅하고 싶은 역삼각형 Rect
	 * @return headみ顔の位置をセンターほ置き、顔のサイズ為の正方形 Rect
	 */
	public static Rect convertForEdit(Rect inFocusRect, String hairItemName, String faceItemName) {
		HeadShotFocusRect h = new HeadShotFocusRect();
		Rect hairRectIn640 = h.getRectFixed640(hairItemName);
		Rect faceRectIn640 = h.getRectFixed640(faceItemName);
		Rect untiedRectIn640 = new Rect(hairRectIn640);
		untiedRectIn640.union(faceRectIn640);
		float width = untiedRectIn640.width();
		float height = untiedRectIn640.height();
		// The cast binds to -width before the integer division, so each half truncates toward zero
		// and the rectangle is centred on (0,0). With the fallback rectangle for both names, the
		// union is 364x528, giving (-182, -264, 182, 264).
		inFocusRect.left = (int) -width / 2;
		inFocusRect.right = (int) width / 2;
		inFocusRect.top = (int) -height / 2;
		inFocusRect.bottom = (int) height / 2;

		// 実際の顔の中心x座標（ヘッドショウバウンディング内の）
		int offsetX = 0;
		int faceCenterY = (int) (untiedRectIn640.top + height / 2.0f);
		// 画面中心の640座標
		int screenCenterInTemplate = (640 + 212) / 2;
		// Shifts by the union's centre minus 426. For the fallback rectangle the centre is
		// 128+264=392, so offsetY is -34.
		int offsetY = faceCenterY - screenCenterInTemplate;
		inFocusRect.offset(offsetX, offsetY);
		// The negative inset grows the rectangle outward by twice StampController.focusPadding on
		// each side.
		inFocusRect.inset(-StampController.focusPadding * 2, -StampController.focusPadding * 2);
		return inFocusRect;
	}

	/**
	 * 
	 * @param inFocusRect 컨버팅하고 싶은 역삼각형 RectF
	 * @return headみ顔の位置をセンターほ置き、顔のサイズ為の正方形 RectF
	 */
	public static RectF convertForEdit(RectF inFocusRect, String hairItemName, String faceItemName) {
		Rect rect = new Rect();
		inFocusRect.round(rect);
		// The rounded copy only serves as the output object, since the Rect overload overwrites
		// all four edges; the result is written back into the caller's RectF.
		inFocusRect.set(convertForEdit(rect, hairItemName, faceItemName));
		return inFocusRect;
	}
	

}
