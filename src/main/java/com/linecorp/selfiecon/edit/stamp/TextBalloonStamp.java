/*
 * Draws a speech balloon holding user text. onSelectBalloon loads the balloon drawable with a
 * fresh 640-unit transform centered at (320, 320). setBalloonItem then rebuilds the hint layout,
 * trims the text to the balloon's limits, and applies the balloon's preset angle until the user
 * rotates the balloon. Gestures run through the base class, and the resulting scale is clamped to
 * limits derived from the drawable width. Text is kept as TextStaticLayoutInfo and turned into
 * StaticLayouts on demand, and save and restore carry the balloon item and layout info alongside
 * the base transform.
 */
package com.linecorp.selfiecon.edit.stamp;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.common.exception.InvalidResourceException;
import com.linecorp.selfiecon.common.graphics.PointF;
import com.linecorp.selfiecon.common.graphics.Size;
import com.linecorp.selfiecon.core.controller.StickerResourceFactory;
import com.linecorp.selfiecon.core.model.BalloonItem;
import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.edit.CoordConverter;
import com.linecorp.selfiecon.edit.model.SavedStampInfo;
import com.linecorp.selfiecon.edit.text.TextEditorProperties;
import com.linecorp.selfiecon.edit.text.TextStampHelper;
import com.linecorp.selfiecon.edit.text.TextStaticLayoutInfo;
import com.linecorp.selfiecon.utils.TypefaceHelper;

import jp.quatenex.android.commons.lang.StringUtils;

public class TextBalloonStamp extends Stamp {

    /**
     * 편집기에서 말풍선의 크기를 조정하는 min/max값
     */
    private static final int MIN_STAMP_WIDTH = 200;
    /**
     * Allowed balloon width in 640 units; initScaleLimit turns these into scale factors.
     */
    private static final int MAX_STAMP_WIDTH = 480;

    private RectF rectForEditText = new RectF();
    private BalloonItem balloonItem;
    /**
     * Once set, setBalloonItem stops replacing the angle with the balloon's preset; removeDrawable
     * clears it.
     */
    private boolean isUserRotated = false; //사용자가 직접 회전했는지 여부
    private float minScale;
    private float maxScale;
    private TextStaticLayoutInfo balloonStaticLayoutInfo = new TextStaticLayoutInfo();
    private StaticLayout balloonStaticLayout;
    private StaticLayout balloonHintStaticLayout;

    protected final AssetManager assetMgr;
    private Context context;

    public TextBalloonStamp(Context context) {
        super(StampType.TEXT_BALLOON);
        this.context = context;
        assetMgr = context.getAssets();
    }

    @Override
    void transformByHandler(PointF handlerPoint, float distanceX, float distanceY) {
        if (drawable == null) {
            return;
        }

        float lastAngle = transformInfo.angle;

        super.transformByHandler(handlerPoint, distanceX, distanceY);

        // Any angle change made by the base gesture counts as a user rotation.
        if (lastAngle != transformInfo.angle) {
            isUserRotated = true;
        }

        // Zero means the limits are not computed yet; they are reset whenever a balloon is
        // selected.
        if (minScale == 0) {
            initScaleLimit();
        }
        // Clamping after the base transform pins an overshooting gesture at the limit instead of
        // rejecting it.
        if (transformInfo.scale < minScale) {
            transformInfo.scale = minScale;
        } else if (transformInfo.scale > maxScale) {
            transformInfo.scale = maxScale;
        }
    }

    @Override
    public void transformByMultiTouch(float prevDistance, float currDistance, float[] points) {
        if (drawable == null) {
            return;
        }

        float lastAngle = transformInfo.angle;

        super.transformByMultiTouch(prevDistance, currDistance, points);

        if (lastAngle != transformInfo.angle) {
            isUserRotated = true;
        }

        // Same lazy limit setup and clamping as transformByHandler.
        if (minScale == 0) {
            initScaleLimit();
        }
        if (transformInfo.scale < minScale) {
            transformInfo.scale = minScale;
        } else if (transformInfo.scale > maxScale) {
            transformInfo.scale = maxScale;
        }
    }

