/*
 * Drives a camera debug screen where a tester flips the preview between the captured picture,
 * face-detection overlays and filter outputs, and saves whatever is shown. onComplete starts the
 * flow: it keeps the captured picture, stores a mutable copy as originalPicture, wires the test
 * buttons and resets the controller, so setController must come first. setFace records where the
 * face sits in the picture. setFaceBitmap copies the cropped face, then on the UI thread outlines
 * its face, eye and mouth rects on a copy and, mapped back through faceRect, on the picture
 * itself. previewBitmap is shared by the buttons, save and onDestroy, which recycles the derived
 * bitmaps.
 */
package com.linecorp.lineselfie.android.activity.test;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector.Face;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.camera.view.CameraView;
import com.linecorp.lineselfie.android.controller.FilteredBitmapMaker;
import com.linecorp.lineselfie.android.helper.BitmapRecycler;
import com.linecorp.lineselfie.android.helper.CustomToastHelper;
import com.linecorp.lineselfie.android.helper.FaceDetectorHelper;
import com.linecorp.lineselfie.android.helper.utils.SaveUtils;
import com.linecorp.lineselfie.android.model.FaceBitmap;
import com.linecorp.lineselfie.android.model.FaceInfo;
import com.linecorp.lineselfie.android.model.FilteredBitmapContainer;
import com.linecorp.lineselfie.android.model.JsonInfo.StickerType;
import com.nhn.android.common.image.filter.StickerFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

import jp.quatenex.android.common.container.BeanContainerImpl;

public class TestCameraHelper {
    private Activity owner;
    private CameraView view;
    private Bitmap drawnFaceBitmap;
    /**
     * Starts with a null bitmap so the faceBitmap.bitmap checks in the handlers skip their work,
     * instead of dereferencing null, until setFaceBitmap runs.
     */
    private FaceBitmap faceBitmap = new FaceBitmap(null, null);
    private TestCameraController cameraController;
    /**
     * Clean copy of the capture; picture itself gets outlines drawn onto it, so this is what the
     * og button shows and what onDestroy falls back to.
     */
    private Bitmap originalPicture;
    private Bitmap picture;
    /**
     * Lazily built caricature shared by the nlcf and sc buttons; it is cleared only by onDestroy.
     */
    private Bitmap noLineCaricatureBitmap;
    /**
     * The bitmap last handed to the view; read by the save button and by onDestroy.
     */
    private Bitmap previewBitmap = null;
    /**
     * Face bounds in picture coordinates, set by setFace; outlines are mapped onto picture only
     * while this is non-null.
     */
    RectF faceRect;
    
    public TestCameraHelper(Activity owner,CameraView view) {
        this.owner = owner;
        this.view = view;
    }
    
    public void setController(TestCameraController controller) {
        this.cameraController = controller;
    }

