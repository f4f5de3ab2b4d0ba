/*
 * Receives the JPEG bytes from the camera after a shot and turns them into a rotated, mirrored
 * preview bitmap. onPictureTaken rejects empty data and queues the bytes as a
 * SingleShotSaveCommand on a shared static executor. The command reads the EXIF ISO value, decodes
 * the image and has the controller scale it, then rotates and mirrors it using the orientation and
 * camera facing captured at construction. onResult then either hands the bitmap and ISO to the
 * controller, or recycles it, reports an error and returns the view to the take screen.
 */
package com.linecorp.lineselfie.android.camera.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.camera.model.CameraModel;
import com.linecorp.lineselfie.android.camera.model.OrientationType;
import com.linecorp.lineselfie.android.camera.view.CameraView;
import com.linecorp.lineselfie.android.common.exception.OutOfMemoryException;
import com.linecorp.lineselfie.android.helper.BitmapRecycler;
import com.linecorp.lineselfie.android.helper.CustomAsyncTask;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandySerialAsyncTaskEx;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

import junit.framework.Assert;

public class CameraPictureCallback implements Camera.PictureCallback {

	private static final LogObject LOG = new LogObject("line-selfie");

	private final CameraController controller;
	private final CameraView view;

	private final int orientation;
	private final OrientationType orientationType;

	private final boolean isFacingFront;
	private final boolean isFrontCameraReversed;

	/**
	 * Static, so every callback instance queues its save commands on this one executor.
	 */
	public static final Executor SAVE_SINGLE_EXECUTOR = CustomAsyncTask.getNewSingleThreadExecutor();

	/**
	 * Holds the camera display orientation read from the model at construction; updateOrientation
	 * adds it to the device orientation.
	 */
	private int targetImageRotation = 0;

	Handler handler = new Handler();

	public CameraPictureCallback(Activity owner, CameraModel model, CameraView view, CameraController controller, int deviceOrientation,
			OrientationType orientationType) {

		this.controller = controller;
		this.view = view;

		this.orientation = deviceOrientation;
		this.orientationType = orientationType;

		this.isFacingFront = model.isFacingFront();
		this.isFrontCameraReversed = model.isFrontCameraReversed();

		setImageRotation(model.getDisplayOrientation(), orientationType);
	}

	private void setImageRotation(int displayOrientation, OrientationType orientationType) {
		targetImageRotation = displayOrientation;
	}

	/**
	 * Rotates first, then for the front camera mirrors horizontally and, if the model reports the
	 * front camera as reversed, turns a further 180 degrees; post operations apply after earlier
	 * ones, so this order matters. Returns null if createBitmap throws, which callers treat as
	 * failure.
	 */
	Bitmap makeTargetImage(Bitmap taken, int effectiveOrientation) {
		Bitmap targetBitmap = null;
		try {
			Matrix matrix = new Matrix();
			matrix.postRotate(effectiveOrientation);

			if (isFacingFront) {
				matrix.postScale(-1, 1);

				if (isFrontCameraReversed) {
					matrix.postRotate(180);
				}
			}

			targetBitmap = Bitmap.createBitmap(taken, 0, 0, taken.getWidth(), taken.getHeight(), matrix, true);
		}
		catch (Exception e) {
			LOG.error(e);
		}
		return targetBitmap;
	}

	// 사진을 추가로 얼마나 회전시켜야 할지 계산한다. 전면 카메라는 반대 방향으로 돌리고, 가로 고정 모드에서는 90도를 뺀다.
	private int updateOrientation() {
		// Example: device 0 and display 90 give 90; the front camera negates this to -90, and
		// FORCE_LANDSCAPE then makes it -180.
		int effectiveOrientation = orientation + targetImageRotation;
		if (isFacingFront) {
			effectiveOrientation = -effectiveOrientation;
		}

		if (orientationType == OrientationType.FORCE_LANDSCAPE) {
			effectiveOrientation -= 90;
		}

		return effectiveOrientation;
	}