    private void initScaleLimit() {
        float defaultWidth = drawable.getBounds().width();
        // Keeps the drawable width times scale, expressed in 640 units, between 200 and 480. For
        // example, a 1080-pixel screen and a 400-wide drawable give a minimum of
        // 1080*200/(640*400) ≈ 0.844 and a maximum of about 2.025.
        minScale = CoordConverter.screenWidth * MIN_STAMP_WIDTH / (StampTransformInfo.FIXED_640_LENGTH * defaultWidth);
        maxScale = CoordConverter.screenWidth * MAX_STAMP_WIDTH / (StampTransformInfo.FIXED_640_LENGTH * defaultWidth);
    }

    void setRectForEditText(RectF rectF) {
        // Null clears the rect; otherwise the values are copied, so the caller's rect is not kept.
        if (rectF == null) {
            rectForEditText.setEmpty();
            return;
        }

        rectForEditText.set(rectF);
    }

    RectF getRectForEditText() {
        return rectForEditText;
    }

    public void onSelectBalloon(BalloonItem balloonItem, boolean flip) {
        Drawable drawable = StickerResourceFactory.loadResourceDrawable(balloonItem.getImageName());
        if (drawable == null) {
            // Fails with InvalidResourceException when the balloon image cannot be loaded.
            throw new InvalidResourceException("text balloon resource is invalid");
        } else {
            Size size = new Size(balloonItem.balloonSize);
            StampTransformInfo stampTransformInfo = new StampTransformInfo(StampTransformInfo.ScaleType.FIXED_640,
                    size, new PointF(320, 320),
                    balloonItem.balloonAngle, 1,
                    flip);
            setDrawable(drawable, stampTransformInfo);
            // Zeroing minScale makes the next gesture recompute the limits for this drawable's
            // width.
            minScale = 0;
            // Runs after setDrawable so that its angle assignment lands on the new transform.
            setBalloonItem(balloonItem);
        }
    }

    @Override
    public void saveTo(StickerItemData saveInfo) {
        super.saveTo(saveInfo);
        saveInfo.textBalloonItem = getBalloonItem();

        // Saved layout info is sized for the default scale, not the current one.
        TextStaticLayoutInfo layoutInfo = getBalloonStaticLayoutInfo(true);
        if(layoutInfo != null) {
            saveInfo.textBalloonLayoutInfo = getBalloonStaticLayoutInfo(true);
        }
    }

    @Override
    public void restore(StickerItemData saveInfo) {
        SavedStampInfo savedStampInfo = saveInfo.getSavedStampInfo(type);

        if (savedStampInfo.isExist()) {
            // onSelectBalloon creates a fresh transform here, so running this first lets
            // super.restore act on that transform instead of having it replaced afterwards.
            restoreTextBalloon(saveInfo);
            super.restore(saveInfo);
        }
    }

    private void restoreTextBalloon(StickerItemData saveInfo) {
        BalloonItem balloon = saveInfo.textBalloonItem;
        if (balloon != null) {
            SavedStampInfo savedStampInfo = saveInfo.getSavedStampInfo(type);
            // Flip comes from the saved stamp info because the new transform takes flip only at
            // construction.
            onSelectBalloon(balloon, savedStampInfo.flip);
            setBalloonStaticLayoutInfo(saveInfo.textBalloonLayoutInfo);
        }
    }

    public void setBalloonItem(BalloonItem balloonItem) {
        // An equal item keeps its existing hint layout; a new or null item rebuilds it.
        if (balloonItem == null || !balloonItem.equals(this.balloonItem)) {
            makeTextHintStaticLayout(balloonItem);
        }
        this.balloonItem = balloonItem;

        verifyText();

        // The balloon's preset angle applies only until the user has rotated the balloon.
        if (!isUserRotated && balloonItem != null) {
            transformInfo.angle = balloonItem.balloonAngle;
        }
    }