    /**
     * Request and result codes are ignored; any result goes to setData, which drops the bitmaps
     * derived from the last capture.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        setData(data);
    }
    
    /**
     * Called from onComplete on each capture; setOnClickListener replaces an earlier listener, so
     * repeated calls do not stack handlers.
     */
    private void initTestTopButtons() {
    	owner.findViewById(R.id.camera_test_button_og).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only this button shows the mask layout; every other handler hides it when it
				// changes the preview.
				setPreviewBitmap(originalPicture);
				owner.findViewById(R.id.camera_user_mask_layout).setVisibility(View.VISIBLE);
			}
		});
		
    	owner.findViewById(R.id.camera_test_button_fd).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setPreviewBitmap(picture);
				owner.findViewById(R.id.camera_user_mask_layout).setVisibility(View.INVISIBLE);
			}
		});
    	
    	owner.findViewById(R.id.camera_test_button_fdb).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setPreviewBitmap(drawnFaceBitmap);
				owner.findViewById(R.id.camera_user_mask_layout).setVisibility(View.INVISIBLE);
			}
		});
    	
    	owner.findViewById(R.id.camera_test_button_sf).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each container-backed button fetches the shared FilteredBitmapContainer bean and
				// does nothing when no bitmap of the requested sticker type exists yet.
				FilteredBitmapContainer bitmapContainer = BeanContainerImpl.instance().getBean(FilteredBitmapContainer.class);
				Bitmap mangaBitmap = bitmapContainer.getMaskedFaceBitmap(StickerType.SKETCH);
				if(mangaBitmap != null) {
					setPreviewBitmap(mangaBitmap);
					owner.findViewById(R.id.camera_user_mask_layout).setVisibility(View.INVISIBLE);
				}
			}
		});
    	
    	owner.findViewById(R.id.camera_test_button_cf).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FilteredBitmapContainer bitmapContainer = BeanContainerImpl.instance().getBean(FilteredBitmapContainer.class);
				Bitmap caricatureBitmap = bitmapContainer.getMaskedFaceBitmap(StickerType.CARICATURE);
				if(caricatureBitmap != null) {
					setPreviewBitmap(caricatureBitmap);
					owner.findViewById(R.id.camera_user_mask_layout).setVisibility(View.INVISIBLE);
				}
			}
		});
    	
    	owner.findViewById(R.id.camera_test_button_nlcf).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the caricature once from the face bitmap and masks it; later clicks reuse
				// the cached result until onDestroy clears it.
				if(faceBitmap.bitmap != null) {
					if(noLineCaricatureBitmap == null) {
				    	noLineCaricatureBitmap = new FilteredBitmapMaker(owner).processFilterCaricatureFaceBitmap(faceBitmap, 0);
				    	noLineCaricatureBitmap = FilteredBitmapMaker.makeMaskedFaceBitmap(noLineCaricatureBitmap, StickerType.CARICATURE, true);
				    	owner.findViewById(R.id.camera_user_mask_layout).setVisibility(View.INVISIBLE);
					}
					if(noLineCaricatureBitmap != null) {
						setPreviewBitmap(noLineCaricatureBitmap);
						owner.findViewById(R.id.camera_user_mask_layout).setVisibility(View.INVISIBLE);
					}
				}
			}
		});
    	
    	owner.findViewById(R.id.camera_test_button_rf).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FilteredBitmapContainer bitmapContainer = BeanContainerImpl.instance().getBean(FilteredBitmapContainer.class);
				Bitmap realBitmap = bitmapContainer.getMaskedFaceBitmap(StickerType.REAL_WS);
				if(realBitmap != null) {
					setPreviewBitmap(realBitmap);
					owner.findViewById(R.id.camera_user_mask_layout).setVisibility(View.INVISIBLE);
				}
			}
		});
    	
    	owner.findViewById(R.id.camera_test_button_sc).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares the noLineCaricatureBitmap cache with the nlcf button, so if that ran
				// first the skin colour is extracted from the masked caricature rather than the
				// unmasked one.
				if(faceBitmap.bitmap != null) {
					FilteredBitmapMaker bitmapMaker = new FilteredBitmapMaker(owner);
					if(noLineCaricatureBitmap == null) {
						noLineCaricatureBitmap = bitmapMaker.processFilterCaricatureFaceBitmap(faceBitmap, 0);
					}
			    	StickerFilter.sticker_color stickerColor = bitmapMaker.processFilterExtractSkinColor(noLineCaricatureBitmap);
			    	int primaryColor = Color.rgb(stickerColor.getR(), stickerColor.getG(), stickerColor.getB());
			    	int secondaryColor1 = Color.rgb(stickerColor.getR1(), stickerColor.getG1(), stickerColor.getB1());
			    	int secondaryColor2 = Color.rgb(stickerColor.getR2(), stickerColor.getG2(), stickerColor.getB2());
			    	
			    	// A 300x300 swatch split into three 100-pixel vertical bands: primary at x 0
			    	// to 100, secondary1 at 100 to 200, secondary2 at 200 to 300.
			    	Bitmap bitmap = Bitmap.createBitmap(300, 300, Config.ARGB_8888);
			    	Canvas canvas = new Canvas(bitmap);
			    	
			    	Paint paint = new Paint();
			    	paint.setFilterBitmap(true);
			    	paint.setAntiAlias(true);
			    	paint.setStyle(Style.FILL);
			    	
			    	paint.setColor(primaryColor);
			    	canvas.drawRect(0, 0, 100, 300, paint);
			    	
			    	paint.setColor(secondaryColor1);
			    	canvas.drawRect(100, 0, 200, 300, paint);
			    	
			    	paint.setColor(secondaryColor2);
			    	canvas.drawRect(200, 0, 300, 300, paint);
			    	
					if(bitmap != null) {
						setPreviewBitmap(bitmap);
						owner.findViewById(R.id.camera_user_mask_layout).setVisibility(View.INVISIBLE);
					}
				}
			}
		});
    	
    	owner.findViewById(R.id.camera_test_button_sca).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FilteredBitmapContainer bitmapContainer = BeanContainerImpl.instance().getBean(FilteredBitmapContainer.class);
				Set<String> keySet = bitmapContainer.getSkinBitmapHashKeySet();
				// Only a non-empty key set is used; the bitmap shown is for whichever key the set
				// yields first, so with several keys the choice follows the set's ordering.
				if(keySet != null && !keySet.isEmpty()) {
					String key = (String) keySet.toArray()[0];
					Bitmap skinBitmap = bitmapContainer.getSkinBitmap(key);
					if(skinBitmap != null) {
						setPreviewBitmap(skinBitmap);
						owner.findViewById(R.id.camera_user_mask_layout).setVisibility(View.INVISIBLE);
					}
				}
			}
		});

    	owner.findViewById(R.id.camera_test_button_save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no preview set there is nothing to save and the click is ignored.
				if(previewBitmap != null) {
					SaveUtils saveUtils = new SaveUtils(owner);
	
					// The toast appears whatever the success flag says.
					SaveUtils.OnSaveCompletedListener onSaveCompletedListener = new SaveUtils.OnSaveCompletedListener() {
						@Override
						public void onSaveCompleted(boolean success) {
							CustomToastHelper.showCheckToast("save completed!");
						}
					};
					// Writes under the SaveUtils path with a name generated from that path, the
					// "test" prefix and the current date.
					saveUtils.save(previewBitmap, 
							SaveUtils.getPath(), SaveUtils.generateSaveFileName(SaveUtils.getPath(), "test", SaveUtils.generateDate()), 
							onSaveCompletedListener);
				}
			}
		});
    }
    
    /**
     * Recycles the bitmaps this helper draws on and nulls the fields so later null checks skip
     * them. originalPicture is left as it is, and a preview showing one of the recycled bitmaps is
     * switched back to originalPicture.
     */
    public void onDestroy() {
    	// Done before recycling so the view never keeps a bitmap that is about to be recycled,
    	// since drawing a recycled bitmap throws.
    	if(previewBitmap != null && (previewBitmap == picture || previewBitmap == drawnFaceBitmap || previewBitmap == noLineCaricatureBitmap)) {
    		previewBitmap = originalPicture;
    		view.setPreviewBitmap(originalPicture);
    	}
    	BitmapRecycler.recycleSafely(picture);
    	picture = null;
    	BitmapRecycler.recycleSafely(faceBitmap.bitmap);
    	faceBitmap.bitmap = null;
    	BitmapRecycler.recycleSafely(drawnFaceBitmap);
    	drawnFaceBitmap = null;
    	BitmapRecycler.recycleSafely(noLineCaricatureBitmap);
    	noLineCaricatureBitmap = null;
    }

    public void setData(Intent data) {
        // The intent is not read; a new result only clears the bitmaps derived from the last
        // capture.
        onDestroy();
    }

    public void setPreviewBitmap(Bitmap bitmap) {
    	// A null bitmap is ignored, leaving the current preview and previewBitmap in place.
    	if(bitmap != null) {
    		previewBitmap = bitmap;
    		view.setPreviewBitmap(previewBitmap);
    	}
    }

    public void setFaceBitmap(FaceBitmap faceBitmap) {
        // Takes a mutable copy of the caller's bitmap and a new FaceInfo built from the caller's,
        // so the helper draws on a bitmap of its own; faceBitmap.bitmap must be non-null.
        this.faceBitmap = new FaceBitmap(faceBitmap.bitmap.copy(faceBitmap.bitmap.getConfig(), true), new FaceInfo(faceBitmap.faceInfo));

        adjustFaceBitmap();
    }

    private void adjustFaceBitmap() {
        // Posted to the UI thread, so it reads picture and faceRect as they are when it runs, not
        // when setFaceBitmap was called.
        owner.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // Outlines go on a fresh copy so faceBitmap.bitmap stays unmarked for the filter
                // buttons.
                drawnFaceBitmap = faceBitmap.bitmap.copy(faceBitmap.bitmap.getConfig(), true);
                Canvas faceCanvas = new Canvas(drawnFaceBitmap);
                Paint paint = new Paint();
                paint.setColor(Color.GREEN);
                paint.setAntiAlias(true);
                paint.setStyle(Style.STROKE);
                
                faceCanvas.drawRect(faceBitmap.faceInfo.faceRect, paint);
                faceCanvas.drawRect(faceBitmap.faceInfo.leftEyeRect, paint);
                faceCanvas.drawRect(faceBitmap.faceInfo.rightEyeRect, paint);
                faceCanvas.drawRect(faceBitmap.faceInfo.mouthRect, paint);
		        
		        if(picture != null) {
					// A Canvas needs a mutable bitmap, so an immutable capture is replaced by a
					// mutable copy and the old one recycled.
					if(!picture.isMutable()) {
						Bitmap newBitmap = picture.copy(picture.getConfig(), true);
						BitmapRecycler.recycleSafely(picture);
	                    picture = newBitmap;
					}

                    Canvas canvas = new Canvas(picture);
                    
                    // The face bitmap's rects are local to the crop, so they can be placed on the
                    // picture only once setFace has supplied faceRect.
                    if(faceRect != null) {
                        canvas.drawRect(setGlobalFaceRect(faceBitmap.faceInfo.faceRect),paint);
                        canvas.drawRect(setGlobalOtherRect(faceBitmap.faceInfo.leftEyeRect), paint);
                        canvas.drawRect(setGlobalOtherRect(faceBitmap.faceInfo.rightEyeRect), paint);
                        canvas.drawRect(setGlobalOtherRect(faceBitmap.faceInfo.mouthRect), paint);
		            }
		        }
            }
        });
    }
    
    // Maps the face rect from face bitmap coordinates onto the picture, scaled against faceRect
    private RectF setGlobalFaceRect(RectF rect) {
        RectF newRectF = new RectF(rect);

        float ratio = 0;

        // ratio maps the longer side of faceRect onto 250, so dividing by it scales face-bitmap
        // sizes up to picture sizes; a faceRect of 500x400 gives ratio 0.5 and turns a 200x100
        // rect into 400x200.
        if (faceRect.width() > faceRect.height()) {
            ratio = 250 / faceRect.width();
        } else {
            ratio = 250 / faceRect.height();
        }

        float reWidth = rect.width() / ratio;
        float reHeight = rect.height() / ratio;

        // Unlike setGlobalOtherRect, the corner is only offset, not scaled: a rect at (10, 20)
        // lands at faceRect.left + 10, faceRect.top + 20.
        newRectF.top += faceRect.top;
        newRectF.bottom = newRectF.top + reHeight;
        newRectF.left += faceRect.left;
        newRectF.right = newRectF.left + reWidth;

        return newRectF;
    }

    // Maps an eye or mouth rect from face bitmap coordinates onto the picture, scaled against faceRect
    private RectF setGlobalOtherRect(RectF rect) {
        RectF newRectF = new RectF(rect);

        float ratio = 0;

        // A zero-sized faceRect makes ratio infinite under float division, which collapses every
        // edge onto the faceRect offset.
        if (faceRect.width() > faceRect.height()) {
            ratio = 250 / faceRect.width();
        } else {
            ratio = 250 / faceRect.height();
        }

        // Every edge is scaled and then offset; with ratio 0.5 and faceRect at (100, 80), an eye
        // rect with left 50 and top 40 maps to left 200 and top 160.
        newRectF.top /= ratio;
        newRectF.top += faceRect.top;
        newRectF.bottom /= ratio;
        newRectF.bottom += faceRect.top;
        newRectF.left /= ratio;
        newRectF.left += faceRect.left;
        newRectF.right /= ratio;
        newRectF.right += faceRect.left;

        return newRectF;
    }


    public void setFace(Face face) {
		// The midpoint and eyesDistance come from android.media.FaceDetector in the coordinates of
		// the bitmap it analysed; FaceDetectorHelper turns them into faceRect.
		PointF midPoint = new PointF();
		face.getMidPoint(midPoint);
        faceRect = FaceDetectorHelper.getFaceRect(midPoint, face.eyesDistance());
    }
    
    public static void saveFile(Bitmap bitmap, String fileName) {
        // Writes to the root of external storage, truncating any existing file of the same name.
        String path = Environment.getExternalStorageDirectory().getPath();
        File file = new File(path, fileName);

        FileOutputStream fos = null;
        // Any exception is swallowed, so the caller gets no sign of a failed write; the finally
        // block still closes the stream if it was opened.
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (Exception e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void onComplete(Bitmap picture, float iso) {
    	// The caller's bitmap is kept by reference and later gets outlines drawn on it;
    	// originalPicture is a separate mutable copy that stays clean.
    	this.picture = picture;
    	originalPicture = picture.copy(picture.getConfig(), true);
    	owner.findViewById(R.id.camera_test_top_button_layout).setVisibility(View.VISIBLE);
    	owner.findViewById(R.id.camera_face_detection_text).setVisibility(View.INVISIBLE);
    	initTestTopButtons();
    	view.setPreviewBitmap(originalPicture);
    	// Dereferences cameraController, so setController must have been called before the first
    	// capture.
    	cameraController.resetViewAndModel();
    }

	/**
	 * Returns a power-of-two sample size for decoding, and 1 when the image already fits within
	 * the requested size.
	 */
	public static int calculateInSampleSize(Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
	
		if (height > reqHeight || width > reqWidth) {
	
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
	
			// Example: 4000x3000 with 1000x1000 requested gives halves 2000 and 1500; both exceed
			// 1000 so the size doubles to 2, then 750 is not above 1000 and 2 is returned.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
	
		return inSampleSize;
	}
}
