/*
 * Builds and holds the stamps that make up one sticker: one face stamp per face in the sticker
 * model, plus one image-balloon stamp and one text-balloon stamp kept in an enum map. The
 * constructor picks each face stamp's kind from the model's head-shot and face-mask flags.
 * loadDrawable then attaches the masked face bitmaps and the balloon image and reapplies saved
 * item data; it does this once, until recycleDrawable clears the loaded flag. updateSavedInfo
 * writes the stamps' current state back into item data, the reverse of restore. Face lookups go
 * through a list indexed by face, and the other types go through the map.
 */
package com.linecorp.selfiecon.edit.sticker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;

import com.linecorp.selfiecon.SelfieApplication;
import com.linecorp.selfiecon.common.exception.InvalidResourceException;
import com.linecorp.selfiecon.common.graphics.PointF;
import com.linecorp.selfiecon.common.graphics.Size;
import com.linecorp.selfiecon.core.MemoryStrategy;
import com.linecorp.selfiecon.core.controller.StickerResourceFactory;
import com.linecorp.selfiecon.core.controller.StickerResourceName;
import com.linecorp.selfiecon.core.model.FaceJsonModel;
import com.linecorp.selfiecon.core.model.FilteredBitmapContainer;
import com.linecorp.selfiecon.core.model.ImageBalloonLocationType;
import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.core.model.StickerJsonModel430;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.edit.model.SavedStampInfo;
import com.linecorp.selfiecon.edit.stamp.FaceStamp;
import com.linecorp.selfiecon.edit.stamp.ImageBalloonStamp;
import com.linecorp.selfiecon.edit.stamp.Stamp;
import com.linecorp.selfiecon.edit.stamp.StampTransformInfo;
import com.linecorp.selfiecon.edit.stamp.StampType;
import com.linecorp.selfiecon.edit.stamp.TextBalloonStamp;
import com.linecorp.selfiecon.edit.text.TextStaticLayoutInfo;
import com.linecorp.selfiecon.edit.view.StickerEditorView;
import com.linecorp.selfiecon.infra.LogTag;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

public class Sticker {
    private static final LogObject LOG = LogTag.LOG_CORE;
    /**
     * Holds the non-face stamps keyed by type. FACE is never put here, so face lookups must go
     * through faceStampList.
     */
    private final EnumMap<StampType, Stamp> stampMap = new EnumMap<>(StampType.class);
    /**
     * One stamp per face, added in the constructor in index order, so position equals face index.
     */
    private final List<Stamp> faceStampList = new ArrayList<Stamp>();

    private final StickerModel stickerModel;
    private final ImageBalloonLocationType imageBalloonLocationType;
    /**
     * Passed to the resource-name and masked-bitmap lookups to choose their thumbnail variants.
     */
    private boolean thumb = false;
    /**
     * Makes loadDrawable skip rebuilding. It is set true only when every face bitmap was found.
     */
    private boolean drawableLoaded;
    private Context context;

    public Sticker(Context context, StickerModel stickerModel) {
        this.context = context;
        this.stickerModel = stickerModel;

        // initialize face stamps,
        for (int i = 0; i < stickerModel.getFaceCount(); i ++) {
            // The head-shot check runs first, so it wins over the face-mask check. A fixed head
            // shot uses the same shape name for both hair and face.
            if (stickerModel.isHeadShot()) {
                String hairItemName = stickerModel.getItemData().getItemFaceData(i).headShotHairItemName;
                String faceItemName = stickerModel.getItemData().getItemFaceData(i).headShotFaceItemName;
                faceStampList.add(FaceStamp.createHeadShotStamp(context, hairItemName, faceItemName, i));
            } else if (stickerModel.isFixedHeadShot()) {
                final String faceItemName = stickerModel.getFixedShapeName(i);
                faceStampList.add(FaceStamp.createHeadShotStamp(context, faceItemName, faceItemName, i));
            } else if (!stickerModel.getCoreData().hasFaceMask()) {
                faceStampList.add(FaceStamp.createNoFaceMaskStamp(context, i));
            } else {
                faceStampList.add(FaceStamp.createStamp(context, i));
            }
        }
        // other stamps.
        stampMap.put(StampType.IMAGE_BALLOON, new ImageBalloonStamp());
        stampMap.put(StampType.TEXT_BALLOON, new TextBalloonStamp(context));

        StickerJsonModel430 jsonInfo = stickerModel.getStickerJson();
        // Read once here; isImageBalloonBottom compares against it later.
        imageBalloonLocationType = jsonInfo.imageBlnLocation;
    }

    public boolean loadDrawable() {
        boolean result;
        if (drawableLoaded) {
            result = true;
        } else {
            // Faces are built first, then the balloon, then saved state is restored. If any face
            // fell back to a placeholder, drawableLoaded stays false and the next call rebuilds
            // everything again.
            result = initFace();
            initImageBalloon(stickerModel.getStickerJson(), stickerModel.getItemData());
            restore(stickerModel.getItemData());
            drawableLoaded = result;
        }
        return result;
	}

