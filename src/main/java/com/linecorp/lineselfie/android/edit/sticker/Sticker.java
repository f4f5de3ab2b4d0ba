/*
 * Holds one sticker's stamps, keyed by type, and builds them from a StickerInfo's JSON description
 * and its saved state. The constructor only creates the face, image-balloon and text-balloon
 * stamps without images. loadDrawable must run before the sticker is drawn: it attaches the face
 * bitmap and the optional image balloon, then restores each stamp from the SaveInfo.
 * recycleDrawable drops the balloon drawables and allows a later reload. updateSavedInfo writes
 * each stamp back into that same SaveInfo, so loading and saving share one object.
 */
package com.linecorp.lineselfie.android.edit.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.linecorp.lineselfie.android.common.exception.InvalidResourceException;
import com.linecorp.lineselfie.android.common.graphics.PointF;
import com.linecorp.lineselfie.android.common.graphics.Size;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.edit.stamp.FaceStamp;
import com.linecorp.lineselfie.android.edit.stamp.ImageBalloonStamp;
import com.linecorp.lineselfie.android.edit.stamp.Stamp;
import com.linecorp.lineselfie.android.edit.stamp.StampTransformInfo;
import com.linecorp.lineselfie.android.edit.stamp.StampType;
import com.linecorp.lineselfie.android.edit.stamp.TextBalloonStamp;
import com.linecorp.lineselfie.android.edit.text.TextStaticLayoutInfo;
import com.linecorp.lineselfie.android.edit.view.StickerEditorView;
import com.linecorp.lineselfie.android.helper.MemoryStrategy;
import com.linecorp.lineselfie.android.model.FilteredBitmapContainer;
import com.linecorp.lineselfie.android.model.JsonInfo;
import com.linecorp.lineselfie.android.model.save.SaveInfo;
import com.linecorp.lineselfie.android.model.save.SavedStampInfo;
import com.linecorp.lineselfie.android.resource.helper.ResourceHelper;

import java.util.EnumMap;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.StringUtils;

public class Sticker
{
    /**
     * restore and updateSavedInfo look up every StampType value here and call into the result, so
     * each StampType needs an entry.
     */
    private final EnumMap<StampType, Stamp> stampMap = new EnumMap<StampType, Stamp>(StampType.class);
    private final StickerInfo stickerInfo;
    /**
     * Set only from initFace's result, so a face load that fails leaves it false and the next
     * loadDrawable runs the whole sequence again.
     */
    private boolean drawableLoaded;
    private Context context;
    /**
     * Read once in the constructor; BACK makes isImageBalloonBottom true, which changes how the
     * balloon is composited.
     */
    private final JsonInfo.ImageBalloonLocationType imageBalloonLocationType;

    public Sticker(Context context, StickerInfo sticker)
    {
        this.context = context;
        this.stickerInfo = sticker;

        String headShotItemName = sticker.getSaveInfo().headShotItemName;
        stampMap.put(StampType.FACE, new FaceStamp(context, headShotItemName));
        stampMap.put(StampType.IMAGE_BALLOON, new ImageBalloonStamp());
        stampMap.put(StampType.TEXT_BALLOON, new TextBalloonStamp(context));

        JsonInfo jsonInfo = sticker.getJsonInfo();
        imageBalloonLocationType = jsonInfo.imageBlnLocation;
    }

    /**
     * The first successful call does the work and later calls return true at once. The order is
     * fixed: face first, then image balloon, then restore, so saved state is applied to stamps
     * that already hold their drawables. The result is only initFace's result; initImageBalloon
     * can throw InvalidResourceException instead.
     */
    public boolean loadDrawable()
    {
        boolean ret;
        if (drawableLoaded)
        {
            ret = true;
        }
        else
        {
            ret = initFace();
            initImageBalloon(stickerInfo.getJsonInfo(), stickerInfo.getSaveInfo());
            restore(stickerInfo.getSaveInfo());
            // On false the empty face bitmap stays attached, but the flag stays clear so a later
            // call retries.
            drawableLoaded = ret;
        }
        return ret;
    }

