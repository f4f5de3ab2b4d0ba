/*
 * Fits text into a fixed box by stepping its font size down from a maximum. When typing would push
 * the size below a floor, it keeps the size at the floor and counts how many characters before the
 * cursor must be removed instead. getResizedTextSize runs the search and calls getDeleteCount to
 * get that count. The two make methods call the search with every floor at zero and build the
 * final layout. getRemakedTextList splits text into lines, and getStaticLayoutSize measures such a
 * list.
 */
package com.linecorp.lineselfie.android.edit.text;

import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.linecorp.lineselfie.android.common.graphics.Size;

import java.util.ArrayList;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class TextStampHelper {
    private static final LogObject LOG = new LogObject("TextStampHelper");

    /**
     * Amount the size drops on each failed fit, and the unit by which a size is raised back toward
     * the floor.
     */
    private static final float TEXT_RESIZE_VALUE = 2.0f;

    /**
     * Scratch paint shared by every sizing call, so the caller's paint keeps its own size; each
     * getResizedTextSize call overwrites it from the caller's paint.
     */
    private static TextPaint paint = new TextPaint();

    public static class ResizedTextSize {
        public float textSize = 0.0f;
        public int removeCount = 0;
        public float modifiedMinTextSize = 0.0f;

        public ResizedTextSize(float textSize, int removeCount, float modifiedMinTextSize) {
            super();
            this.textSize = textSize;
            this.removeCount = removeCount;
            this.modifiedMinTextSize = modifiedMinTextSize;
        }
    }

    /**
     * Tries removing 1, 2, … characters just before selectionIndex until the text fits at the
     * paint's current size. Layout width is unlimited, so only explicit line breaks add height.
     * Returns selectionIndex if no try fits, and 0 when selectionIndex is 0.
     */
    private static int getDeleteCount(TextPaint paint, CharSequence text, Size fixedSize, int selectionIndex) {
        int deleteCount = 0;
        for (int i = 1; i <= selectionIndex; i++) {
            deleteCount++;
            StringBuilder editedSb = new StringBuilder(text.toString());
            editedSb.delete(selectionIndex - i, selectionIndex);
            StaticLayout layout = new StaticLayout(editedSb, paint, Integer.MAX_VALUE, Alignment.ALIGN_CENTER, 1, 0,
                    true);
            float desiredWidth = StaticLayout.getDesiredWidth(editedSb, paint);
            if (layout.getHeight() <= fixedSize.height && desiredWidth <= fixedSize.width) {
                break;
            }
        }
        return deleteCount;
    }

    /**
     * Steps down from maxTextSize by 2 until the height fits and no unwrapped line is wider than
     * the box, while count tallies the steps taken below modifiedMinTextSize. Example: with max 40
     * and floor 30, the first fit comes at 26 with count 2. When not deleting, 26 is raised by 2*2
     * back to 30 and characters are trimmed at that size. A box of zero or negative size returns
     * maxTextSize.
     */
    public static ResizedTextSize getResizedTextSize(CharSequence text, TextPaint textPaint, Size fixedSize,
            float maxTextSize, float minTextSize, float modifiedMinTextSize, int selectionIndex, boolean isDelete) {
        float expectedTextSize = maxTextSize;
        if (fixedSize.width <= 0 || fixedSize.height <= 0) {
            return new ResizedTextSize(expectedTextSize, 0, minTextSize);
        }
        int count = 0;
        paint.set(textPaint);
        paint.setTextSize(expectedTextSize);
        StaticLayout layout;
        int deleteCount = 0;
        while (true) {
            layout = new StaticLayout(text, paint, fixedSize.width, Alignment.ALIGN_CENTER, 1, 0, true);
            if (AppConfig.isDebug()) {
                LOG.debug("layout.getWidth() = " + layout.getWidth() + ", layout.getHeight() = " + layout.getHeight()
                        + ", expectedTextSize = " + expectedTextSize + ", fixedSize.width = " + fixedSize.width
                        + ", fixedSize.height = " + fixedSize.height + ", maxTextSize = " + maxTextSize
                        + ", minTextSize = " + minTextSize + ", selectionIndex = " + selectionIndex);
            }
            float desiredWidth = StaticLayout.getDesiredWidth(text, paint);
            if (layout.getHeight() <= fixedSize.height && desiredWidth <= fixedSize.width) {
                // Typing may not shrink text below the floor, but on delete the smaller size
                // stands.
                if (isDelete == false && expectedTextSize < modifiedMinTextSize) {
                    expectedTextSize = expectedTextSize + (TEXT_RESIZE_VALUE * count);
                    paint.setTextSize(expectedTextSize);
                    deleteCount = getDeleteCount(paint, text, fixedSize, selectionIndex);
                }

                // A floor below minTextSize is returned as both size and floor. If the size before
                // the raise is still at least minTextSize, the fitted size is returned instead.
                if (modifiedMinTextSize < minTextSize && modifiedMinTextSize < expectedTextSize) {
                    float expectedModifiedMinTextSize = modifiedMinTextSize;
                    if (minTextSize <= expectedTextSize - (TEXT_RESIZE_VALUE * count)) {
                        expectedModifiedMinTextSize = expectedTextSize;
                    }
                    paint.setTextSize(expectedModifiedMinTextSize);
                    deleteCount = getDeleteCount(paint, text, fixedSize, selectionIndex);
                    return new ResizedTextSize(expectedModifiedMinTextSize, deleteCount, expectedModifiedMinTextSize);
                }
                // Otherwise the floor can only move down, to the fitted size.
                float retModifiedMinTextSize = Math.min(expectedTextSize, modifiedMinTextSize);
                return new ResizedTextSize(expectedTextSize, deleteCount, retModifiedMinTextSize);
            }
            // The size is clamped at 0, and count grows only below the floor.
            expectedTextSize = Math.max(expectedTextSize - TEXT_RESIZE_VALUE, 0.0f);
            paint.setTextSize(expectedTextSize);
            if (expectedTextSize < modifiedMinTextSize) {
                count++;
            }
        }
    }

    /**
     * For each layout line, sums the per-character widths of the remaining text until the sum
     * passes that line's width, and cuts the text there. Null or empty text gives an empty list.
     */
    public static ArrayList<String> getRemakedTextList(String text, TextPaint textPaint, int fixedWidth) {
        ArrayList<String> textList = new ArrayList<String>();
        StaticLayout layout;
        if (text != null) {
            layout = new StaticLayout(text, textPaint, fixedWidth, Alignment.ALIGN_CENTER, 1, 0, true);
            TextPaint paint = layout.getPaint();
            int lineCount = layout.getLineCount();
            for (int nCurrentLine = 0; nCurrentLine < lineCount; nCurrentLine++) {
                float lineWidth = layout.getLineWidth(nCurrentLine);

                Rect rt = new Rect();
                layout.getLineBounds(nCurrentLine, rt);

                int nCharCount = text.length();
                float[] charWidth = new float[nCharCount];
                paint.getTextWidths(text, charWidth);
                float cumulativeSum = 0;
                for (int i = 0; i < nCharCount; i++) {
                    cumulativeSum += charWidth[i];
                    // Character i is the first one that overflows, so it starts the remainder,
                    // except for spaces, which the layout keeps at the end of this line.
                    if (cumulativeSum > lineWidth) {
                        String addText = text.substring(0, i);
                        textList.add(addText);
                        int next = i;
                        while (next < nCharCount && text.charAt(next) == ' ') {
                            next++;
                        }
                        text = text.substring(next, nCharCount);
                        break;
                    } else if (i == nCharCount - 1) {
                        textList.add(text);
                    }
                }
            }
        }
        return textList;
    }

    /**
     * The width is the rounded sum of per-character advances: for example, 10.4 + 10.4 + 5.0 =
     * 25.8 rounds to 26.
     */
    public static int getFontWidth(Paint paint, String strText) {
        float[] fCharWidth = new float[strText.length()];
        paint.getTextWidths(strText.toString(), fCharWidth);
        float fInt = 0;
        for (float fFloat : fCharWidth) {
            fInt += fFloat;
        }
        return Math.round(fInt);
    }

    /**
     * Width is the widest line. Height adds the truncated ascent plus descent once per line:
     * ascent -30.5 and descent 8.2 give 38 per line, so 114 for 3 lines.
     */
    public static Size getStaticLayoutSize(Paint textPaint, ArrayList<String> textList) {
        int textWidth = 0;
        int textHeight = 0;
        String text = null;
        int nListSize = textList.size();
        for (int i = 0; i < nListSize; i++) {
            text = textList.get(i);
            int textLineWidth = getFontWidth(textPaint, text);
            textWidth = textLineWidth > textWidth ? textLineWidth : textWidth;
            FontMetrics fontMetrics = textPaint.getFontMetrics();
            textHeight += (int) Math.abs(fontMetrics.ascent) + (int) Math.abs(fontMetrics.descent);
        }
        return new Size(textWidth, textHeight);
    }

    /**
     * With the floors and cursor at zero the search reduces to a plain step-down. This leaves
     * textPaint set to the size it finds.
     */
    public static StaticLayout makeTextStaticLayout(TextPaint textPaint, String text, Size fixedSize, float textSize) {
        ResizedTextSize resizedTextSize = getResizedTextSize(text, textPaint, fixedSize, textSize, 0, 0, 0, false);
        textPaint.setTextSize(resizedTextSize.textSize);
        StaticLayout staticLayout = new StaticLayout(text, textPaint, fixedSize.width, Alignment.ALIGN_CENTER, 1, 0,
                true);
        return staticLayout;
    }

    public static StaticLayout makeTextHintStaticLayout(TextPaint textPaint, String hintText, Size fixedSize,
            float textSize) {
        ResizedTextSize resizedTextSize = getResizedTextSize(hintText, textPaint, fixedSize, textSize, 0, 0, 0, false);
        textPaint.setTextSize(resizedTextSize.textSize);
        StaticLayout hintStaticLayout = new StaticLayout(hintText, textPaint, fixedSize.width, Alignment.ALIGN_CENTER,
                1, 0, true);
        return hintStaticLayout;
    }
}