    public void recycleDrawable() {
        if (drawableLoaded) {
            // Only the balloon drawables are removed here; face stamps keep theirs. Clearing the
            // flag makes the next loadDrawable rebuild all stamps.
            getStamp(StampType.IMAGE_BALLOON).removeDrawable();
            getStamp(StampType.TEXT_BALLOON).removeDrawable();
            drawableLoaded = false;
        }
    }

	/**
	 * Null item data means there is nothing to restore. Faces are restored by index up to the
	 * model's face count.
	 */
	private void restore(StickerItemData saveInfo) {
		if (saveInfo != null) {
			for (int i = 0 ; i < stickerModel.getFaceCount() ; i ++) {
				getStamp(StampType.FACE, i).restore(saveInfo);
			}
			getStamp(StampType.IMAGE_BALLOON).restore(saveInfo);
			getStamp(StampType.TEXT_BALLOON).restore(saveInfo);
		}
	}

	public String getId() {
		return stickerModel.getStickerJson().stickerId;
	}
	
	/** 스티커 자신의 id  */
	/* package */String getStickerId() {
        return stickerModel.getStickerJson().stickerId;
    }

	/* package */String getSkinImageName(int faceIndex) {
		return StickerResourceName.getSkinImgName(getStickerId(), thumb, faceIndex);
	}

	/* package */String getUpperSkinImageName(int faceIndex) {
		return StickerResourceName.getUpperSkinImgName(getStickerId(), thumb, faceIndex);
	}

	/**
	 * Maps the 640-based zoom value to view pixels. For example, a center rect 320 wide gives
	 * ratio 0.5, and a zoomScale of 200 gives (640 - 200) * 0.5 = 220.
	 */
	public float getAbuseCheckHeight() {
		float ratio = StickerEditorView.getCenterRect().width() / 640f;
		return (640f - stickerModel.getStickerJson().zoomScale) * ratio;
	}

	/**
	 * 얼굴 비트맵을 얼굴 스탬프에 설정한다.
	 * 비트맵이 없거나 재활용된 경우 250 * 250 빈 비트맵을 사용하고 false 를 반환한다.
	 */
	private boolean initFace() {
		boolean result = true;
		final FilteredBitmapContainer container = FilteredBitmapContainer.getInstance();
		StickerJsonModel430 jsonInfo = stickerModel.getStickerJson();
		
		// The face count comes from the JSON. It must not exceed the number of face stamps built
		// in the constructor, or getStamp fails on the index.
		int faceCount = jsonInfo.getFaceCount();
		for (int i = 0; i < faceCount; i++) {
			final Stamp stamp = getStamp(StampType.FACE, i);
            SavedStampInfo saveInfo = stickerModel.getItemData().getSavedStampInfo(StampType.FACE, i);

			final FaceJsonModel faceJson = jsonInfo.faces.get(i);
			Bitmap bitmap = container.getMaskedFaceBitmap(jsonInfo.stickerType, thumb, i);
			if (bitmap == null || bitmap.isRecycled()) {
                LOG.warn(String.format("%s.initFace(): thumb=%s, index=%d, null?=%s", Sticker.class.getSimpleName(), thumb, i, bitmap == null));
				result = false;
				// A 250x250 blank placeholder lets the stamp still get a drawable and transform.
				// result becomes false so the sticker is not marked as loaded.
				bitmap = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
			}
			Resources resources = SelfieApplication.getContext().getResources();
			final BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
			// The JSON face center, angle and scale in 640 space are the defaults, with the size
			// taken from the bitmap. t.set then overlays the saved values. saveInfo.flip is read
			// directly, so saved info must exist for every face.
			StampTransformInfo t = new StampTransformInfo(StampTransformInfo.ScaleType.FIXED_640,
					new Size(bitmap.getWidth(), bitmap.getHeight()), new PointF(faceJson.faceCenter),
					faceJson.faceAngle, faceJson.faceScale, saveInfo.flip);

			t.set(saveInfo);
			stamp.setDrawable(bitmapDrawable, t);
		}

		return result;
	}

	/**
	 * Rebuilds each face transform the same way initFace does, but with a fixed 250x250 size and
	 * without touching drawables.
	 */
	public void setFaceTransformInfo() {
		for (int i = 0, faceCount = stickerModel.getFaceCount(); i < faceCount; i++) {
			final Stamp stamp = getStamp(StampType.FACE, i);
			SavedStampInfo saveInfo = stickerModel.getItemData().getSavedStampInfo(StampType.FACE, i);
			StickerJsonModel430 jsonInfo = stickerModel.getStickerJson();
			final FaceJsonModel faceJson = jsonInfo.faces.get(i);
			StampTransformInfo t = new StampTransformInfo(StampTransformInfo.ScaleType.FIXED_640, new Size(250, 250), new PointF(faceJson.faceCenter),
					faceJson.faceAngle, faceJson.faceScale, saveInfo.flip);
			t.set(saveInfo);
			stamp.setTransformInfo(t);
		}
	}

