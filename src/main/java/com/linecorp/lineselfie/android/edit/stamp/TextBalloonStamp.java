/*
 * A text speech-balloon stamp. Selecting a BalloonItem loads its drawable, places it at the middle
 * of the fixed 640 space and prepares a hint layout; entered text is kept as a
 * TextStaticLayoutInfo and turned into a StaticLayout that fits the balloon's text area at the
 * current scale. Handle drags and pinches clamp the scale to between 23% and 75% of the editor's
 * center rect width, with the limits computed lazily after each balloon change. Saving stores the
 * balloon item and a layout info recomputed at the default scale; restoring reselects the balloon
 * and its text before the base class restores the transform.
 */
package com.linecorp.lineselfie.android.edit.stamp;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.common.exception.InvalidResourceException;
import com.linecorp.lineselfie.android.common.graphics.PointF;
import com.linecorp.lineselfie.android.common.graphics.Size;
import com.linecorp.lineselfie.android.edit.text.TextEditorProperties;
import com.linecorp.lineselfie.android.edit.text.TextStampHelper;
import com.linecorp.lineselfie.android.edit.text.TextStaticLayoutInfo;
import com.linecorp.lineselfie.android.edit.view.StickerEditorView;
import com.linecorp.lineselfie.android.helper.TypefaceHelper;
import com.linecorp.lineselfie.android.model.BalloonItem;
import com.linecorp.lineselfie.android.model.save.SaveInfo;
import com.linecorp.lineselfie.android.model.save.SavedStampInfo;
import com.linecorp.lineselfie.android.resource.helper.ResourceHelper;

import jp.quatenex.android.commons.lang.StringUtils;

public class TextBalloonStamp extends Stamp {

    private BalloonItem balloonItem;
    private StaticLayout balloonStaticLayout;
    private TextStaticLayoutInfo balloonStaticLayoutInfo;
    private StaticLayout balloonHintStaticLayout;
    protected final AssetManager assetMgr;

    /**
     * A minScale of 0 means the limits are not computed yet; onSelectBalloon and removeDrawable
     * reset it to 0.
     */
    private float minScale;
    private float maxScale;

    private Context context;

    private RectF rectForEditText = new RectF(); // RectF 를 캐싱해 놓고 editText 를 띄울 때 사용.

    public TextBalloonStamp(Context context) {
        super(StampType.TEXT_BALLOON);
        this.balloonStaticLayoutInfo = new TextStaticLayoutInfo();

        this.context = context;

        this.assetMgr = context.getAssets();
    }

    @Override
    void transformByHandler(PointF handlerPoint, float diffX, float diffY) {
        if (drawable != null) {
            // The base class applies the drag first; the result is then clamped, so a drag never
            // leaves the scale outside the limits.
            super.transformByHandler(handlerPoint, diffX, diffY);

            // minScale of 0 means the limits are not yet computed. They are computed from the
            // drawable bounds on the first transform after a balloon is set.
            if (minScale == 0) {
                initScaleLimit();
            }

            // 풍선 스티커는 최대 / 최소 scale 갖는다.
            if (transformInfo.scale < minScale) {
                transformInfo.scale = minScale;
            } else if (transformInfo.scale > maxScale) {
                transformInfo.scale = maxScale;
            }
        }
    }

    @Override
    public void transformByMultiTouch(float prevDistance, float currDistance, float[] points) {
        if (drawable != null) {
            // Same lazy limit setup and clamping as the handler path, applied after the base pinch
            // transform.
            super.transformByMultiTouch(prevDistance, currDistance, points);

            if (minScale == 0) {
                initScaleLimit();
            }

            // 풍선 스티커는 최대 / 최소 scale 갖는다.
            if (transformInfo.scale < minScale) {
                transformInfo.scale = minScale;
            } else if (transformInfo.scale > maxScale) {
                transformInfo.scale = maxScale;
            }
        }
    }

    /**
     * Limits come from the drawable's bounds width: a center rect 1000 wide and a drawable 500
     * wide give minScale 0.46 and maxScale 1.5.
     */
    private void initScaleLimit() {
        float width = drawable.getBounds().width();
        float rectWidth = StickerEditorView.getCenterRect().width();
        float minWidth = rectWidth * 0.23f;
        float maxWidth = rectWidth * 0.75f;

        this.minScale = minWidth / width;
        this.maxScale = maxWidth / width;
    }

    /**
     * Null empties the cached rect instead of replacing it, so the same RectF instance is kept,
     * and getRectForEditText returns that live object.
     */
    void setRectForEditText(RectF rect) {
        if (rect == null) {
            this.rectForEditText.setEmpty();
        } else {
            this.rectForEditText.set(rect);
        }
    }

    RectF getRectForEditText() {
        return this.rectForEditText;
    }


