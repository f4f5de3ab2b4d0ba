/*
 * Finds at most one face in a bitmap with Android's FaceDetector and turns it into face info and
 * cropped face bitmaps in source coordinates. detectFace scales the source so its longer edge is
 * 400 or 600 pixels, makes the width even and the format RGB_565, then runs detection. It keeps
 * the result, the scale and the source in fields. getDetectedFaceInfo, and the crop methods when
 * scaleByEyeCenter is true, read that state, so detectFace must run first; without a confident
 * face they fall back to the given default rectangle.
 */
package com.linecorp.selfiecon.camera.controller;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;

import com.linecorp.selfiecon.camera.model.FaceBitmap;
import com.linecorp.selfiecon.camera.model.FaceInfo;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.utils.HandyProfiler;
import com.linecorp.selfiecon.utils.graphic.ImageUtils;

import jp.quatenex.android.commons.lang.LogObject;

public class FaceDetectManager {
	
	protected static final LogObject LOG = LogTag.LOG_CAMERA;

	static final int FACE_DETECT_INPUT_SIZE = 400;
	static final int FACE_DETECT_INPUT_SIZE_LARGE = 600;

	FaceInfo faceInfoInSrc;

	/**
	 * Ratio from source to detection bitmap; set by buildScaledFace565Bitmap and used to map
	 * results back to source coordinates.
	 */
	float faceDetectTargetScale = 1.0f;
	
	// find face
	Bitmap src;
	/**
	 * One slot, matching the maxFaces of 1 passed to FaceDetector; it holds the latest detection
	 * result.
	 */
	FaceDetector.Face[] scaledFaces = new FaceDetector.Face[1];
	
	public boolean detectFace(Bitmap src) throws Exception, Error {
		return detectFace(src, false);
	}
	
	/**
	 * detect face in Bitmap
	 */
	public boolean detectFace(Bitmap src, boolean useMoreLargeSizeImage) throws Exception, Error {
		if (src != null) {
			LOG.info(String.format("=== FaceDetectManager.detectFace src-faceBitmap w:%d, h:%d",
					src.getWidth(), src.getHeight()));
		}
		
		// initialize
		scaledFaces[0] = null;
		
		HandyProfiler profiler = new HandyProfiler(LOG);
		profiler.tick();
		this.src = src;
		Bitmap faceBitmap = buildScaledFace565Bitmap(this.src, useMoreLargeSizeImage);
		FaceDetector faceDetector = new FaceDetector(faceBitmap.getWidth(), faceBitmap.getHeight(), 1);
		faceDetector.findFaces(faceBitmap, scaledFaces);
		profiler.tockWithInfo("=== FaceDetectManager.detectFace");
		
		return isFaceDetected(scaledFaces);
	}
		
	/**
	 * create faceInfoInSrc
	 */
	public FaceInfo getDetectedFaceInfo(RectF detectDefaultRect) {
		if (isFaceDetected(scaledFaces)) {
			// Detection results are in scaled coordinates, and dividing by the scale maps them to
			// src: for example, midpoint x 150 at scale 1/3 becomes 450.
			float srcEyesDistance = scaledFaces[0].eyesDistance() / this.faceDetectTargetScale;
			PointF oriMidPoint = new PointF();
			scaledFaces[0].getMidPoint(oriMidPoint);
			PointF srcMidPoint = new PointF(oriMidPoint.x / this.faceDetectTargetScale,
					oriMidPoint.y / this.faceDetectTargetScale);
			this.faceInfoInSrc = FaceDetectorHelper.getFaceInfo(srcMidPoint, srcEyesDistance);
		} else {
			LOG.debug("face detection failed!!");
			this.faceInfoInSrc = new FaceInfo(detectDefaultRect);
		}
		return this.faceInfoInSrc;
	}
	
	public FaceBitmap getScaledDetectedFaceBitmap(int outputEdgeSize, RectF detectDefaultRect,
				boolean scaleByEyeCenter, Rect marginRect) throws Exception, Error {
		FaceInfo faceInfo;
		if (scaleByEyeCenter) {
			faceInfo = getDetectedFaceInfo(detectDefaultRect);
		} else {
			faceInfo = new FaceInfo(detectDefaultRect);
		}
		return FaceDetectorHelper.cropFace(this.src, faceInfo, outputEdgeSize, scaleByEyeCenter, marginRect);
	}
	
	/**
	 * Builds face info in src coordinates the same way, but crops targetBitmap instead of the
	 * detected source.
	 */
	public FaceBitmap getScaledDetectedFaceBitmap(int outputEdgeSize, RectF detectDefaultRect,
			Bitmap targetBitmap, boolean scaleByEyeCenter, Rect marginRect) throws Exception, Error {
		FaceInfo faceInfo;
		if (scaleByEyeCenter) {
			faceInfo = getDetectedFaceInfo(detectDefaultRect);
		} else {
			faceInfo = new FaceInfo(detectDefaultRect);
		}
		return FaceDetectorHelper.cropFace(targetBitmap, faceInfo, outputEdgeSize, scaleByEyeCenter, marginRect);
	}
	
	/**
	 * Scales the source down for face detection and converts it to RGB_565,
	 * the format FaceDetector requires
	 */
	private Bitmap buildScaledFace565Bitmap(Bitmap src, boolean useMoreLargeSizeImage) throws Exception, Error {
		int targetEdgeSize = useMoreLargeSizeImage ? 
				FACE_DETECT_INPUT_SIZE_LARGE : FACE_DETECT_INPUT_SIZE;
		// Example: a 1200x800 source with the 400 target gives scale 400/1200 = 0.333. Because the
		// longer edge sets the scale, either orientation fits within 400.
		this.faceDetectTargetScale = (float)targetEdgeSize / (float)Math.max(src.getWidth(), src.getHeight());
		LOG.debug("buildScaledFace565Bitmap faceDetectTargetScale: " + this.faceDetectTargetScale);
		Bitmap transedBitmap = ImageUtils.scaleGracefully(src, this.faceDetectTargetScale, false);
		// FaceDetector needs an even width, so an odd width loses its last column.
		if (transedBitmap.getWidth() % 2 != 0) {
			transedBitmap = Bitmap.createBitmap(transedBitmap, 0, 0, transedBitmap.getWidth() - 1, transedBitmap.getHeight());
		}
	    
		if (transedBitmap.getConfig() != Bitmap.Config.RGB_565) {
			transedBitmap = transedBitmap.copy(Bitmap.Config.RGB_565, true);
		}
	    return transedBitmap;
	}
	
	private boolean isFaceDetected(FaceDetector.Face[] scaledFaces) {
		// A face counts only when it is present and its confidence reaches CONFIDENCE_THRESHOLD.
		return !(scaledFaces[0] == null || scaledFaces[0].confidence() < FaceDetector.Face.CONFIDENCE_THRESHOLD);
	}
}