	private void initImageBalloon(StickerJsonModel430 jsonInfo, StickerItemData saveInfo) {
		// Skipped when the JSON has no image balloon, or when saved data marks it as absent. Null
		// saved data leaves the balloon shown.
		if (jsonInfo.imageBlnExist) {
			if (saveInfo != null) {
				SavedStampInfo info = saveInfo.getSavedStampInfo(StampType.IMAGE_BALLOON);
				if (!info.isExist()) {
					return;
				}
			}
            final String fileName = StickerResourceName.getImageBalloonImgName(jsonInfo.stickerId, thumb);
            final BitmapDrawable drawable = (BitmapDrawable) StickerResourceFactory.loadFileDrawable(fileName, thumb, false);
			if (drawable == null) {
				// A missing balloon file is an error rather than an empty balloon.
				throw new InvalidResourceException("item.getSpeechBaloonImgName() is invalid");
			} else {
				if (isImageBalloonBottom()) {
                    // DST_OVER paints the balloon only where existing pixels are transparent, so
                    // with BACK placement it appears behind what is already drawn.
                    drawable.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
				}
			}
			final Stamp stamp = stampMap.get(StampType.IMAGE_BALLOON);
            
            int width = drawable.getBitmap().getWidth();
            int height = drawable.getBitmap().getHeight();
            // On low-memory devices the transform size is doubled. For example, a 160x120 bitmap
            // is placed as 320x240 in the 640 space.
            if (MemoryStrategy.isLowMemoryDevice()) {
                width *= 2;
                height *= 2;
            }
            // Scale is fixed at 1 with no saved-info overlay. Saved values for the balloon are
            // applied afterwards by restore.
            StampTransformInfo t = new StampTransformInfo(StampTransformInfo.ScaleType.FIXED_640,
					new Size(width, height),
					new PointF(jsonInfo.imageBlnCenter),
					jsonInfo.imageBlnAngle, 1f);
			stamp.setDrawable(drawable, t);
		}
	}

	public Stamp getStamp(StampType type, int faceIndex) {

		// The index is used only for FACE; other types ignore it and go to the map.
		return type == StampType.FACE ? faceStampList.get(faceIndex) : getStamp(type);
	}

	public Stamp getStamp(StampType type) {
		// FACE without an index means face 0. This throws if the sticker has no faces, because the
		// list is then empty.
		return type == StampType.FACE ? getStamp(StampType.FACE, 0) : stampMap.get(type);
	}
	
	public TextBalloonStamp getTextBalloonStamp() {
		// The map always holds a TextBalloonStamp under this key, from the constructor or from
		// verifyTextStamp.
		return (TextBalloonStamp) stampMap.get(StampType.TEXT_BALLOON);
	}

	/**
	 * 저장을 위해 현재의 상태를 갱신한다.
	 */
	public void updateSavedInfo(StickerItemData saveInfo) {
		// Mirrors restore, saving in the same order: faces by index, then image balloon, then text
		// balloon.
		if (saveInfo != null) {
			for (int i = 0 ; i < stickerModel.getFaceCount() ; i ++) {
				getStamp(StampType.FACE, i).saveTo(saveInfo);
			}
			getStamp(StampType.IMAGE_BALLOON).saveTo(saveInfo);
			getStamp(StampType.TEXT_BALLOON).saveTo(saveInfo);
		}
	}
	
	public StickerModel getStickerModel() {
		return stickerModel;
	}

	/**
	 * 이미지말풍선이 하단
	 */
	public boolean isImageBalloonBottom() {
		// Only BACK counts as bottom; any other location, including null, returns false.
		return imageBalloonLocationType == ImageBalloonLocationType.BACK;
	}
	
	public boolean isHeadShot() {
		// True for either kind of head shot; isFixedHeadShot tells them apart.
		return stickerModel.isHeadShot() || stickerModel.isFixedHeadShot();
	}
	
	public boolean isFixedHeadShot() {
		return stickerModel.isFixedHeadShot();
	}

	/**
	 * 텍스트 스탬프의 상태를 확인한다. 객체가 없거나, 값이 없으면 새로 셋팅한다.
	 */
	public void verifyTextStamp() {
		TextStaticLayoutInfo info = ((TextBalloonStamp)getStamp(StampType.TEXT_BALLOON)).getBalloonStaticLayoutInfo(true);
		// Missing layout info or empty text resets the item data's text layout. It also replaces
		// the map entry with a fresh stamp, so later getStamp calls return the new one.
		if (info == null || !StringUtils.isNotEmpty(info.text)) {
            StickerItemData savedStickerInfo = stickerModel.getItemData();
			savedStickerInfo.textBalloonLayoutInfo = new TextStaticLayoutInfo();
			stampMap.put(StampType.TEXT_BALLOON, new TextBalloonStamp(context));
		}
	}
}