    public void onSelectBalloon(BalloonItem balloonItem) {
        // A missing resource throws InvalidResourceException before any field is changed.
        Drawable drawable = ResourceHelper.getDrawable(balloonItem.getImageName());
        if (drawable == null) {
            throw new InvalidResourceException("text balloon resource is invalid");
        }

        // (320, 320) is the middle of the fixed 640 space; the balloon starts at scale 1 and at
        // the item's own angle.
        StampTransformInfo transformInfo = 
                    new StampTransformInfo(StampTransformInfo.ScaleType.FIXED_640, balloonItem.balloonSize, new PointF(320, 320), balloonItem.balloonAngle, 1);
        setDrawable(drawable, transformInfo);
        // Forces the scale limits to be recomputed from the new drawable on the next transform.
        this.minScale = 0;

        // Rebuilds the hint layout only when the item differs from the current one.
        setBalloonItem(balloonItem);
    }


    @Override
    public void saveTo(SaveInfo saveInfo) {
        super.saveTo(saveInfo);

        saveInfo.textBalloonItem = this.getBalloonItem();
        // The saved layout info is recomputed at the default scale; it is stored only when text
        // info exists.
        TextStaticLayoutInfo layoutInfo = this.getBalloonStaticLayoutInfo(true);
        if (layoutInfo != null) {
            saveInfo.textBalloonLayoutInfo = this.getBalloonStaticLayoutInfo(true);
        }
    }

    @Override
    public void restore(SaveInfo saveInfo) {
        // Nothing is restored unless a stamp of this type was saved. onSelectBalloon gives
        // setDrawable a fresh centered transform, so the base restore runs afterward to keep the
        // saved position, scale and angle from being replaced.
        SavedStampInfo saved = saveInfo.getSavedStampInfo(type);
        if (saved.isExist()) {
            restoreTextBalloon(saveInfo);

            super.restore(saveInfo);
        }
    }

    private void restoreTextBalloon(SaveInfo saveInfo) {
        // Without a saved balloon item, no text is restored, though restore still runs the base
        // restore.
        if (saveInfo.textBalloonItem != null) {
            onSelectBalloon(saveInfo.textBalloonItem);
            setBalloonStaticLayoutInfo(saveInfo.textBalloonLayoutInfo);
        }
    }

    public void setBalloonItem(BalloonItem item) {
        // 힌트 StaticLayout 만들어 놓기
        if (item == null || !item.equals(this.balloonItem)) {
            makeTextHintStaticLayout(item);
        }

        this.balloonItem = item;
    }

    public BalloonItem getBalloonItem() {
        return this.balloonItem;
    }

    /**
     * Passing null clears the built layout, as removeDrawable does.
     */
    void setBalloonStaticLayoutInfo(TextStaticLayoutInfo info) {
        // 기존의 Info 가 없거나 달라졌을 때만 새로 그림.
        if (info == null || !info.equals(this.balloonStaticLayoutInfo)) {
            makeTextStaticLayout(info);
        }

        this.balloonStaticLayoutInfo = info;
    }

    public TextStaticLayoutInfo getBalloonStaticLayoutInfo(boolean isForSavingData) {
        TextStaticLayoutInfo info = this.balloonStaticLayoutInfo;

        // 저장할 때엔 default scale 기준으로 Size, Font min, max Size 재계산하여 들고 있는다.
        if (isForSavingData && this.balloonStaticLayoutInfo != null && this.balloonItem != null) {
            // current scale 을 default 로 원복하기 위해.
            float restoreRate = transformInfo.defaultScale;

            Size originalKeepfitBalloonSize = balloonItem.balloonSize;
            // Worked example: a 400x300 balloon with default scale 0.5 yields a 200x150 balloon,
            // and a max font size of 60 becomes 30. The text rect is rounded to whole units.
            Size restoredBalloonSize = new Size(originalKeepfitBalloonSize.width * restoreRate, originalKeepfitBalloonSize.height * restoreRate);

            RectF effectiveTextRect = balloonItem.getEffectiveTextRect(restoredBalloonSize);

            Size restoredFixedBalloonSize = new Size(Math.round(effectiveTextRect.width()), Math.round(effectiveTextRect.height()));

            float restoredMaxTextSize = balloonItem.fontMaxSize * restoreRate;
            float restoredMinTextSize = balloonItem.fontMinSize * restoreRate;

            // Returns a new object, so the stored layout info keeps its current-scale state.
            info = new TextStaticLayoutInfo(this.balloonStaticLayoutInfo.text, restoredMaxTextSize, restoredMinTextSize,
                    this.balloonStaticLayoutInfo.textColor, this.balloonStaticLayoutInfo.typefaceName,
                    this.balloonStaticLayoutInfo.fontType, restoredFixedBalloonSize);
        }

        return info;
    }

    /**
     * Built lazily from the stored info; the result stays null while that info is null.
     */
    StaticLayout getBalloonStaticLayout() {
        if (this.balloonStaticLayout == null) {
            makeTextStaticLayout(this.balloonStaticLayoutInfo);
        }

        return this.balloonStaticLayout;
    }

    StaticLayout getBalloonHintStaticLayout() {
        if (this.balloonHintStaticLayout == null) {
            makeTextHintStaticLayout(this.balloonItem);
        }

        return this.balloonHintStaticLayout;
    }

