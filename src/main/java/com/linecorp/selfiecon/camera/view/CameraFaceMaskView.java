/*
 * Draws an overlay above the camera preview with transparent holes showing where the face goes, in
 * one of three modes picked from a sticker. In each mode an offscreen layer is filled with paintBg
 * and shape paths are erased from it with a CLEAR transfer mode. Head-shot mode can also draw a
 * hair bitmap on top of the layer. Paths depend on the view size, so onSizeChanged builds the
 * monkey path and the default face rect, stored into the model, and replays hair and face items
 * received before the first size. setModel must be called before the first size change, and a mode
 * must be set through updateMask or a changeTo method before the first draw.
 */
package com.linecorp.selfiecon.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.linecorp.selfiecon.camera.controller.HeadShotHelper;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.camera.model.FaceInfo;
import com.linecorp.selfiecon.camera.model.headshot.HeadShotItem;
import com.linecorp.selfiecon.core.controller.JsonResourceLoader;
import com.linecorp.selfiecon.core.model.FixedShapeContainer;
import com.linecorp.selfiecon.core.model.GabalHairType;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.serverapi.FixedShapeListApi;
import com.linecorp.selfiecon.storage.preference.DebugModePreference;
import com.linecorp.selfiecon.utils.graphic.GraphicUtils;

