/*
 * Steps through the rendering of one sticker from the "skating" set, one layer per click, to
 * preview it. On creation it loads sticker sets asynchronously. When loading succeeds it takes the
 * set's first JsonInfo, builds the views and a mutable base bitmap, then runs the face filter,
 * whose callback clears isFilterRunning. Until that flag clears, every click handler returns
 * without drawing. Each accepted "next" click advances makingType and redraws all layers up to
 * that stage onto a fresh stickerBitmap. The spinner and reset button both return to the plain
 * base bitmap.
 */
package com.linecorp.lineselfie.android.activity.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.common.listener.OnLoadCompleteListener;
import com.linecorp.lineselfie.android.controller.FilteredBitmapMaker;
import com.linecorp.lineselfie.android.controller.StickerMaker;
import com.linecorp.lineselfie.android.helper.BitmapRecycler;
import com.linecorp.lineselfie.android.helper.CustomToastHelper;
import com.linecorp.lineselfie.android.model.JsonInfo;
import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.model.StickerSetLoader;
import com.linecorp.lineselfie.android.resource.bo.StickerSetOverviewBo;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainerImpl;

public class TestStickerMakingActivity extends Activity {

    /**
     * Cyclic order of preview stages; starting from NONE, clicks one to five render FACE through
     * BALOON and the sixth wraps back to NONE.
     */
    private enum StickerMakingType {
        NONE {
            @Override
            public StickerMakingType getNextType() {
                return FACE;
            }
        },
        FACE {
            @Override
            public StickerMakingType getNextType() {
                return FACE_MASKING;
            }
        },
        FACE_MASKING {
            @Override
            public StickerMakingType getNextType() {
                return SKIN;
            }
        }, SKIN {
            @Override
            public StickerMakingType getNextType() {
                return BODY;
            }
        },
        BODY {
            @Override
            public StickerMakingType getNextType() {
                return BALOON;
            }
        },
        BALOON {
            @Override
            public StickerMakingType getNextType() {
                return NONE;
            }
        };

        public abstract StickerMakingType getNextType();
    }

    public enum FaceDetectionType {
        FAIL, SUCCESS;

        /**
         * Converts a spinner position to a constant; this holds only because init adds FAIL then
         * SUCCESS in declaration order, and a position outside 0..1 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static FaceDetectionType getTypeByOrdinal(int ordinal) {
            return values()[ordinal];
        }
    }

    private ImageView imageView;
    private Bitmap bitmap;
    private Bitmap stickerBitmap;
    private Paint paint;
    private Paint maskPaint;

    private StickerMaker stickerMaker;
    private JsonInfo jsonInfo;

    /**
     * Starts true so clicks stay inert until the filter finishes; if sticker loading fails it is
     * never cleared.
     */
    private boolean isFilterRunning = true;
    /**
     * Also chosen as the spinner's initial selection in init.
     */
    private FaceDetectionType faceDetectionType = FaceDetectionType.SUCCESS;
    private StickerMakingType makingType = StickerMakingType.NONE;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, TestStickerMakingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_sticker_making_layout);

        stickerMaker = new StickerMaker();

        loadStickerSet();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The displayed sticker bitmap is released separately, because it is a different object
        // from the base bitmap.
        BitmapRecycler.recycleSafely(bitmap);
        bitmap = null;