    public void verifyText() {
        if (balloonStaticLayoutInfo != null) {
            // A limit of -1 keeps trailing empty lines. Each output line takes at most
            // maxLengthInLine characters, continuing a cut source line on the next output line,
            // and the output has at most min(source lines, maxLineNum) lines. For example,
            // "abcdefg\nxy" with limits of 3 lines and 3 characters becomes "abc\ndef", and "xy"
            // is dropped.
            String[] lines = balloonStaticLayoutInfo.text.split("\n", -1);
            String text = "";
            int maxLine = Math.min(lines.length, balloonItem.maxLineNum);
            for (int i = 0, j = 0, k = 0; i < maxLine; i++) {
                if (i != 0) {
                    text+= "\n";
                }
                int lineLength = lines[j].length();
                int textLength = Math.min(lineLength - k, balloonItem.maxLengthInLine);
                text += lines[j].substring(k, k + textLength);

                k += textLength;
                // An empty source line has length 0, so it matches here at once and j advances.
                if (k == lineLength) {
                    k = 0;
                    j++;
                }
            }

            balloonStaticLayoutInfo.text = text;
        }
    }

    public BalloonItem getBalloonItem() {
        return balloonItem;
    }

    void setBalloonStaticLayoutInfo(TextStaticLayoutInfo balloonStaticLayoutInfo) {
        makeTextStaticLayout(balloonStaticLayoutInfo);
        this.balloonStaticLayoutInfo = balloonStaticLayoutInfo;
    }

    /**
     * When save is true and both item and info exist, returns a new copy whose text area comes
     * from the effective text rect at the default scale. Otherwise returns the live object, which
     * may be null.
     */
    public TextStaticLayoutInfo getBalloonStaticLayoutInfo(boolean save) {
        if (save) {
            if (balloonStaticLayoutInfo != null && balloonItem != null) {
                // 저장 시에는 기본 크기 기준의 텍스트 영역으로 변환한다
                float scale = transformInfo.defaultScale;
                Size balloonSize = balloonItem.balloonSize;
                Size currentBalloonSize = new Size(balloonSize.width * scale, balloonSize.height * scale);
                RectF effectiveTextRect = balloonItem.getEffectiveTextRect(currentBalloonSize, transformInfo.flip);
                Size size = new Size(Math.round(effectiveTextRect.width()), Math.round(effectiveTextRect.height()));

                return new TextStaticLayoutInfo(
                        balloonStaticLayoutInfo.text,
                        Math.round(effectiveTextRect.height()),
                        1,
                        balloonStaticLayoutInfo.textColor,
                        balloonStaticLayoutInfo.typefaceName,
                        balloonStaticLayoutInfo.fontType,
                        size);
            }
        }
        return balloonStaticLayoutInfo;
    }


    StaticLayout getBalloonStaticLayout() {
        // Built on demand; stays null when there is no layout info or no balloon item.
        if (balloonStaticLayout == null) {
            makeTextStaticLayout(balloonStaticLayoutInfo);
        }
        return balloonStaticLayout;
    }

    StaticLayout getBalloonHintStaticLayout() {
        if (balloonHintStaticLayout == null) {
            makeTextHintStaticLayout(balloonItem);
        }
        return balloonHintStaticLayout;
    }

    String getBalloonText() {
        return balloonStaticLayoutInfo == null ? "" : balloonStaticLayoutInfo.text;
    }

    float getModifiedFontMinSize() {
        // Returns 0 unless both the hint layout and the layout info exist.
        return balloonHintStaticLayout == null || balloonStaticLayoutInfo == null ? 0 : balloonStaticLayoutInfo.modifiedMinTextSize;
    }