	/**
	 * Decodes as ARGB_8888 and lets the controller scale the result. When needToRotateTargetImage
	 * is false the rotation is 0, but front-camera mirroring still applies.
	 */
	Bitmap populateTargetImage(byte[] data, int effectiveOrientation, boolean needToRotateTargetImage) {
		Bitmap picture = null;
		Bitmap targetImage = null;

		try {
			BitmapFactory.Options option = new BitmapFactory.Options();

			option.inPreferredConfig = Bitmap.Config.ARGB_8888;

			// byte[]를 Bitmap으로 변환한다.
			picture = BitmapFactory.decodeByteArray(data, 0, data.length, option);

			// decodeByteArray fills option.outWidth and outHeight with the source image size,
			// which the controller receives alongside the bitmap.
			picture = controller.scaleForTakeConfirm(picture, option.outWidth, option.outHeight);

			int targetImageRotation = 0;
			if (needToRotateTargetImage) {
				targetImageRotation = effectiveOrientation;
			}
			targetImage = makeTargetImage(picture, targetImageRotation);
		}
		finally {
			// createBitmap can return the source bitmap itself when nothing changes, so the
			// intermediate is recycled only when it is a distinct object; this also runs when
			// scaling or transforming throws.
			if (picture != targetImage) {
				BitmapRecycler.recycleSafely(picture);
			}
		}

		return targetImage;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		if (AppConfig.isDebug()) {
			LOG.info("onPictureTaken");
		}
		// No task is created for empty data; the model and view are reset, a fatal camera error is
		// reported and the take screen comes back.
		if (data == null || data.length == 0) {
			controller.resetViewAndModel();
			controller.onFatalCameraException(new RuntimeException("onPictureTaken, data is empty"));
			view.backToTakeScreen();
		}
		else {
			HandySerialAsyncTaskEx task = new HandySerialAsyncTaskEx(new SingleShotSaveCommand(data));
			task.executeOnExecutor(SAVE_SINGLE_EXECUTOR, new Void[0]);
		}
	}

	private final class SingleShotSaveCommand implements HandyAsyncCommandEx {

		private static final String EXIF_SUB_IFD_DIR_NAME = "Exif SubIFD";

		private final byte[] data;

		/**
		 * Written in executeExceptionSafely and read in onResult, which may run on different
		 * threads; volatile makes the write visible to the reader.
		 */
		private volatile Bitmap targetImage;

		/**
		 * Stays 0 when no ISO tag is found or the metadata cannot be read.
		 */
		float isoValue = 0.0f;

		private SingleShotSaveCommand(byte[] data) {
			this.data = data;
		}

		@Override
		public boolean executeExceptionSafely() {
			// Failures inside getIsoValue are logged and yield 0, so they never fail the shot;
			// only the image build decides the result.
			isoValue = getIsoValue(data);
			return buildTargetImageFromData(data);
		}

		private boolean buildTargetImageFromData(byte[] data) {
			boolean result = true;

			// 사진을 추가로 얼마나 회전시켜야 할지 계산한다.
			int effectiveOrientation = updateOrientation();

			targetImage = populateTargetImage(data, effectiveOrientation, true);

			// A null bitmap means decoding or the transform failed; the result turns false and no
			// preview is shown.
			if (null != targetImage && targetImage.isRecycled() == false) {
				// 현재 사진을 미리보기로 보여준다.
				view.setPreviewBitmap(targetImage);
			}
			else {
				result = false;
			}

			return result;
		}
		/**
		 * Returns the first ISO-equivalent tag found in the directory named "Exif SubIFD", parsed
		 * as a float, so a description of "200" gives 200.0f. Tags whose description will not
		 * parse are skipped, and a metadata read failure returns 0.
		 */
		private float getIsoValue(byte[] data) {
			Assert.assertNotNull(data);
			float isoValue = 0.0f;
			ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
			BufferedInputStream bufIn = new BufferedInputStream(byteIn);
			try {
				Metadata metadata = ImageMetadataReader.readMetadata(bufIn, true);
				// The streams are closed again in the finally block; for these in-memory streams a
				// second close has no effect.
				byteIn.close();
				bufIn.close();
				for(Directory dir: metadata.getDirectories()) {
					for (Tag tag: dir.getTags()) {
						try {
							int tagType = tag.getTagType();
							if(EXIF_SUB_IFD_DIR_NAME.equals(dir.getName())) {
								if(tagType == ExifSubIFDDirectory.TAG_ISO_EQUIVALENT) {
									isoValue = Float.valueOf(tag.getDescription());
									return isoValue;
								}
							}
						} catch (Exception e) {
							// 해석할 수 없는 태그는 건너뛴다.
						}
					}
				}
			} catch (Exception e) {
				LOG.warn(e);
			}
			finally {
				try {
					byteIn.close();
				} catch (IOException e) {
					LOG.warn(e);
				}
				try {
					bufIn.close();
				} catch (IOException e) {
					LOG.warn(e);
				}
			}
			return isoValue;
		}

		@Override
		public void onResult(boolean result, Exception e) {
			// On success the bitmap passes to the controller, which from then on owns it.
			if (true == result && null != targetImage && false == targetImage.isRecycled()) {
				controller.resetViewAndModel();
				controller.onCompleteTakePicture(targetImage,isoValue, true);
			}
			else {
				// Any partly built bitmap is recycled first. OutOfMemoryException selects the
				// out-of-memory message; any other exception, including null, gets the generic
				// one.
				BitmapRecycler.recycleSafely(targetImage);
				if(e instanceof OutOfMemoryException){
					controller.onException(R.string.exception_out_of_memory, e);
				} else {
					controller.onException(R.string.temporary_error,e);
				}
				controller.resetViewAndModel();
				view.backToTakeScreen();
			}
		}
	}

}
