/*
 * Debug screen that runs Android's FaceDetector over every image in the faceSamples folder of
 * external storage and draws the derived face, eye and mouth rectangles onto each image. A button
 * click reads four tuning factors from the text fields, builds a TestBitmapTracer with them and
 * starts one async task per decodable file. Each task looks for at most one face in
 * executeExceptionSafely. Its onResult computes rectangles with FaceDetectorHelper from the
 * current factor fields, draws them onto the same bitmap and hands that bitmap to the tracer.
 */
package com.linecorp.lineselfie.android.activity.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.utils.graphic.BitmapRecycler;
import com.linecorp.selfiecon.camera.controller.FaceDetectorHelper;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;
import com.linecorp.selfiecon.utils.HandyProfiler;
import com.linecorp.lineselfie.android.helper.TestBitmapTracer;

import java.io.File;

import jp.quatenex.android.commons.lang.LogObject;

public class TestFaceDetectionActivity extends Activity {
	private static final LogObject LOG = new LogObject("TestFaceDetection");
	
	private Paint facePaint;
	private Paint faceSubPaint;
	private Paint pointPaint;

	private HandyProfiler profiler = new HandyProfiler(LOG);

	private EditText et1, et2, et3, et4;
	
	/**
	 * Replaced on every click, so pending tasks from an earlier click trace with whichever tracer
	 * is current when their result arrives.
	 */
	TestBitmapTracer bt;
	
	/**
	 * Tuning factors passed to FaceDetectorHelper; the click handler resets them to these defaults
	 * before applying any non-empty field.
	 */
	private float facePositionMultiNum = 1.0f; 
	private float faceBottomPositionMultiNum = 1.6f; 
	private float eyesWidthDivideNum = 3.0f; 
	private float objectHeightDivideNum = 7.5f;