import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class CameraFaceMaskView extends ImageView {
	protected static final LogObject LOG = LogTag.LOG_CAMERA;

	/**
	 * These fractions become paint alphas by truncation, e.g. 0.9 gives 229, 0.7 gives 178 and 0.1
	 * gives 25.
	 */
	private static final float HEADSHOT_MASK_ALPHA = 0.9f;
	private static final float MONKEY_MASK_ALPHA = 0.7f;
	private static final float MONKEY_MASK_FAILED_ALPHA = 0.1f;

	private static final int COLOR_FACE_DETECTION_SUCCESS = Color.WHITE;
	private static final int COLOR_FACE_DETECTION_FAIL = 0xff8b8b;

	/**
	 * CLEAR erases destination pixels wherever the source shape covers them, whatever the source
	 * color.
	 */
	private static Xfermode XFERMODE_CLEAR = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

	/**
	 * Its transparent color doesn't matter once the CLEAR mode is set; it only marks which pixels
	 * get erased.
	 */
	private Paint paintTransparent;
	private Paint paintBg;
	private Paint paintFaceSuccess;
	private Paint paintFaceFail;
	private Path faceMonkeyPath;
	private Path fixedShapePath;
	private RectF defaultMonkeyMaskRect;
	private Path hairPath;
	private Path facePath;
	private RectF saveLayerRect;
	private int cameraBottomButtonsLayerHeight;

	/**
	 * Hair and face items that arrive before the first size change are kept here; onSizeChanged
	 * replays them only when both are set.
	 */
	private HeadShotItem mHairItem;

	private HeadShotItem mFaceItem;

	/**
	 * The fixed shape looked up by name; onSizeChanged rebuilds its path whenever the size
	 * changes.
	 */
	private HeadShotItem fixedShape;

	/**
	 * Set on the first real size change and never cleared; until then the item setters only store
	 * their arguments.
	 */
	private boolean sizeChanged;

	private CameraModel model;

	Paint debugPaint = new Paint();

	/**
	 * In monkey mode, selects the outline paint and the overlay's color and alpha.
	 */
	private boolean faceDetectSuccess = true;

	/**
	 * Read only by the debug drawing in onDraw.
	 */
	FaceInfo faceInfo;

	public CameraFaceMaskView(Context context) {
		super(context);
		init();
	}

	public CameraFaceMaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CameraFaceMaskView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setModel(CameraModel model) {
		this.model = model;
	}

	public enum MASK_MODE {
		MONKEY, HEAD_SHOT, FIXED_SHAPE;
	}

	private MASK_MODE maskMode;
	Bitmap headShotBitmap;
	/**
	 * Used only when a hair item has gabalHair: the bitmap region in headShotSrcRect is stretched
	 * onto headShotDstRect.
	 */
	RectF headShotDstRect;
	Rect headShotSrcRect;

	private void init() {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		faceMonkeyPath = new Path();
		fixedShapePath = new Path();
		hairPath = new Path();
		facePath = new Path();
		defaultMonkeyMaskRect = new RectF();
		saveLayerRect = new RectF();

		paintBg = new Paint();
		paintBg.setColor(Color.BLACK);
		paintBg.setAlpha((int) (255 * MONKEY_MASK_ALPHA));

		paintTransparent = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		paintTransparent.setStyle(Paint.Style.FILL_AND_STROKE);
		paintTransparent.setColor(Color.TRANSPARENT);

		paintFaceSuccess = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		paintFaceSuccess.setStyle(Paint.Style.STROKE);
		paintFaceSuccess.setStrokeWidth(GraphicUtils.dipsToPixels(1.5f));
		paintFaceSuccess.setColor(COLOR_FACE_DETECTION_SUCCESS);

		paintFaceFail = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		paintFaceFail.setStyle(Paint.Style.STROKE);
		paintFaceFail.setStrokeWidth(GraphicUtils.dipsToPixels(1.5f));
		paintFaceFail.setColor(Color.RED);

		cameraBottomButtonsLayerHeight = GraphicUtils.dipsToPixels(76);
		cameraBottomButtonsLayerHeight = 0;
		if (AppConfig.isDebug()) {
			debugPaint.setColor(Color.RED);
			debugPaint.setStyle(Paint.Style.STROKE);
			debugPaint.setStrokeWidth(3);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Paths are rebuilt only on a real size change, while saveLayerRect is always reset to the
		// full view.
		if (w != oldw || h != oldh) {
			// The first entry of the face mask list supplies the monkey mask shape, so that list
			// must not be empty.
			HeadShotItem headShotItem = JsonResourceLoader.getInstance().getFaceMaskList().get(0);
			RectF rect = new RectF(0, 0, w, h);
			rect = HeadShotHelper.calcHeadShotRectInMaskView(rect);
			HeadShotHelper.buildHeadShotPath(headShotItem, rect, faceMonkeyPath);

			// Rebuilt here with the new size; changeToFixedShapeMask builds it once the view has a
			// size.
			if (fixedShape != null) {
				HeadShotHelper.buildHeadShotPath(fixedShape, rect, fixedShapePath);
			}

			// Also relies on model having been set, which this view never does itself.
			model.setDefaultFaceRect(HeadShotHelper.calcDefaultFaceRectInMaskView(new RectF(0, 0, w, h)));
			// Stores the monkey path's exact bounds in defaultMonkeyMaskRect.
			faceMonkeyPath.computeBounds(defaultMonkeyMaskRect, true);

			if (sizeChanged == false) {
				sizeChanged = true;
				if (mHairItem != null && mFaceItem != null) {
					setHeadShotHairItem(mHairItem);
					setHeadShotFaceItem(mFaceItem);
				}
			}
			LOG.info(String.format("onSizeChanged w:%d h:%d", w, h));
		}
		saveLayerRect.set(0, 0, w, h);
	}

	public void updateMask(final StickerModel stickerModel) {
		// isHeadShot is checked first, so it wins when a sticker also reports a fixed head shot.
		if (stickerModel.isHeadShot()) {
			changeToHeadshotMask();
		} else if (stickerModel.isFixedHeadShot()) {
			changeToFixedShapeMask(stickerModel.getCoreData().fixedShapes);
		} else {
			changeToMonkeyMask();
		}
	}

	public void changeToMonkeyMask() {
		maskMode = MASK_MODE.MONKEY;
		// Only the alpha changes here; paintBg keeps its current color until setFaceDetectSuccess
		// sets one.
		paintBg.setAlpha((int) (255 * MONKEY_MASK_ALPHA));
		invalidate();
	}

	public void changeToHeadshotMask() {
		maskMode = MASK_MODE.HEAD_SHOT;

		paintBg.setColor(Color.WHITE);
		paintBg.setAlpha((int) (255 * HEADSHOT_MASK_ALPHA));
		invalidate();
	}

	public void changeToFixedShapeMask(List<String> fixedShapeNames) {
		maskMode = MASK_MODE.FIXED_SHAPE;
		// Only the first name is used, so the list must be non-empty.
		final String fixedShapeName = fixedShapeNames.get(0);
		// If no item matches the name, fixedShape becomes null and fixedShapePath keeps its
		// previous contents.
		FixedShapeContainer fixedShapeContainer = FixedShapeListApi.getInstance().getContainer();
		fixedShape = fixedShapeContainer.getFixedShapeItem(fixedShapeName);
		// Before the first size the path is left for onSizeChanged to build.
		if (sizeChanged && fixedShape != null) {
			RectF rect = HeadShotHelper.calcHeadShotRectInMaskView(new RectF(0, 0, getWidth(), getHeight()));
			HeadShotHelper.buildHeadShotPath(fixedShape, rect, fixedShapePath);
		}
		invalidate();
	}

	public void setFaceDetectSuccess(boolean success) {
		faceDetectSuccess = success;
		// In the other modes the flag is just stored and paintBg stays unchanged.
		if (maskMode == MASK_MODE.MONKEY) {
			if (faceDetectSuccess) {
				paintBg.setColor(Color.WHITE);
				paintBg.setAlpha((int) (255 * MONKEY_MASK_ALPHA));
			} else {
				paintBg.setColor(COLOR_FACE_DETECTION_FAIL);
				paintBg.setAlpha((int) (255 * MONKEY_MASK_FAILED_ALPHA));
			}
		}
		invalidate();
	}

	public void setHeadShotHairItem(HeadShotItem hairItem) {
		if (sizeChanged == false) {
			this.mHairItem = hairItem;
		} else {
			RectF faceRect = new RectF(0, 0, getWidth(), getHeight());
			faceRect = HeadShotHelper.calcHeadShotRectInMaskView(faceRect);

			// Gabal hair is drawn as a resource bitmap chosen by the item's name; hairPath is
			// emptied so no hair-shaped hole is cut.
			if(hairItem.gabalHair) {
				headShotSrcRect = new Rect(0, 0, 640, 852);
				headShotDstRect = faceRect;
				hairPath.reset();
				GabalHairType gabalHairType = GabalHairType.find(hairItem.name);
				headShotBitmap = BitmapFactory.decodeResource(getResources(), gabalHairType.getResourceId());
				invalidate();
			} else {
				// Dropping the bitmap stops onDraw from drawing an earlier gabal hair over the
				// path-based mask.
				headShotBitmap = null;

				HeadShotHelper.buildHeadShotPath(hairItem, faceRect, hairPath);

				invalidate();
			}
		}
	}

	public void setHeadShotFaceItem(HeadShotItem faceItem) {
		if (sizeChanged == false) {
			this.mFaceItem = faceItem;
		} else {
			RectF faceRect = new RectF(0, 0, getWidth(), getHeight());
			faceRect = HeadShotHelper.calcHeadShotRectInMaskView(faceRect);

			HeadShotHelper.buildHeadShotPath(faceItem, faceRect, facePath);
			invalidate();
		}
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int saveCount;
		// Each mode draws into its own layer so CLEAR erases only the overlay just drawn;
		// restoreToCount then composites the holed overlay onto the view.
		switch (maskMode) {
			case MONKEY:
				saveCount = canvas.saveLayer(saveLayerRect, null, Canvas.ALL_SAVE_FLAG);
				canvas.drawPaint(paintBg);
				paintTransparent.setXfermode(XFERMODE_CLEAR);
				canvas.drawPath(faceMonkeyPath, paintTransparent);

				// The outline is drawn after the erase, so the stroke sits on the edge of the hole
				// and is not cleared.
				if (faceDetectSuccess) {
					canvas.drawPath(faceMonkeyPath, paintFaceSuccess);
				} else {
					canvas.drawPath(faceMonkeyPath, paintFaceFail);
				}

				canvas.restoreToCount(saveCount);
				break;
			case FIXED_SHAPE:
				saveCount = canvas.saveLayer(saveLayerRect, null, Canvas.ALL_SAVE_FLAG);
				canvas.drawPaint(paintBg);
				paintTransparent.setXfermode(XFERMODE_CLEAR);
				canvas.drawPath(fixedShapePath, paintTransparent);
				canvas.drawPath(fixedShapePath, paintFaceSuccess);

				canvas.restoreToCount(saveCount);
				break;

			case HEAD_SHOT:

				if (hairPath != null && facePath != null) {
					saveCount = canvas.saveLayer(saveLayerRect, null, Canvas.ALL_SAVE_FLAG);
					canvas.drawPaint(paintBg);
					paintTransparent.setXfermode(XFERMODE_CLEAR);
					canvas.drawPath(hairPath, paintTransparent);
					canvas.drawPath(facePath, paintTransparent);

					canvas.restoreToCount(saveCount);

					// Drawn after the layer is restored, so the hair bitmap sits above the mask
					// and is never erased.
					if(headShotBitmap != null) {
						canvas.drawBitmap(headShotBitmap, headShotSrcRect, headShotDstRect, null);
					}

					break;
				}

				return;
		}

		// Reached after the break of every mode: the default face search area is outlined in red
		// and the last detected face in green.
		if(AppConfig.isDebug()) {
			if (DebugModePreference.instance().isShowFaceSkinRect()) {
				// draw search area
				debugPaint.setColor(Color.RED);
				canvas.drawRect(model.getDefaultFaceRect(), debugPaint);

				if(faceInfo != null) {
					debugPaint.setColor(Color.GREEN);
					canvas.drawRect(faceInfo.faceRect, debugPaint);
				}
			}
		}
	}

	/**
	 * Does not invalidate; the new rect appears at the next redraw.
	 */
	public void setFaceDetectInfo(FaceInfo faceInfo) {
		this.faceInfo = faceInfo;
	}
}