    /**
     * Only the two balloon drawables are removed; the face stamp keeps its drawable. Clearing the
     * flag makes the next loadDrawable rebuild everything.
     */
    public void recycleDrawable()
    {
        if (drawableLoaded)
        {
            getStamp(StampType.IMAGE_BALLOON).removeDrawable();
            getStamp(StampType.TEXT_BALLOON).removeDrawable();
            drawableLoaded = false;
        }
    }

    private void restore(SaveInfo saveInfo)
    {
        if (saveInfo != null)
        {
            for (StampType stampType : StampType.values())
            {
                Stamp stamp = getStamp(stampType);
                stamp.restore(saveInfo);
            }
        }
    }

    public String getId()
    {
        return stickerInfo.getJsonInfo().stickerId;
    }

    String getStickerId()
    {
        return stickerInfo.getJsonInfo().stickerId;
    }

    String getSkinImageName()
    {
        return ResourceHelper.getSkinImgName(getStickerId());
    }

    String getUpperSkinImageName()
    {
        return ResourceHelper.getUpperSkinImgName(getStickerId());
    }

    /**
     * Scales a height defined on a 640-wide layout to the current centre rect. Example: width 1080
     * gives scale 1.6875, and zoomScale 140 gives (640 - 140) * 1.6875 = 843.75.
     */
    public float getAbuseCheckHeight()
    {
        Rect centerRect = StickerEditorView.getCenterRect();
        float scale = centerRect.width() / 640f;
        float originalAbuseCheckHeight = 640f - stickerInfo.getJsonInfo().zoomScale;
        float realAbuseCheckHeight = originalAbuseCheckHeight * scale;
        return realAbuseCheckHeight;
    }

    /**
     * Takes the masked face bitmap for this sticker type from the shared FilteredBitmapContainer.
     * If it is missing or recycled, a new empty 250x250 ARGB_8888 bitmap is used so the stamp
     * still has a drawable, and false is returned.
     */
    private boolean initFace()
    {
        boolean result = true;
        Stamp faceStamp = getStamp(StampType.FACE);
        SavedStampInfo savedStampInfo = stickerInfo.getSaveInfo().getSavedStampInfo(StampType.FACE);
        final FilteredBitmapContainer filteredBitmapContainer = BeanContainerImpl.instance().getBean(
                FilteredBitmapContainer.class);
        JsonInfo jsonInfo = stickerInfo.getJsonInfo();
        Bitmap faceBitmap = filteredBitmapContainer.getMaskedFaceBitmap(jsonInfo.stickerType);
        if (faceBitmap == null || faceBitmap.isRecycled())
        {
            result = false;
            faceBitmap = Bitmap.createBitmap(250, 250,
                    Bitmap.Config.ARGB_8888);
        }
        Drawable drawable = new BitmapDrawable(faceBitmap);
        StampTransformInfo transformInfo = new StampTransformInfo(StampTransformInfo.ScaleType.FIXED_640, new Size(faceBitmap.getWidth(),
                faceBitmap.getHeight()), new PointF(jsonInfo.faceCenter), jsonInfo.faceAngle, jsonInfo.faceScale, savedStampInfo.flip);
        // The JSON centre, angle and scale passed to the constructor are the defaults; the saved
        // stamp values set here then overwrite them.
        transformInfo.set(savedStampInfo);
        faceStamp.setDrawable(drawable, transformInfo);
        return result;
    }

    /**
     * Rebuilds only the face transform and keeps the current drawable. The size is fixed at
     * 250x250, which matches the empty bitmap initFace creates.
     */
    public void setFaceTransformInfo()
    {
        Stamp faceStamp = getStamp(StampType.FACE);
        SavedStampInfo savedStampInfo = stickerInfo.getSaveInfo().getSavedStampInfo(StampType.FACE);
        JsonInfo jsonInfo = stickerInfo.getJsonInfo();
        StampTransformInfo transformInfo = new StampTransformInfo(StampTransformInfo.ScaleType.FIXED_640, new Size(
                250, 250), new PointF(jsonInfo.faceCenter),
                jsonInfo.faceAngle, jsonInfo.faceScale, savedStampInfo.flip);
        transformInfo.set(savedStampInfo);
        faceStamp.setTransformInfo(transformInfo);
    }

