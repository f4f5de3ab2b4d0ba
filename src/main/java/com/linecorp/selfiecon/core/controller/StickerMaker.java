/*
 * Composes sticker bitmaps, either full size or thumbnail, by layering a sticker's parts onto one
 * canvas: face, face mask, lower body, skin, upper skin, body, then the image balloon, the text
 * balloon, and an optional background and watermark. Face and skin bitmaps come from the shared
 * FilteredBitmapContainer when it holds them; other parts are loaded by name through
 * StickerResourceFactory. The async entry points queue work on one static single-thread executor,
 * fill container gaps from the file cache, call makeBig, and pass the result to a listener on that
 * worker thread. Porter-Duff modes on two shared Paint fields set the stacking order, so the order
 * of the draw calls decides what ends up in front.
 */
package com.linecorp.selfiecon.core.controller;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.SelfieApplication;
import com.linecorp.selfiecon.camera.controller.HeadShotHelper;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.common.graphics.PointF;
import com.linecorp.selfiecon.common.graphics.Size;
import com.linecorp.selfiecon.core.MemoryStrategy;
import com.linecorp.selfiecon.core.model.BalloonItem;
import com.linecorp.selfiecon.core.model.FaceJsonModel;
import com.linecorp.selfiecon.core.model.FilteredBitmapContainer;
import com.linecorp.selfiecon.core.model.ImageBalloonLocationType;
import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.core.model.StickerJsonModel430;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.core.model.StickerType;
import com.linecorp.selfiecon.edit.model.SavedStampInfo;
import com.linecorp.selfiecon.edit.stamp.StampType;
import com.linecorp.selfiecon.edit.text.TextStampHelper;
import com.linecorp.selfiecon.edit.text.TextStaticLayoutInfo;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.annotation.NotMainThread;
import com.linecorp.selfiecon.infra.jobs.StickerDownloadJob;
import com.linecorp.selfiecon.utils.RawImageFileCacherExImpl;
import com.linecorp.selfiecon.utils.RunnableSafely;
import com.linecorp.selfiecon.utils.TypefaceHelper;
import com.linecorp.selfiecon.utils.graphic.ImageUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.SafeBitmap;

public class StickerMaker {

	// fixed values
	public static final int IMAGE_SIZE = MemoryStrategy.getStickerSize();
	/**
	 * Sizes and margins are read from MemoryStrategy once, when the class loads. Face placement
	 * and the scaling from full size to thumbnail coordinates both depend on them.
	 */
	public static final int THUMB_IMAGE_SIZE = MemoryStrategy.getStickerThumbSize();

	public static final Rect FACE_IMAGE_MARGIN = MemoryStrategy.getFaceMargin();
	public static final Rect FACE_THUMB_IMAGE_MARGIN = MemoryStrategy.getFaceThumbMargin();

	public static final int FACE_SIZE = MemoryStrategy.getFaceSize();
	public static final int FACE_THUMB_SIZE = MemoryStrategy.getFaceThumbSize();

	private static final LogObject LOG = LogTag.LOG_CORE;

