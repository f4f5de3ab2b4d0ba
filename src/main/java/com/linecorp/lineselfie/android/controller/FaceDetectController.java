/*
 * Finds at most one face in a bitmap with Android's FaceDetector and crops the source around it.
 * Detection runs on a copy that is shrunk so its longer side is 400 px, trimmed to an even width
 * and converted to RGB_565, the form FaceDetector needs. faceDetectTargetScale keeps the shrink
 * factor so results can be mapped back to source coordinates. A listener, if given, is told the
 * outcome before any crop, and a miss falls back to the caller's default rectangle.
 */
package com.linecorp.lineselfie.android.controller;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;

import com.linecorp.lineselfie.android.helper.BitmapRecycler;
import com.linecorp.lineselfie.android.helper.FaceDetectorHelper;
import com.linecorp.lineselfie.android.helper.ImageUtils;
import com.linecorp.lineselfie.android.model.FaceBitmap;
import com.linecorp.lineselfie.android.model.FaceInfo;

import jp.quatenex.android.commons.lang.LogObject;

public class FaceDetectController {

	private static final LogObject LOG = new LogObject("FaceDetect");
	
	static final int TARGET_HEIGHT = 400;

	public interface OnFaceDetectListener {
		void onFaceDetected(FaceDetector.Face face, float scale);
		void onFailed();
	}

	/**
	 * Written by each detection and read afterwards, so it reflects only the latest call on this
	 * instance.
	 */
	float faceDetectTargetScale = 1.0f;
	
	
	public FaceDetector.Face[] detectFace(Bitmap src, OnFaceDetectListener listener) {
		Bitmap faceDetectBitmap = buildScaledFace565Bitmap(src);
		FaceDetector.Face [] faces = new FaceDetector.Face[1];
		FaceDetector faceDetector = new android.media.FaceDetector(faceDetectBitmap.getWidth(), faceDetectBitmap.getHeight(), 1);
		faceDetector.findFaces(faceDetectBitmap, faces); 
		// The caller's bitmap is never recycled here, only a temporary copy.
		if (src != faceDetectBitmap) {
			BitmapRecycler.recycleSafely(faceDetectBitmap);
		}
		notifyListener(listener, faces);
		return faces;
	}
	
	public FaceBitmap detectFaceAndGetBitmap(Bitmap src, RectF defaultFaceRect,
			OnFaceDetectListener listener) {
		FaceDetector.Face [] faces = detectFace(src, listener);
		
		FaceBitmap faceBitmap = null;
		if (!isFaceDetected(faces)) {
			LOG.debug("face detection failed!!");
			FaceInfo faceInfo = new FaceInfo(defaultFaceRect);
			faceBitmap = FaceDetectorHelper.cropFace(src, faceInfo);
		} else {
			float eyesDistance = faces[0].eyesDistance();
			PointF midPoint = new PointF();
			faces[0].getMidPoint(midPoint);
			// Maps the result back to the source. A 1200x900 source has scale 400/1200, so a
			// midpoint at (200, 150) on the copy becomes (600, 450), and eye distance is divided
			// the same way.
			midPoint.x = midPoint.x / faceDetectTargetScale;
			midPoint.y = midPoint.y / faceDetectTargetScale;
			FaceInfo faceInfo = FaceDetectorHelper.getFaceInfo(midPoint, eyesDistance / faceDetectTargetScale);
		 
			faceBitmap = FaceDetectorHelper.cropFace(src, faceInfo);
		}
		return faceBitmap;
	}

	private void notifyListener(OnFaceDetectListener listener, FaceDetector.Face[] faces) {
		if (listener != null) {
			if (isFaceDetected(faces)) {
				listener.onFaceDetected(faces[0], faceDetectTargetScale);
			} else {
				listener.onFailed();
			}
		}
	}
	
	private Bitmap buildScaledFace565Bitmap(Bitmap src) {
		faceDetectTargetScale = (float)TARGET_HEIGHT / Math.max(src.getWidth(), src.getHeight());
		
		LOG.debug("== buildScaledFace565Bitmap " + faceDetectTargetScale);
		
		Bitmap faceDetectBitmap = ImageUtils.scaleGracefully(src, faceDetectTargetScale, false);
		// An odd width loses its last pixel column, so 401 becomes 400.
		if (faceDetectBitmap.getWidth() % 2 != 0) {
			faceDetectBitmap = Bitmap.createBitmap(faceDetectBitmap, 0, 0, faceDetectBitmap.getWidth() - 1, faceDetectBitmap.getHeight());
		}
		Bitmap.Config config = faceDetectBitmap.getConfig();
		if (config != Bitmap.Config.RGB_565) {
			Bitmap preBitmap = faceDetectBitmap;
			faceDetectBitmap = preBitmap.copy(Bitmap.Config.RGB_565 , true); // convert config
			if (src != preBitmap) {
				preBitmap.recycle();
			}
		} 
		
		return faceDetectBitmap;
	}

	private boolean isFaceDetected(FaceDetector.Face[] faces) {
		// The single slot counts only when it is filled and its confidence is at least 0.4.
		return (faces[0] != null && faces[0].confidence() >= 0.4f);
	}

	
}