        recycleStickerBitmap();
    }

    /**
     * The null check and reset make repeated calls harmless, so every click path can call this
     * before allocating a new bitmap.
     */
    private void recycleStickerBitmap() {
        if (stickerBitmap != null) {
            BitmapRecycler.recycleSafely(stickerBitmap);
            stickerBitmap = null;
        }
    }

    private void loadStickerSet() {

        StickerSetLoader stickerSetContainer = StickerSetLoader.getInstance();
        stickerSetContainer.load(new OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(boolean result) {
                StickerSetOverviewBo overviewBo = BeanContainerImpl.instance().getBean(StickerSetOverviewBo.class);
                // The set is looked up by a fixed id. If it is missing or loading failed, a toast
                // is shown and jsonInfo stays null, which keeps all click handlers inert.
                StickerSet stickerSet = overviewBo.getContainer().getStickerSetById("skating");

                if (result && stickerSet != null) {
                    // Only the first sticker is previewed; an empty sticker list would throw here.
                    jsonInfo = stickerSet.stickerList.get(0);

                    // init must run first because it decodes the bitmap passed to the filter
                    // below.
                    init();

                    // A fixed 200x200 rectangle at the origin stands in for a detected face box.
                    RectF defaultFaceRect = new RectF(0, 0, 200, 200);

                    FilteredBitmapMaker bitmapMaker = new FilteredBitmapMaker(TestStickerMakingActivity.this);
                    bitmapMaker.detectFaceAndRunFilter(
                            bitmap,
                            defaultFaceRect,
                            0.0f,
                            stickerSet,
                            new FilteredBitmapMaker.OnFilterCompleteListener() {
                                @Override
                                public void onFilterComplete(boolean result) {
                                    // The flag is cleared whatever the filter result was, so
                                    // clicks are enabled even after a failed filter.
                                    isFilterRunning = false;

                                }
                            },
                            null,
                            true
                    );

                } else {
                    CustomToastHelper.showNotifyToast("StickerSet loading failed!!");
                }
            }
        });
    }

    private void init() {
        imageView = (ImageView) findViewById(R.id.test_sticker_making_img);

        Spinner spinner = (Spinner) findViewById(R.id.test_sticker_making_spinner);
        List<FaceDetectionType> list = new ArrayList<FaceDetectionType>();
        list.add(FaceDetectionType.FAIL);
        list.add(FaceDetectionType.SUCCESS);
        ArrayAdapter<FaceDetectionType> spinnerAdapter = new ArrayAdapter<FaceDetectionType>(this,
                android.R.layout.simple_spinner_item, list);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                FaceDetectionType type = FaceDetectionType.getTypeByOrdinal(position);
                // Re-selecting the current type changes nothing, and that includes the selection
                // made during setup. A different type sends the preview back to stage NONE showing
                // the base image.
                if (type != faceDetectionType) {
                    faceDetectionType = type;
                    makingType = StickerMakingType.NONE;
                    recycleStickerBitmap();
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinner.setSelection(spinnerAdapter.getPosition(faceDetectionType));

        // A decoded resource may be immutable. It is then copied as a mutable RGB_565 bitmap and
        // the original is recycled, but only if copy returned a different object, so the base
        // bitmap is never recycled by mistake.
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.face_mask);
        if (!bitmap.isMutable()) {
            Bitmap newBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
            if (newBitmap != bitmap) {
                BitmapRecycler.recycleSafely(bitmap);
                bitmap = newBitmap;
            }
        }
        imageView.setImageBitmap(bitmap);

        paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);

        maskPaint = new Paint();
        maskPaint.setFilterBitmap(true);
        maskPaint.setAntiAlias(true);
        maskPaint.setDither(true);
    }

    /**
     * Each stage redraws all earlier layers from scratch rather than adding to the previous
     * bitmap. For example, SKIN draws the face, then the face mask, then the skin.
     */
    public void onClickNextImage(View v) {
        if (jsonInfo == null || isFilterRunning) {
            return;
        }

        // The base image is shown before recycling, so the ImageView never holds a recycled
        // bitmap.
        imageView.setImageBitmap(bitmap);
        recycleStickerBitmap();

        // This is a new transparent square of StickerMaker.IMAGE_SIZE on each click; the layers
        // below are drawn onto it through the canvas.
        stickerBitmap = Bitmap.createBitmap(StickerMaker.IMAGE_SIZE, StickerMaker.IMAGE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(stickerBitmap);

        StickerMakingType nextType = makingType.getNextType();

        if (nextType == StickerMakingType.FACE) {
            stickerMaker.drawFace(jsonInfo, canvas);
            imageView.setImageBitmap(stickerBitmap);

        } else if (nextType == StickerMakingType.FACE_MASKING) {
            stickerMaker.drawFace(jsonInfo, canvas);
            stickerMaker.drawFaceMaskingImage(jsonInfo, canvas, true);
            imageView.setImageBitmap(stickerBitmap);

        } else if (nextType == StickerMakingType.SKIN) {
            stickerMaker.drawFace(jsonInfo, canvas);
            stickerMaker.drawFaceMaskingImage(jsonInfo, canvas, true);
            stickerMaker.drawSkinImage(jsonInfo, canvas);
            imageView.setImageBitmap(stickerBitmap);

        } else if (nextType == StickerMakingType.BODY) {
            stickerMaker.drawFace(jsonInfo, canvas);
            stickerMaker.drawFaceMaskingImage(jsonInfo, canvas, true);
            stickerMaker.drawSkinImage(jsonInfo, canvas);
            stickerMaker.drawBodyImage(jsonInfo, canvas);
            imageView.setImageBitmap(stickerBitmap);

        } else if (nextType == StickerMakingType.BALOON) {
            // The final stage ignores the canvas. makeStickerImage recycles the bitmap just
            // allocated and displays the full result of stickerMaker.make instead.
            makeStickerImage();

        } else {
            // Back at NONE the freshly allocated bitmap is discarded and the base image is shown
            // again.
            imageView.setImageBitmap(bitmap);
            recycleStickerBitmap();
        }
        // The stage advances only after drawing, so an early return leaves the stage unchanged.
        makingType = nextType;
    }

    /**
     * Jumps straight back to stage NONE; the next click then starts again at FACE.
     */
    public void onClickResetImage(View v) {
        if (jsonInfo == null || isFilterRunning) {
            return;
        }
        makingType = StickerMakingType.NONE;
        recycleStickerBitmap();
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Shows the finished sticker without touching makingType, so a later "next" click continues
     * from the previous stage.
     */
    public void onClickMakeSticker(View v) {
        makeStickerImage();
    }

    private void makeStickerImage() {
        if (jsonInfo == null || isFilterRunning) {
            return;
        }

        // Same ordering as the next-image path: swap the display to the base image before freeing
        // the old sticker bitmap.
        imageView.setImageBitmap(bitmap);
        recycleStickerBitmap();

        stickerBitmap = stickerMaker.make(jsonInfo);
        imageView.setImageBitmap(stickerBitmap);
    }

}