    /**
     * Returns without attaching anything when the JSON declares no image balloon, or when the
     * saved state marks the balloon as absent. A missing resource throws instead of leaving the
     * stamp empty.
     */
    private void initImageBalloon(JsonInfo jsonInfo, SaveInfo saveInfo)
    {
        if (!jsonInfo.imageBlnExist)
        {
            return;
        }
        if (saveInfo != null)
        {
            SavedStampInfo savedInfo = saveInfo.getSavedStampInfo(StampType.IMAGE_BALLOON);
            if (!savedInfo.isExist())
            {
                return;
            }
        }

        String imageBalloonImgName = ResourceHelper.getImageBalloonImgName(jsonInfo.stickerId);
        BitmapDrawable imageBalloonDrawable = (BitmapDrawable)ResourceHelper.getDrawable(imageBalloonImgName);
        if (imageBalloonDrawable == null)
        {
            throw new InvalidResourceException("item.getSpeechBaloonImgName() is invalid");
        }

        // apply xfer mode
        if (isImageBalloonBottom())
        {
            // DST_OVER paints the balloon only where the layer is still transparent, so a BACK
            // balloon shows behind what is already drawn.
            imageBalloonDrawable.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        }

        // make transform info
        Stamp imageBalloon = stampMap.get(StampType.IMAGE_BALLOON);

        int drawableWidth = imageBalloonDrawable.getBitmap().getWidth();
        int drawableHeight = imageBalloonDrawable.getBitmap().getHeight();
        // On low-memory devices the size given to the transform is twice the bitmap's pixel size.
        // For example, a 200x100 bitmap is laid out as 400x200.
        if (MemoryStrategy.isLowMemoryDevice())
        {
            drawableWidth *= 2;
            drawableHeight *= 2;
        }
        StampTransformInfo info = new StampTransformInfo(StampTransformInfo.ScaleType.FIXED_640, new Size(drawableWidth, drawableHeight),
                new PointF(jsonInfo.imageBlnCenter), jsonInfo.imageBlnAngle, 1);
        imageBalloon.setDrawable(imageBalloonDrawable, info);
    }

    public Stamp getStamp(StampType type)
    {
        return stampMap.get(type);
    }

    public TextBalloonStamp getTextBalloonStamp()
    {
        return (TextBalloonStamp)stampMap.get(StampType.TEXT_BALLOON);
    }

    /**
     * Each stamp writes its current state into the SaveInfo held by stickerInfo, which is the same
     * object restore reads on the next load.
     */
    public void updateSavedInfo()
    {
        SaveInfo savedStickerInfo = stickerInfo.getSaveInfo();
        for (StampType stampType : StampType.values())
        {
            Stamp stamp = getStamp(stampType);
            stamp.saveTo(savedStickerInfo);
        }
    }

    public StickerInfo getStickerInfo()
    {
        return stickerInfo;
    }

    public boolean isImageBalloonBottom()
    {
        return (imageBalloonLocationType == JsonInfo.ImageBalloonLocationType.BACK);
    }

    public boolean isHeadShot()
    {
        return stickerInfo.getJsonInfo().isHeadShot();
    }

    /**
     * If the text balloon has no layout info or its text is empty, the saved layout info is reset
     * and the stamp is replaced by a new one. Any listener set on the old stamp does not carry
     * over.
     */
    public void verifyTextStamp()
    {
        TextBalloonStamp textStamp = (TextBalloonStamp)getStamp(StampType.TEXT_BALLOON);
        TextStaticLayoutInfo info = textStamp.getBalloonStaticLayoutInfo(true);
        if (info == null || StringUtils.isNotEmpty(info.text) == false)
        {
            SaveInfo saveInfo = stickerInfo.getSaveInfo();
            saveInfo.textBalloonLayoutInfo = new TextStaticLayoutInfo();
            stampMap.put(StampType.TEXT_BALLOON, new TextBalloonStamp(context));
        }
    }
}