    private void makeTextStaticLayout(TextStaticLayoutInfo balloonStaticLayoutInfo) {
        if (balloonStaticLayoutInfo == null) {
            balloonStaticLayout = null;
        } else {
            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            // Without an AssetManager the default typeface is used, and the bold setting is not
            // applied.
            if (assetMgr == null) {
                textPaint.setTypeface(Typeface.DEFAULT);
            } else {
                Typeface tf = TypefaceHelper.createTypefaceSafely(assetMgr, balloonStaticLayoutInfo.typefaceName);
                textPaint.setTypeface(tf);
                if (balloonStaticLayoutInfo.fontType == BalloonItem.FontType.BOLD) {
                    textPaint.setFakeBoldText(true);
                }
            }
            textPaint.setColor(balloonStaticLayoutInfo.textColor);
            textPaint.setTextSize(balloonStaticLayoutInfo.maxTextSize);
            // The text area is the balloon size times the current scale, passed through
            // getEffectiveTextRect with the flip state. Without a balloon item,
            // balloonStaticLayout keeps its previous value.
            float scale = transformInfo.scale;
            if (balloonItem != null) {
                Size balloonSize = balloonItem.balloonSize;
                Size currentBalloonSize = new Size(balloonSize.width * scale, balloonSize.height * scale);
                RectF fixedTextRect = balloonItem.getEffectiveTextRect(currentBalloonSize, transformInfo.flip);
                Size size = new Size(Math.round(fixedTextRect.width()), Math.round(fixedTextRect.height()));
                balloonStaticLayout = TextStampHelper.makeTextStaticLayout(textPaint, balloonStaticLayoutInfo.text, size,
                        size.height);
                // Divides the fitted text size by scale to store it in unscaled units: 30 at scale
                // 1.5 is stored as 20.
                balloonStaticLayoutInfo.modifiedMinTextSize = balloonStaticLayout.getPaint().getTextSize() / scale;
            }
        }
    }

    private void makeTextHintStaticLayout(BalloonItem balloonItem) {
        if (balloonItem == null) {
            balloonHintStaticLayout = null;
        } else {
            // The hint is sized at the default scale and uses the balloon's own font and color
            // with a fixed string resource.
            float scale = transformInfo.defaultScale;
            Size size = balloonItem.balloonSize;
            Size currentBalloonSize = new Size(size.width * scale, size.height * scale);
            RectF effectiveTextRect = balloonItem.getEffectiveTextRect(currentBalloonSize, transformInfo.flip);
            Size fixedSize = new Size(Math.round(effectiveTextRect.width()), Math.round(effectiveTextRect.height()));
            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(TypefaceHelper.createTypefaceSafely(assetMgr,
                    balloonItem.getFontName()));
            textPaint.setColor(balloonItem.getFontColor());
            String text = context.getResources().getString(R.string.edit_textballoon_initinal_text);
            balloonHintStaticLayout = TextStampHelper
                    .makeTextHintStaticLayout(textPaint, text, fixedSize, fixedSize.height);
        }
    }

    @Override
    public void removeDrawable() {
        super.removeDrawable();
        // 초기 각도 설정을 위해 flag를 초기화해주어야 한다
        isUserRotated = false;
        // Passing null also nulls balloonStaticLayout, so the next balloon starts without text.
        setBalloonStaticLayoutInfo(null);
    }

    TextEditorProperties getTextEditorProperties() {
        return new TextEditorProperties(getBalloonItem(),
                getRectForEditText(),
                getBalloonText(),
                getModifiedFontMinSize());
    }

    @Override
    protected boolean isModified() {
        // Counts as modified when moved, rotated or scaled from the defaults, or when the text is
        // not blank.
        return transformInfo.isTransformed() || StringUtils.isNotBlank(getBalloonText());
    }

    public static final int NON_FLIPABLE_ID = 13;
}