	public static void startActivity(Context context) {
		Intent intent = new Intent(context, TestFaceDetectionActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.test_face_detection_layout);
		
		Button button = (Button)findViewById(R.id.button1);
		et1 = (EditText)findViewById(R.id.editText1);
		et2 = (EditText)findViewById(R.id.editText2);
		et3 = (EditText)findViewById(R.id.editText3);
		et4 = (EditText)findViewById(R.id.editText4);
		
		TestBitmapTracer.setDebugEnabled(true);
		
		//paint for canvas
		facePaint = new Paint();
		facePaint.setAntiAlias(true);
		facePaint.setDither(true);
		facePaint.setStyle(Paint.Style.STROKE);
		facePaint.setColor(Color.RED);
		facePaint.setStrokeWidth(5);
		
		faceSubPaint = new Paint();
		faceSubPaint.setAntiAlias(true);
		faceSubPaint.setDither(true);
		faceSubPaint.setStyle(Paint.Style.STROKE);
		faceSubPaint.setColor(Color.BLUE);
		faceSubPaint.setStrokeWidth(3);
		
		pointPaint = new Paint();
		pointPaint.setAntiAlias(true);
		pointPaint.setDither(true);
		pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		pointPaint.setColor(Color.GREEN);
		pointPaint.setStrokeWidth(2);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				facePositionMultiNum = 1.0f; 
				faceBottomPositionMultiNum = 1.6f; 
				eyesWidthDivideNum = 3.0f; 
				objectHeightDivideNum = 7.5f;
				// Each non-empty field overrides one factor. With et1 empty and et2 holding "1.8",
				// the values become 1.0, 1.8, 3.0 and 7.5. Non-numeric text makes parseFloat throw
				// NumberFormatException.
				if(et1.getText().length() != 0) {
					facePositionMultiNum = Float.parseFloat(et1.getText().toString());
				}
				if(et2.getText().length() != 0) {
					faceBottomPositionMultiNum = Float.parseFloat(et2.getText().toString());
				}
				if(et3.getText().length() != 0) {
					eyesWidthDivideNum = Float.parseFloat(et3.getText().toString());
				}
				if(et4.getText().length() != 0) {
					objectHeightDivideNum = Float.parseFloat(et4.getText().toString());
				}
				
				bt = new TestBitmapTracer(facePositionMultiNum, faceBottomPositionMultiNum, eyesWidthDivideNum, objectHeightDivideNum);
				
				startFaceDetection();
			}
		});
	}
	
	private void startFaceDetection(){
		
		String path = Environment.getExternalStorageDirectory().toString()+"/faceSamples";
		File f = new File(path);
		
		// Creates the folder when it is absent so a tester can fill it. listFiles returns null if
		// the path is not a readable directory, which ends the run.
		if (f.exists() == false) {
			f.mkdir();
		}

		File[] files= f.listFiles();
		if (files == null) {
			return;
		}
		
		for(int i=0; i<files.length; i++){
			//load base Bitmap file
			Bitmap bitmap = makeBitmapDrawable(path + "/" + files[i].getName());
			// Files that do not decode as images are skipped rather than ending the loop.
			if (bitmap == null) {
				continue;
			}
			startFaceDetectionTask(bitmap);
		}
	}

	private Bitmap makeBitmapDrawable(String fileName) {
		Bitmap bitmap = BitmapFactory.decodeFile(fileName);
		if (bitmap == null) {
			return null;
		}

		// Decoded bitmaps are usually immutable, but drawing through a Canvas needs a mutable one
		// and FaceDetector expects RGB_565, so the copy serves both. The original is recycled only
		// when copy returned a different object.
		if (!bitmap.isMutable()) {
			Bitmap newBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
			if (newBitmap != bitmap) {
				BitmapRecycler.recycleSafely(bitmap);
				bitmap = newBitmap;
			}
		}

		return bitmap;
	}
	
	private void startFaceDetectionTask(final Bitmap bitmap){
		profiler.tick();
		
		HandyAsyncTaskEx AsyncTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			// Room for one face, matching maxFaces 1 below. Each task owns its own array, which
			// onResult reads after detection.
			private FaceDetector.Face[] faces = new FaceDetector.Face[1];

			@Override
			public boolean executeExceptionSafely() throws Exception {
				//run Face detection
				FaceDetector faceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), 1);
				int faceNum = faceDetector.findFaces(bitmap, faces);
				// True only if at least one face was found, so onResult reads faces[0] only after
				// it has been filled.
				return faceNum > 0;
			}

			@Override
			public void onResult(boolean result, Exception e) {
				profiler.tock();
				
				if (!result) {
					Toast.makeText(TestFaceDetectionActivity.this, "face detection failed!", 500).show();
					LOG.error("face detection failed!");
				} else {
					
					float eyesDistance = faces[0].eyesDistance();
					PointF midPoint = new PointF();
					faces[0].getMidPoint(midPoint);

					float confidence = faces[0].confidence();

					LOG.info("confidence = " + confidence + ", eyesDistance = " + eyesDistance
							+ ", midPoint.x = " + midPoint.x + ", midPoint.y = " + midPoint.y);

					
					// Uses the factor fields as they are when this callback runs, not as they were
					// when the task started.
					RectF faceRect = FaceDetectorHelper.getFaceRect(midPoint, eyesDistance, facePositionMultiNum, 0.74f, faceBottomPositionMultiNum);
					RectF leftEyeRect = FaceDetectorHelper.getLeftEyeRect(midPoint, eyesDistance, faceRect, eyesWidthDivideNum, objectHeightDivideNum);
					RectF rightEyeRect = FaceDetectorHelper.getRightEyeRect(midPoint, eyesDistance, faceRect, eyesWidthDivideNum, objectHeightDivideNum);
					RectF mouthRect = FaceDetectorHelper.getMouthRect(midPoint, eyesDistance, faceRect, objectHeightDivideNum);

					//Create canvas for debug
					Canvas canvas = new Canvas(bitmap);
					// The canvas wraps the detection bitmap itself, so the tracer receives the
					// image with the overlays drawn in.
					drawOnCanvas(midPoint, eyesDistance, faceRect, leftEyeRect, rightEyeRect, mouthRect, canvas);
					
					bt.traceBitmap(bitmap);
				}
			}
		});
		
		AsyncTask.execute();
	}

	private void drawOnCanvas(PointF midPoint, float eyesDistance,
			RectF faceRect, RectF leftEyeRect, RectF rightEyeRect, RectF mouthRect, Canvas canvas) {
		//face point & eye points
		canvas.drawCircle(midPoint.x, midPoint.y, 5, pointPaint);
		
		// Eye markers sit half the eye distance either side of the midpoint. A midpoint x of 200
		// with eyesDistance 80 puts circles at x 160 and 240, all with radius 5.
		canvas.drawCircle(midPoint.x - eyesDistance / 2, midPoint.y, 5, pointPaint);
		canvas.drawCircle(midPoint.x + eyesDistance / 2, midPoint.y, 5, pointPaint);

		//Rect
		canvas.drawRect(faceRect, facePaint);
		canvas.drawRect(leftEyeRect, faceSubPaint);
		canvas.drawRect(rightEyeRect, faceSubPaint);
		canvas.drawRect(mouthRect, faceSubPaint);
	}
}