    String getBalloonText() {
        if (this.balloonStaticLayoutInfo == null) {
            return "";
        }

        return this.balloonStaticLayoutInfo.text;
    }

    /**
     * Returns 0 when there is no hint layout or no text info; otherwise it returns the value
     * recorded by makeTextStaticLayout.
     */
    float getModifiedFontMinSize() {
        if (this.balloonHintStaticLayout == null || this.balloonStaticLayoutInfo == null) {
            return 0;
        }

        return this.balloonStaticLayoutInfo.modifiedMinTextSize;
    }

    private void makeTextStaticLayout(TextStaticLayoutInfo info) {
        if (info == null) {
            this.balloonStaticLayout = null;
            return;
        }

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        // When a custom typeface is used, a bold font type is imitated with fake bold.
        if (assetMgr == null) {
            textPaint.setTypeface(Typeface.DEFAULT);
        } else {
            Typeface createTypefaceSafely = TypefaceHelper.createTypefaceSafely(assetMgr, info.typefaceName);
            textPaint.setTypeface(createTypefaceSafely);

            if (info.fontType == BalloonItem.FontType.BOLD) {
                textPaint.setFakeBoldText(true);
            }
        }

        textPaint.setColor(info.textColor);
        textPaint.setTextSize(info.maxTextSize);

        // Uses the current scale so the text fits the balloon as it is drawn now.
        float originalToCurrentScale = transformInfo.scale;

        // Without a balloon item, balloonStaticLayout is not assigned and keeps its previous
        // value.
        if (this.balloonItem != null) {
            Size originalKeepfitBalloonSize = this.balloonItem.balloonSize;
            Size currentBalloonSize = new Size(originalKeepfitBalloonSize.width * originalToCurrentScale, originalKeepfitBalloonSize.height * originalToCurrentScale);

            RectF effectiveTextRect = this.balloonItem.getEffectiveTextRect(currentBalloonSize);

            Size currentFixedBalloonSize = new Size(Math.round(effectiveTextRect.width()), Math.round(effectiveTextRect.height()));

            float currentMaxTextSize = this.balloonItem.fontMaxSize * originalToCurrentScale;

            this.balloonStaticLayout = TextStampHelper.makeTextStaticLayout(textPaint, info.text, currentFixedBalloonSize, currentMaxTextSize);

            // 초기진입시 maxSize 잡힐 때 min 값보다 작아 잘림 구분있음.
            float lastTextSize = this.balloonStaticLayout.getPaint().getTextSize() / originalToCurrentScale;

            // Converts the fitted size back to unscaled units: a size of 12 at scale 0.5 gives 24.
            // With fontMinSize 30, 24 is recorded in the passed-in info; a size at or above the
            // minimum records 0.
            if (lastTextSize < this.balloonItem.fontMinSize) {
                info.modifiedMinTextSize = lastTextSize;
            } else {
                info.modifiedMinTextSize = 0;
            }
        }
    }


    /**
     * The hint is sized at the default scale, not the current one, and uses the item's font and
     * color, without bold, and text from a string resource.
     */
    private void makeTextHintStaticLayout(BalloonItem item) {
        if (item == null) {
            this.balloonHintStaticLayout = null;
            return;
        }

        float originalToCurrentScale = transformInfo.defaultScale;

        Size originalKeepfitBalloonSize = item.balloonSize;
        Size currentBalloonSize = new Size(originalKeepfitBalloonSize.width * originalToCurrentScale, originalKeepfitBalloonSize.height * originalToCurrentScale);

        RectF effectiveTextRect = item.getEffectiveTextRect(currentBalloonSize);

        Size currentFixedBalloonSize = new Size(Math.round(effectiveTextRect.width()), Math.round(effectiveTextRect.height()));

        float currentMaxTextSize = item.fontMaxSize * originalToCurrentScale;

        TextPaint textPaint = new TextPaint();

        textPaint.setAntiAlias(true);

        textPaint.setTypeface(TypefaceHelper.createTypefaceSafely(assetMgr, item.fontName));

        textPaint.setColor(item.getFontColor());

        String hintText = context.getResources().getString(R.string.edit_textballoon_initinal_text);

        this.balloonHintStaticLayout = TextStampHelper.makeTextHintStaticLayout(textPaint, hintText, currentFixedBalloonSize, currentMaxTextSize);
    }

    @Override
    public void removeDrawable() {
        // Resets the scale limits and clears the text info, which also clears the built text
        // layout.
        super.removeDrawable();
        this.minScale = 0;
        setBalloonStaticLayoutInfo(null);
    }

    TextEditorProperties getTextEditorProperties() {
        // Bundles the balloon item, the live cached edit rect, the text and the modified minimum
        // font size for the text editor.
        return new TextEditorProperties(getBalloonItem(), getRectForEditText(), this.getBalloonText(), this.getModifiedFontMinSize());
    }

    @Override
    protected boolean isModified() {
        // A balloon counts as modified when its transform differs from the defaults or its text is
        // not blank.
        return this.transformInfo.isTransformed() || StringUtils.isNotBlank(this.getBalloonText());
    }
}