	/**
	 * One static 640x640 ARGB bitmap, passed as the last argument to every
	 * StickerResourceFactory.loadFileBitmap call in this class.
	 */
	private static Bitmap reusedBitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);

	/**
	 * A single worker thread, so async make requests run one at a time in the order they were
	 * submitted.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Watermark offsets in full-size pixels. drawWaterMark multiplies them by
	 * MemoryStrategy.getStickerImageScale() before using them.
	 */
	private static final int WATER_MARK_LEFT_MARGIN = 556;
	private static final int WATER_MARK_BOTTOM_MARGIN = 8;

	/**
	 * Holds the face, skin and upper-skin bitmaps per sticker type, face index and thumbnail flag.
	 * restoreFromFileCacherIfNeeded fills it, and the draw helpers read from it.
	 */
	private FilteredBitmapContainer container;

	/**
	 * Both paints filter and anti-alias bitmaps. Most helpers set an xfermode for a single draw
	 * and then reset it to null, so the next draw uses plain SRC_OVER compositing.
	 */
	private Paint paint;
	private Paint maskPaint;

	public StickerMaker() {
		container = FilteredBitmapContainer.getInstance();
		initPaint();
	}

	private void initPaint() {
		paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		maskPaint = new Paint();
		maskPaint.setFilterBitmap(true);
		maskPaint.setAntiAlias(true);

	}

	/**
	 * A null listener is allowed; the result is then dropped.
	 */
	private void notifyMakeCompleted(OnMakeCompletedListener listener, Bitmap bitmap) {
		if (listener != null) {
			listener.onMakeCompleted(bitmap);
		}
	}

	public interface OnMakeCompletedListener {
		void onMakeCompleted(Bitmap bitmap);
	}

	/**
	 * Runs on the executor: restores missing full-size bitmaps, then builds the sticker with no
	 * background, no watermark and isValid true. Any Exception is logged and the listener gets
	 * null. The listener is therefore still notified on failure, on the worker thread.
	 */
	public void makeBigValidationAsync(final StickerModel stickerModel, final OnMakeCompletedListener listener) {
		LOG.verbose(String.format("%s: makeBigValidationAsync(): %s", StickerMaker.class.getSimpleName(), stickerModel));
		final RawImageFileCacherExImpl fileCacher = FilterAdapter.getFileCacher();

		executor.execute(new Runnable() {

			@Override
			public void run() {
				restoreFromFileCacherIfNeeded(fileCacher, stickerModel, false);
				Bitmap bitmap = null;
				try {
					bitmap = makeBig(stickerModel, false, false, true);
				} catch (Exception e) {
					LOG.error(e);
				}
				notifyMakeCompleted(listener, bitmap);
			}
		});
	}

	/**
	 * Deserializes the sticker JSON on the calling thread before queuing. Unlike
	 * makeBigValidationAsync, the listener call comes after makeBig inside runSafely, so if
	 * makeBig throws, this runnable never reaches notifyMakeCompleted.
	 */
	public void makeBigAsync(final StickerModel stickerModel, final OnMakeCompletedListener listener) {

		stickerModel.deserializeStickerJsonIfNeccesary(false);
		final RawImageFileCacherExImpl fileCacher = FilterAdapter.getFileCacher();

		executor.execute(new RunnableSafely() {

			@Override
			public void runSafely() throws Exception {
				restoreFromFileCacherIfNeeded(fileCacher, stickerModel, false);
				Bitmap bitmap = makeBig(stickerModel);
				notifyMakeCompleted(listener, bitmap);
			}
		});
	}

	/**
	 * When the sticker JSON cannot be deserialized, only a background download of the big zip is
	 * started and nothing is restored. Otherwise, for each face index, only bitmaps the container
	 * lacks are read from the file cache.
	 */
	public void restoreFromFileCacherIfNeeded(RawImageFileCacherExImpl fileCacher, final StickerModel stickerModel,
			boolean thumb) {

		if (!stickerModel.deserializeStickerJsonIfNeccesary(false)) {
			StickerDownloadJob.downloadBigZipBackground(stickerModel.getCoreData());
		} else {

			// Face count comes from the deserialized model, so this loop runs only after a
			// successful deserialize.
			for (int index = 0; index < stickerModel.getFaceCount(); index++) {

				boolean hasFaceMask = stickerModel.getCoreData().hasFaceMask();

				// The cache key for the face depends only on the sticker type. SKETCH is the only
				// case that passes true as the fifth argument of setFaceBitmap; types not listed
				// here restore no face.
				switch (stickerModel.getStickerType()) {
				case CARICATURE:
					if (container.getFaceBitmap(StickerType.CARICATURE, thumb, index) == null) {
						Bitmap bitmap = getBitmapFromFileCacher(fileCacher, "face_caricature");
						container.setFaceBitmap(StickerType.CARICATURE, hasFaceMask, bitmap, thumb, false, index);
					}
					break;
				case CARICATURE_LOW:
					if (container.getFaceBitmap(StickerType.CARICATURE_LOW, thumb, index) == null) {
						Bitmap bitmap = getBitmapFromFileCacher(fileCacher, "face_caricature_low");
						container.setFaceBitmap(StickerType.CARICATURE_LOW, hasFaceMask, bitmap, thumb, false, index);
					}
					break;
				case SKETCH:
					if (container.getFaceBitmap(StickerType.SKETCH, thumb, index) == null) {
						Bitmap bitmap = getBitmapFromFileCacher(fileCacher, "face_manga");
						container.setFaceBitmap(StickerType.SKETCH, hasFaceMask, bitmap, thumb, true, index);
					}
					break;
				case REAL_WS:
					if (container.getFaceBitmap(StickerType.REAL_WS, thumb, index) == null) {
						Bitmap bitmap = getBitmapFromFileCacher(fileCacher, "face_real");
						container.setFaceBitmap(StickerType.REAL_WS, hasFaceMask, bitmap, thumb, false, index);
					}
					break;
				case HEAD_SHOT:
					if (container.getFaceBitmap(StickerType.HEAD_SHOT, thumb, index) == null) {
						Bitmap bitmap = getBitmapFromFileCacher(fileCacher, "face_headshot");
						container.setFaceBitmap(StickerType.HEAD_SHOT, hasFaceMask, bitmap, thumb, false, index);
					}
					break;
				case FIXED_HEAD_SHOT:
					if (container.getFaceBitmap(StickerType.FIXED_HEAD_SHOT, thumb, index) == null) {
						Bitmap bitmap = getBitmapFromFileCacher(fileCacher, "face_fixedshape");
						container.setFaceBitmap(StickerType.FIXED_HEAD_SHOT, hasFaceMask, bitmap, thumb, false, index);
					}
					break;
				default:
					break;
				}

				// Skin image names are built from stickerId, the thumbnail flag and the face
				// index, so every face gets its own skin entry.
				if (!container.isContainSkinBitmap(index, thumb)) {
					String imgName = StickerResourceName.getSkinImgName(stickerModel.stickerId, thumb, index);
					Bitmap bitmap = getBitmapFromFileCacher(fileCacher, imgName);
					container.setSkinBitmap(bitmap, index, thumb);
				}

				// Only head-shot and fixed head-shot stickers have an upper-skin layer to restore.
				if (stickerModel.isHeadShot() || stickerModel.isFixedHeadShot()) {
					if (container.getUpperSkinBitmap(index, thumb) == null) {
						Bitmap bitmap = getBitmapFromFileCacher(fileCacher,
								StickerResourceName.getUpperSkinImgName(stickerModel.stickerId, thumb, index));
						container.setUpperSkinBitmap(bitmap, index, thumb);
					}
				}

			}
		}
	}

	/**
	 * Returns null on a cache miss, and callers store that null in the container as is.
	 */
	private Bitmap getBitmapFromFileCacher(RawImageFileCacherExImpl fileCacher, String url) {
		SafeBitmap safeBitmap = fileCacher.getSafeBitmapFromCache(url);
		return safeBitmap == null ? null : safeBitmap.getBitmap();
	}

	/**
	 * Slow because it runs gc; never call from the UI thread.<br/>
	 * 스티커를 이루는 리소스를 로드해서 스티커를 만들어 리턴한다.
	 */
	@NotMainThread
	public Bitmap makeBig(StickerModel stickerModel) throws Exception, Error {
		// Plain full-size sticker: no background, no watermark, isValid true.
		return makeBig(stickerModel, false, false);
	}

	public Bitmap makeBig(StickerModel stickerModel, boolean hasBackground, boolean hasWatermark) throws Exception,
			Error {
		return makeBig(stickerModel, hasBackground, hasWatermark, true);
	}

	public Bitmap makeBig(StickerModel stickerModel, boolean hasBackground, boolean hasWatermark, boolean isValid)
			throws Exception, Error {
		// Prepares the container for this model before any face is drawn. Faces are then drawn
		// from the highest index down to 0, so index 0 is composed last.
		System.gc();

		/* prepare bitmap for editing */
		FilteredBitmapContainer.getInstance().prepareBitmapInContainer(stickerModel);

		/* create canvas for sticker */
		Bitmap bitmap = Bitmap.createBitmap(IMAGE_SIZE, IMAGE_SIZE, Bitmap.Config.ARGB_8888);
		// The canvas covers IMAGE_SIZE on each side. Body and skin layers are drawn at the origin,
		// so those assets line up with the full canvas.
		Canvas canvas = new Canvas(bitmap);

		for (int index = stickerModel.getFaceCount() - 1; index >= 0; index--) {
			switch (stickerModel.getStickerType()) {
			case HEAD_SHOT:
			case FIXED_HEAD_SHOT:

				// For head shots the lower body and skin are laid down first with DST_OVER. The
				// face stamp then goes on top, followed by the upper skin and the body. The edited
				// face stamp is composed on its own temporary bitmap, so its erase step cannot
				// touch these layers.
				drawLowerBodyImage(stickerModel.stickerId, canvas, false, index);
				drawSkinImage(stickerModel.stickerId, canvas, PorterDuff.Mode.DST_OVER, false, index);
				drawEditedFaceStamp(container, stickerModel, canvas, paint, false, index, isValid);
				drawUpperSkinImage(stickerModel.stickerId, canvas, false, index);
				drawBodyImage(stickerModel.stickerId, canvas, false, index);

				break;

			default:
				int saveCount = 0;

				// Face 0 gets its own layer, so its DST_IN mask and DST_OVER layers act only on
				// its own pixels and not on faces drawn before it. Higher indices draw straight
				// onto the canvas.
				if (index == 0) {
					RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
					saveCount = canvas.saveLayer(rect, null, Canvas.ALL_SAVE_FLAG);
				}

				drawEditedFaceStamp(container, stickerModel, canvas, paint, false, index, isValid);
				// DST_IN keeps the face only where the mask image is opaque. The lower body and
				// skin drawn next use DST_OVER, so they appear behind the masked face; the upper
				// skin and body are then drawn in front.
				drawFaceMaskingImage(stickerModel, canvas, false, index);
				drawLowerBodyImage(stickerModel.stickerId, canvas, false, index);
				drawSkinImage(stickerModel.stickerId, canvas, PorterDuff.Mode.DST_OVER, false, index);
				drawUpperSkinImage(stickerModel.stickerId, canvas, false, index);
				drawBodyImage(stickerModel.stickerId, canvas, false, index);

				if (index == 0) {
					canvas.restoreToCount(saveCount);
				}
			}

		}

		// Balloons come after all faces, so a front image balloon and the text balloon sit above
		// every face.
		drawEditedImageBalloon(stickerModel, canvas, paint, false);
		drawEditedTextBalloon(stickerModel.getItemData(), canvas, paint, false);

		// The background is drawn with DST_OVER, so it fills only transparent pixels and leaves
		// the sticker in front.
		if (hasBackground) {
			addBackgroundForJpg(bitmap);
		}

		if (hasWatermark) {
			drawWaterMark(canvas);
		}

		return bitmap;
	}

	/**
	 * Builds the full-size sticker, garbage collection included, and scales it down to
	 * THUMB_IMAGE_SIZE.
	 */
	@NotMainThread
	public Bitmap makeThumbFromBig(StickerModel stickerModel) throws Exception {
		Bitmap big = makeBig(stickerModel);
		return ImageUtils.scaleGracefully(big, THUMB_IMAGE_SIZE, true);
	}

	/**
	 * Builds a thumbnail directly at THUMB_IMAGE_SIZE from container bitmaps without calling
	 * prepareBitmapInContainer. In tutorial mode, faces come from drawFace and only for indices
	 * the camera model reports as taken, and the image balloon comes from the sticker JSON.
	 * Otherwise the saved edit data is used with isValid false, and the text balloon is added.
	 */
	@NotMainThread
	public Bitmap makeThumb(CameraModel cameraModel, boolean isTutorialMode) {

		/* create canvas for sticker */
		Bitmap bitmap = Bitmap.createBitmap(THUMB_IMAGE_SIZE, THUMB_IMAGE_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		StickerModel model = cameraModel.stickerModel;

		for (int index = model.getFaceCount() - 1; index >= 0; index--) {
			switch (model.getStickerType()) {
			case HEAD_SHOT:
			case FIXED_HEAD_SHOT:

				drawLowerBodyImage(model.stickerId, canvas, true, index);
				drawSkinImage(model.stickerId, canvas, PorterDuff.Mode.DST_OVER, true, index);
				if (isTutorialMode) {
					// Passing true marks the face as a touchable head shot, which centers the
					// bitmap on the face center and uses the head-shot scale.
					drawFace(model, canvas, true, index, true);
				} else {
					drawEditedFaceStamp(container, model, canvas, paint, true, index, false);
				}
				drawUpperSkinImage(model.stickerId, canvas, true, index);
				drawBodyImage(model.stickerId, canvas, true, index);

				break;

			default:
				int saveCount = 0;

				if (index == 0) {
					RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
					saveCount = canvas.saveLayer(rect, null, Canvas.ALL_SAVE_FLAG);
				}

				if (isTutorialMode) {
					// Going through the CameraModel overload skips faces not yet taken; the mask
					// call below does the same, so an untaken slot gets no mask either.
					drawFace(cameraModel, canvas, true, index, false);
				} else {
					drawEditedFaceStamp(container, model, canvas, paint, true, index, false);
				}
				drawFaceMaskingImage(cameraModel, canvas, true, index);
				drawLowerBodyImage(model.stickerId, canvas, true, index);
				drawSkinImage(model.stickerId, canvas, PorterDuff.Mode.DST_OVER, true, index);
				drawUpperSkinImage(model.stickerId, canvas, true, index);
				drawBodyImage(model.stickerId, canvas, true, index);

				if (index == 0) {
					canvas.restoreToCount(saveCount);
				}
			}

		}

		if (isTutorialMode) {
			drawImageBalloonImage(model.getStickerJson(), canvas, true);
		} else {
			drawEditedImageBalloon(model, canvas, paint, true);
		}

		// The text balloon is drawn only outside tutorial mode.
		if (!isTutorialMode) {
			drawEditedTextBalloon(model.getItemData(), canvas, paint, true);
		}

		return bitmap;
	}

	/**
	 * Draws onto the given bitmap in place, which must therefore be mutable.
	 */
	public void addBackgroundForJpg(Bitmap bigSticker) {
		Canvas canvas = new Canvas(bigSticker);
		drawBackground(canvas);
	}

	private void drawFaceMaskingImage(StickerModel model, Canvas canvas, boolean isSmall, int faceIndex) {
		String name = StickerResourceName.getFaceMaskImgName(model.stickerId, isSmall, faceIndex);
		// A missing mask image is not an error: the face is then left unmasked.
		Bitmap faceMaskingBitmap = StickerResourceFactory.loadFileBitmap(name, isSmall, false, reusedBitmap);

		if (faceMaskingBitmap != null) {
			// DST_IN multiplies the existing pixels by the mask's alpha, cutting the face to the
			// mask shape.
			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawBitmap(faceMaskingBitmap, 0, 0, maskPaint);
			maskPaint.setXfermode(null);
		}
	}

	/**
	 * Skips masking for a face index the camera model has not taken yet.
	 */
	private void drawFaceMaskingImage(CameraModel cameraModel, Canvas canvas, boolean isSmall, int index) {
		if (cameraModel.isTaken(index)) {
			drawFaceMaskingImage(cameraModel.stickerModel, canvas, isSmall, index);
		}
	}

	private void drawFace(CameraModel cameraModel, Canvas canvas, boolean isSmall, int index, boolean headShot) {

		if (cameraModel.isTaken(index)) {
			drawFace(cameraModel.stickerModel, canvas, isSmall, index, headShot);
		}

	}

	/**
	 * Draws the face from the sticker JSON's position, angle and scale rather than from saved
	 * edits. A missing or recycled container bitmap is logged and the face is skipped.
	 */
	private void drawFace(StickerModel model, Canvas canvas, boolean isSmall, int index, boolean touchableHeadShot) {
		Bitmap faceBitmap = container.getMaskedFaceBitmap(model.getStickerType(), isSmall, index);
		if (faceBitmap == null || faceBitmap.isRecycled() ) {
			LOG.debug("face bitmap is null!! stickerId = " + model.stickerId);
			return;
		}

		FaceJsonModel fmodel = model.getStickerJson().faces.get(index);
		boolean hasFaceMask = model.getCoreData().hasFaceMask();

		PointF faceCenter = fmodel.getFaceCenter();

		float left, top;

		// With a face mask, and when this is not a touchable head shot, the bitmap is centered on
		// the face center. Otherwise the ratio places the face center at the face's own position
		// inside its margins. For example, a top margin of 40, a face size of 200 and a bottom
		// margin of 10 give (40 + 100) / 250 = 0.56 of the height.
		if (hasFaceMask && !touchableHeadShot) {
			left = faceCenter.xPos - faceBitmap.getWidth() / 2.0f;
			top = faceCenter.yPos - faceBitmap.getHeight() / 2.0f;
		} else {
			float ratioWidth = touchableHeadShot ? 0.5f : (FACE_IMAGE_MARGIN.left + (float) FACE_SIZE / 2)
					/ (FACE_IMAGE_MARGIN.left + FACE_SIZE + FACE_IMAGE_MARGIN.right);
			float ratioHeight = touchableHeadShot ? 0.5f : (FACE_IMAGE_MARGIN.top + (float) FACE_SIZE / 2)
					/ (FACE_IMAGE_MARGIN.top + FACE_SIZE + FACE_IMAGE_MARGIN.bottom);

			left = faceCenter.xPos - faceBitmap.getWidth() * ratioWidth;
			top = faceCenter.yPos - faceBitmap.getHeight() * ratioHeight;
		}

		// Thumbnails move the center into thumbnail coordinates, for example 320 * 240 / 640 = 120
		// if the sizes were 640 and 240, and recompute left and top with the thumbnail margins.
		// Here the centered placement depends on hasFaceMask alone.
		if (isSmall) {
			faceCenter.xPos = faceCenter.xPos * THUMB_IMAGE_SIZE / IMAGE_SIZE;
			faceCenter.yPos = faceCenter.yPos * THUMB_IMAGE_SIZE / IMAGE_SIZE;

			if (hasFaceMask) {
				left = faceCenter.xPos - faceBitmap.getWidth() / 2.0f;
				top = faceCenter.yPos - faceBitmap.getHeight() / 2.0f;
			} else {
				float ratioWidth = touchableHeadShot ? 0.5f
						: (FACE_THUMB_IMAGE_MARGIN.left + (float) FACE_THUMB_SIZE / 2)
								/ (FACE_THUMB_IMAGE_MARGIN.left + FACE_THUMB_SIZE + FACE_THUMB_IMAGE_MARGIN.right);
				float ratioHeight = touchableHeadShot ? 0.5f
						: (FACE_THUMB_IMAGE_MARGIN.top + (float) FACE_THUMB_SIZE / 2)
								/ (FACE_THUMB_IMAGE_MARGIN.top + FACE_THUMB_SIZE + FACE_THUMB_IMAGE_MARGIN.bottom);

				left = faceCenter.xPos - faceBitmap.getWidth() * ratioWidth;
				top = faceCenter.yPos - faceBitmap.getHeight() * ratioHeight;
			}
		}

		float angle = fmodel.faceAngle;
		float scale = fmodel.faceScale;

		// Faces without a mask get an extra scale from HeadShotHelper, except touchable head
		// shots.
		if (!hasFaceMask && !touchableHeadShot) {
			scale *= HeadShotHelper.getNoFaceMaskDeltaScale();
		}

		// 터치블 헤드샷이라면 정상적으로 모은 값에다가 그 값을 나눠준다. 왜냐하면 이런 스케일 값이 나왔으면 좋겠다라는
		// 선에서 미리 기준을 이미 보정해주었기 때문에 나눠서 원래 값으로 복구 시키는 작업
		if (model.isHeadShot() || model.isFixedHeadShot()) {
			// Head shots replace the scale entirely, so the no-mask factor above is discarded for
			// them. A thumbnail also shrinks the scale by THUMB_IMAGE_SIZE / IMAGE_SIZE.
			scale = fmodel.getFaceScale() / HeadShotHelper.getHeadShotFaceDeltaScale();

			if (isSmall) {
				scale = scale * THUMB_IMAGE_SIZE / IMAGE_SIZE;
			}
		}

		// rotate 및 scale 지정
		canvas.save();
		// Rotation and scale pivot on the face center, so the face turns and grows in place.
		// canvas.restore then returns the matrix for the next layer.
		canvas.rotate(angle, faceCenter.xPos, faceCenter.yPos);
		canvas.scale(scale, scale, faceCenter.xPos, faceCenter.yPos);
		canvas.drawBitmap(faceBitmap, left, top, paint);
		canvas.restore();
	}

	/**
	 * Without saved item data this falls back to drawFace with the JSON placement. Otherwise it
	 * draws the saved face stamp with delta scaling onto a temporary canvas-sized bitmap. The
	 * head-shot erase therefore removes only face pixels, not layers already on the canvas.
	 */
	private void drawEditedFaceStamp(FilteredBitmapContainer container, StickerModel sticker, Canvas canvas,
			Paint paint, boolean isSmall, int index, boolean isValid) {
		boolean touchableHeadShot = sticker.isHeadShot() || sticker.isFixedHeadShot();

		if (sticker.getItemData() == null) {
			drawFace(sticker, canvas, isSmall, index, touchableHeadShot);
			return;
		}

		SavedStampInfo info = sticker.getItemData().getSavedStampInfo(StampType.FACE, index);

		// A null or recycled masked face makes drawFaceStamp throw IllegalArgumentException,
		// unlike drawFace, which skips the face.
		Bitmap bitmap = container.getMaskedFaceBitmap(sticker.getStickerJson().stickerType, isSmall, index);

		Bitmap tmp = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas newCanvas = new Canvas(tmp);
		boolean hasFaceMask = sticker.getCoreData().hasFaceMask();
		drawFaceStamp(hasFaceMask, info, newCanvas, bitmap, paint, true, touchableHeadShot, isSmall);

		if (touchableHeadShot) {
			// erase the face below the zoom line, measured on the 640px sticker scale
			float topY = (sticker.getStickerJson().zoomScale + (isValid ? -3 : 1)) / 640.0f
					* canvas.getHeight();
			RectF rect = new RectF(0, topY, canvas.getWidth(), canvas.getHeight());

			newCanvas.save();
			// DST_OUT clears the temporary bitmap wherever the rectangle is drawn. The xfermode is
			// reset before the composite below, so the face is added with SRC_OVER. The FILL style
			// stays set on the shared paint.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			paint.setStyle(Paint.Style.FILL);
			newCanvas.drawRect(rect, paint);
			paint.setXfermode(null);
			newCanvas.restore();
		}

		canvas.drawBitmap(tmp, 0, 0, paint);
	}

	/**
	 * Places the balloon image from the sticker JSON around its center with the JSON angle. The
	 * balloon is not scaled here.
	 */
	private void drawImageBalloonImage(StickerJsonModel430 sticker, Canvas canvas, boolean isSmall) {
		if (sticker.imageBlnExist) {
			PointF position = sticker.getImageBlnCenter();
			float angle = sticker.imageBlnAngle;

			String name = StickerResourceName.getImageBalloonImgName(sticker.stickerId, isSmall);
			Bitmap bitmap = StickerResourceFactory.loadFileBitmap(name, isSmall, false, reusedBitmap);

			if (bitmap != null) {
				float left = position.xPos - bitmap.getWidth() / 2.0f;
				float top = position.yPos - bitmap.getHeight() / 2.0f;

				if (isSmall) {
					position.xPos = position.xPos * THUMB_IMAGE_SIZE / IMAGE_SIZE;
					position.yPos = position.yPos * THUMB_IMAGE_SIZE / IMAGE_SIZE;
					left = position.xPos - bitmap.getWidth() / 2.0f;
					top = position.yPos - bitmap.getHeight() / 2.0f;
				}

				// A BACK balloon uses DST_OVER, so it shows only where nothing has been drawn and
				// stays behind the faces. Any other location draws in front.
				maskPaint.setXfermode(new PorterDuffXfermode(sticker.imageBlnLocation == ImageBalloonLocationType.BACK ? PorterDuff.Mode.DST_OVER
						: PorterDuff.Mode.SRC_OVER));

				canvas.save();
				canvas.rotate(angle, position.xPos, position.yPos);
				canvas.drawBitmap(bitmap, left, top, maskPaint);
				maskPaint.setXfermode(null);
				canvas.restore();

			}
		}
	}

	/**
	 * Drawn with the normal paint and no xfermode, so the body covers every layer beneath it.
	 */
	private void drawBodyImage(String stickerId, Canvas canvas, boolean isSmall, int index) {
		String name = StickerResourceName.getBodyImgName(stickerId, isSmall, index);
		Bitmap bodyImgBitmap = StickerResourceFactory.loadFileBitmap(name, isSmall, false, reusedBitmap);

		if (bodyImgBitmap != null) {
			canvas.drawBitmap(bodyImgBitmap, 0, 0, paint);
		}
	}

	/**
	 * DST_OVER puts the lower body behind whatever is already on the canvas.
	 */
	private void drawLowerBodyImage(String stickerId, Canvas canvas, boolean isSmall, int index) {
		String name = StickerResourceName.getLowerBodyImgName(stickerId, isSmall, index);
		Bitmap lowerBodyImgBitmap = StickerResourceFactory.loadFileBitmap(name, isSmall, false, reusedBitmap);

		if (lowerBodyImgBitmap != null) {
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
			canvas.drawBitmap(lowerBodyImgBitmap, 0, 0, paint);
			paint.setXfermode(null);
		}
	}

	/**
	 * Uses the container's upper skin when it holds a live bitmap; otherwise the image is loaded
	 * by name. When neither exists, nothing is drawn.
	 */
	private void drawUpperSkinImage(String stickerId, Canvas canvas, boolean isSmall, int index) {
		String name = StickerResourceName.getUpperSkinImgName(stickerId, isSmall, index);
		Bitmap bitmap = container.getUpperSkinBitmap(index, isSmall);

		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = StickerResourceFactory.loadFileBitmap(name, isSmall, false, reusedBitmap);

			if (bitmap == null) {
				return;
			}
		}
		canvas.drawBitmap(bitmap, 0, 0, maskPaint);
	}

	/**
	 * A null mode draws the skin with plain SRC_OVER. The callers in this class always pass
	 * DST_OVER, which puts the skin behind the face.
	 */
	private void drawSkinImage(String stickerId, Canvas canvas, PorterDuff.Mode porterDuffMode, boolean isSmall,
			int index) {
		Bitmap bitmap = container.getSkinBitmap(index, isSmall);

		if (bitmap == null || bitmap.isRecycled()) {
			String name = StickerResourceName.getSkinImgName(stickerId, isSmall, index);
			bitmap = StickerResourceFactory.loadFileBitmap(name, isSmall, false, reusedBitmap);

			if (bitmap == null) {
				return;
			}
		}

		maskPaint.setXfermode(porterDuffMode == null ? null : new PorterDuffXfermode(porterDuffMode));
		canvas.drawBitmap(bitmap, 0, 0, maskPaint);
		maskPaint.setXfermode(null);
	}

	public void drawBackground(Canvas canvas) {

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		// The gradient runs over only the first 10 pixel rows. CLAMP repeats the end color below
		// that, so almost the whole sticker gets the second color, and DST_OVER keeps it behind
		// existing pixels.
		paint.setShader(new LinearGradient(0, 0, 0, 10, 0xFFF9FFF9, 0xFFF5FDFF, Shader.TileMode.CLAMP));
		canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
	}

	/**
	 * Decodes the watermark resource on each call. If decoding yields null, the watermark is
	 * skipped.
	 */
	public void drawWaterMark(Canvas canvas) {
		Bitmap watermarkBitmap = StickerResourceFactory.decodeResource(R.drawable.watermark_ycon);
		if (watermarkBitmap != null) {
			float scale = MemoryStrategy.getStickerImageScale();
			// Positions are in full-size pixels times the image scale. For example, a scale of 1,
			// a canvas height of 640 and a watermark 24 px high give left 556 and top 640 - 8 - 24
			// = 608.
			float left = scale * WATER_MARK_LEFT_MARGIN;
			float top = canvas.getHeight() - scale * WATER_MARK_BOTTOM_MARGIN - watermarkBitmap.getHeight();

			canvas.drawBitmap(watermarkBitmap, left, top, paint);
		}
	}

	/**
	 * Without item data, the balloon is drawn from the JSON. With item data, it is drawn only when
	 * a saved IMAGE_BALLOON stamp exists, at the saved center, angle and raw scale, because
	 * enableDeltaScale is false.
	 */
	private void drawEditedImageBalloon(StickerModel stickerInfo, Canvas canvas, Paint paint, boolean isSmall) {

		if (stickerInfo.getItemData() == null) {
			drawImageBalloonImage(stickerInfo.getStickerJson(), canvas, isSmall);
			return;
		}

		SavedStampInfo info = stickerInfo.getItemData().getSavedStampInfo(StampType.IMAGE_BALLOON);

		if (info.isExist()) {
			StickerJsonModel430 sticker = stickerInfo.getStickerJson();
			String name = StickerResourceName.getImageBalloonImgName(sticker.stickerId, isSmall);
			Bitmap bitmap = StickerResourceFactory.loadFileBitmap(name, isSmall, false, reusedBitmap);

			if (bitmap != null) {
				// Only BACK needs DST_OVER. The reset after drawStamp keeps this mode from
				// reaching later draws on the shared paint.
				if (sticker.imageBlnLocation == ImageBalloonLocationType.BACK) {
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
				}
				drawStamp(info, canvas, bitmap, paint, false, false, isSmall);
				paint.setXfermode(null);
			}
		}
	}

	/**
	 * Returns without drawing when there is no item data, no saved text balloon, no layout info or
	 * empty text.
	 */
	private void drawEditedTextBalloon(StickerItemData saveInfo, Canvas canvas, Paint paint, boolean isSmall) {

		if (saveInfo == null) {
			return;
		}

		SavedStampInfo info = saveInfo.getSavedStampInfo(StampType.TEXT_BALLOON);
		AssetManager assetMgr = SelfieApplication.getContext().getAssets();

		if (!info.isExist()) {
			return;
		}

		TextStaticLayoutInfo text = saveInfo.textBalloonLayoutInfo;
		if (text == null) {
			return;
		}

		if (text.text.isEmpty()) {
			return;
		}

		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(text.textColor);
		// The text starts at maxTextSize. TextStampHelper builds the layout from fixedSize and
		// maxTextSize, and drawText later shrinks the layout to fit the balloon.
		textPaint.setTextSize(text.maxTextSize);
		textPaint.setTypeface(TypefaceHelper.createTypefaceSafely(assetMgr, text.typefaceName));

		StaticLayout textStaticLayout = TextStampHelper.makeTextStaticLayout(textPaint, text.text, text.fixedSize,
				text.maxTextSize);

		BalloonItem selectedTextBalloon = saveInfo.textBalloonItem;
		Bitmap bitmap = StickerResourceFactory.loadResourceBitmap(selectedTextBalloon.getImageName());

		if (bitmap != null) {

			// The balloon image is resized to the saved balloon size first, because the effective
			// text rectangle is computed from that size and the flip flag.
			Bitmap targetBitmap = Bitmap.createScaledBitmap(bitmap, selectedTextBalloon.balloonSize.width,
					selectedTextBalloon.balloonSize.height, true);

			Size currentBalloonSize = new Size(targetBitmap.getWidth(), targetBitmap.getHeight());
			RectF effectiveTextRect = selectedTextBalloon.getEffectiveTextRect(currentBalloonSize, saveInfo.textBalloonInfo.flip);

			// enableDeltaScale is true and isHeadShot false, so the scale comes from
			// info.getScale() without any head-shot correction.
			drawStamp(info, canvas, targetBitmap, paint, effectiveTextRect, textStaticLayout, true, false, isSmall);
		}

	}

	private void drawStamp(SavedStampInfo stamp, Canvas canvas, Bitmap bitmap, Paint paint, boolean enableDeltaScale,
			boolean isHeadShot, boolean isSmall) {
		drawStamp(stamp, canvas, bitmap, paint, null, null, enableDeltaScale, isHeadShot, isSmall);
	}

	/**
	 * A bitmap exactly IMAGE_SIZE square is drawn at the origin as a full-canvas layer. Any other
	 * bitmap is centered on the stamp center. Thumbnails always center on the center scaled to
	 * thumbnail size.
	 */
	private void drawStamp(SavedStampInfo info, Canvas canvas, Bitmap bitmap, Paint paint, RectF textRect,
			StaticLayout textStaticLayout, boolean enableDeltaScale, boolean isHeadShot, boolean isSmall) {

		// A missing or recycled bitmap is a caller error and throws instead of being skipped.
		if (bitmap == null) {
			throw new IllegalArgumentException("stamp bitmap is null");
		}

		if (bitmap.isRecycled()) {
			throw new IllegalArgumentException("stamp bitmap is recycled");
		}

		float left = 0;
		float top = 0;

		PointF stampCenter = info.getCenter();

		// a bitmap of full sticker size is drawn at the origin, others around the stamp center
		if (bitmap.getWidth() != IMAGE_SIZE || bitmap.getHeight() != IMAGE_SIZE) {
			left = stampCenter.xPos - bitmap.getWidth() / 2.0f;
			top = stampCenter.yPos - bitmap.getHeight() / 2.0f;
		}

		if (isSmall) {
			stampCenter.xPos = stampCenter.xPos * THUMB_IMAGE_SIZE / IMAGE_SIZE;
			stampCenter.yPos = stampCenter.yPos * THUMB_IMAGE_SIZE / IMAGE_SIZE;

			left = stampCenter.xPos - bitmap.getWidth() / 2.0f;
			top = stampCenter.yPos - bitmap.getHeight() / 2.0f;
		}

		float angle = info.angle;
		float scale = info.scale;

		// Without delta scaling the raw info.scale is used. With it, info.getScale() is used, and
		// head shots also divide by the head-shot delta scale and shrink for thumbnails.
		if (enableDeltaScale) {
			scale = info.getScale();

			if (isHeadShot) {
				scale = scale / HeadShotHelper.getHeadShotFaceDeltaScale();

				if (isSmall) {
					scale = scale * THUMB_IMAGE_SIZE / IMAGE_SIZE;
				}
			}
		}

		// rotate 및 scale 지정
		canvas.save();
		canvas.rotate(angle, stampCenter.xPos, stampCenter.yPos);
		// Flip mirrors the bitmap about the stamp center. It is undone after the bitmap is drawn,
		// so the text keeps the rotation and scale but is not mirrored.
		if (info.flip) {
			canvas.scale(-1, 1, stampCenter.xPos, stampCenter.yPos);
		}
		canvas.scale(scale, scale, stampCenter.xPos, stampCenter.yPos);
		canvas.drawBitmap(bitmap, left, top, paint);

		if (info.flip) {
			canvas.scale(-1, 1, stampCenter.xPos, stampCenter.yPos);
		}
		// The text is drawn in the same rotated and scaled space, offset by the bitmap's left and
		// top, so textRect is in balloon bitmap coordinates. The translate and scale inside
		// drawText are undone by the restore below.
		drawText(textRect, textStaticLayout, canvas, left, top);
		canvas.restore();
	}

	/**
	 * Face version of drawStamp. It adds the face-margin placement for unmasked or head-shot
	 * faces, and the no-mask delta scale for faces that have no mask and are not head shots.
	 */
	private void drawFaceStamp(boolean hasFaceMask, SavedStampInfo info, Canvas canvas, Bitmap faceBitmap,
			Paint paint, boolean enableDeltaScale, boolean isHeadShot, boolean isSmall) {

		if (faceBitmap == null) {
			throw new IllegalArgumentException("stamp bitmap is null");
		}

		if (faceBitmap.isRecycled()) {
			throw new IllegalArgumentException("stamp bitmap is recycled");
		}

		float left = 0;
		float top = 0;

		PointF faceCenter = info.getCenter();

		// Same placement rule as drawFace, but centered on the saved stamp center. For example, a
		// bitmap 300 wide with the stamp center at 320 and a centered placement gives left 170.
		if (hasFaceMask && !isHeadShot) {
			left = faceCenter.xPos - faceBitmap.getWidth() / 2.0f;
			top = faceCenter.yPos - faceBitmap.getHeight() / 2.0f;
		} else {
			float ratioWidth = isHeadShot ? 0.5f : (FACE_IMAGE_MARGIN.left + (float) FACE_SIZE / 2)
					/ (FACE_IMAGE_MARGIN.left + FACE_SIZE + FACE_IMAGE_MARGIN.right);
			float ratioHeight = isHeadShot ? 0.5f : (FACE_IMAGE_MARGIN.top + (float) FACE_SIZE / 2)
					/ (FACE_IMAGE_MARGIN.top + FACE_SIZE + FACE_IMAGE_MARGIN.bottom);

			left = faceCenter.xPos - faceBitmap.getWidth() * ratioWidth;
			top = faceCenter.yPos - faceBitmap.getHeight() * ratioHeight;
		}

		if (isSmall) {
			faceCenter.xPos = faceCenter.xPos * THUMB_IMAGE_SIZE / IMAGE_SIZE;
			faceCenter.yPos = faceCenter.yPos * THUMB_IMAGE_SIZE / IMAGE_SIZE;

			if (hasFaceMask) {
				left = faceCenter.xPos - faceBitmap.getWidth() / 2.0f;
				top = faceCenter.yPos - faceBitmap.getHeight() / 2.0f;
			} else {
				float ratioWidth = isHeadShot ? 0.5f : (FACE_THUMB_IMAGE_MARGIN.left + (float) FACE_THUMB_SIZE / 2)
						/ (FACE_THUMB_IMAGE_MARGIN.left + FACE_THUMB_SIZE + FACE_THUMB_IMAGE_MARGIN.right);
				float ratioHeight = isHeadShot ? 0.5f : (FACE_THUMB_IMAGE_MARGIN.top + (float) FACE_THUMB_SIZE / 2)
						/ (FACE_THUMB_IMAGE_MARGIN.top + FACE_THUMB_SIZE + FACE_THUMB_IMAGE_MARGIN.bottom);

				left = faceCenter.xPos - faceBitmap.getWidth() * ratioWidth;
				top = faceCenter.yPos - faceBitmap.getHeight() * ratioHeight;
			}
		}

		float angle = info.angle;
		float scale = info.scale;

		if (enableDeltaScale) {
			scale = info.getScale();

			// The no-mask factor and the head-shot division never both apply, because the first
			// needs isHeadShot false.
			if (!hasFaceMask && !isHeadShot) {
				scale = scale * HeadShotHelper.getNoFaceMaskDeltaScale();
			}

			if (isHeadShot) {
				scale = scale / HeadShotHelper.getHeadShotFaceDeltaScale();

				if (isSmall) {
					scale = scale * THUMB_IMAGE_SIZE / IMAGE_SIZE;
				}
			}
		}

		// rotate 및 scale 지정
		canvas.save();
		canvas.rotate(angle, faceCenter.xPos, faceCenter.yPos);
		if (info.flip) {
			canvas.scale(-1, 1, faceCenter.xPos, faceCenter.yPos);
		}
		canvas.scale(scale, scale, faceCenter.xPos, faceCenter.yPos);
		canvas.drawBitmap(faceBitmap, left, top, paint);

		if (info.flip) {
			canvas.scale(-1, 1, faceCenter.xPos, faceCenter.yPos);
		}

		canvas.restore();
	}

	/**
	 * Fits the layout into textRect by shrinking only, and centers it. For example, a 200x100
	 * rectangle and a 250x80 layout give scale min(0.8, 1) = 0.8, a drawn size of 200x64, and a
	 * vertical offset of (100 - 64) / 2 = 18. The canvas matrix is changed without save, so the
	 * caller must save and restore around this call.
	 */
	public static void drawText(RectF textRect, StaticLayout textStaticLayout, Canvas canvas, float x, float y) {
		// An empty or negative rectangle, or a missing layout, draws no text.
		if (textRect == null || textRect.width() <= 0 || textRect.height() <= 0 || textStaticLayout == null) {
			return;
		}

		float scaleX = 1.0f;

		if (textRect.width() < textStaticLayout.getWidth()) {
			scaleX = (textRect.width()) / textStaticLayout.getWidth();
		}

		float scaleY = 1.0f;
		if (textRect.height() < textStaticLayout.getHeight()) {
			scaleY = (textRect.height()) / (textStaticLayout.getHeight());
		}

		float scale = Math.min(scaleX, scaleY);

		float translateX = x + textRect.left + (textRect.width() - (textStaticLayout.getWidth() * scale)) / 2;
		float translateY = y + textRect.top + (textRect.height() - (textStaticLayout.getHeight() * scale)) / 2;

		canvas.translate(translateX, translateY);
		canvas.scale(scale, scale);
		textStaticLayout.draw(canvas);
	}
}
