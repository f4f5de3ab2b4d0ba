package com.linecorp.selfiecon.edit.text;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.linecorp.selfiecon.common.graphics.Size;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class TextStampHelper {
	
	private static final LogObject LOG = new LogObject("TextStampHelper");

	// text 크기를 이 단위 만큼 증가/감소 한다.
	private static final float TEXT_RESIZE_VALUE = 2.0f;

	public static class ResizedTextSize {
		public float textSize = 0;
		public int removeCount = 0;
		public float modifiedMinTextSize = 0;
		
		public ResizedTextSize(float newTextSize, int removeCountFromSelectionIndex, float newModifiedMinTextSize) {
			super();
			this.textSize = newTextSize;
			removeCount = removeCountFromSelectionIndex;
			modifiedMinTextSize = newModifiedMinTextSize;
		}		
	}
	
	/**
	 * Counts how many characters just before selectionIndex must be removed, one more per pass,
	 * until the text fits fixedTextBoundsSize. It returns 0 when selectionIndex is 0, and
	 * selectionIndex when no removal makes it fit.
	 */
	private static int getDeleteCount(TextPaint tempPaint, CharSequence text, Size fixedTextBoundsSize,
			int selectionIndex) {

		// 문자를 지워보았을 때 높이/길이를 체크하는 함수

		StringBuilder sb;
		StaticLayout tempLayout;
		
		int deleteCount = 0;
		for (int i = 1; i <= selectionIndex; i++) {
			deleteCount++;
			
			sb = new StringBuilder(text.toString());
			sb.delete(selectionIndex - i, selectionIndex);
			// A width of Integer.MAX_VALUE stops wrapping, so the height only grows with explicit
			// line breaks.
			tempLayout = new StaticLayout(sb, tempPaint, Integer.MAX_VALUE, Layout.Alignment.ALIGN_CENTER,
					1.0f, 0.0f, true);
			float width = StaticLayout.getDesiredWidth(sb, tempPaint);
			
			if (!(tempLayout.getHeight() > fixedTextBoundsSize.height || width > fixedTextBoundsSize.width))
				break;
		}

		return deleteCount;

	}

	/**
	 * 자동 리사이징에 필요한 값들을 계산하는 함수
	 * 
	 * @param textPaint
	 *            텍스트 그림을 그리기 위한 페인트 정보
	 * @param text
	 *            표시하기 원하는 문자열
	 * @param fixedTextBoundsSize
	 *            문자열 길이 체크용 width
	 * @param maxTextSize
	 *            자동 리사이징 최대 크기
	 * @param minTextSize
	 *            자동 리사이징 최소 크기
	 * @param modifiedMinTextSize
	 *            수정된 자동 리사이징 최소 크기
	 * @param selectionIndex
	 *            텍스트 지우기 카운트 계산에 필요한 value
	 * @param bIsDelete
	 *            삭제 액션인지 여부
	 */
	public static ResizedTextSize getResizedTextSize(CharSequence text, TextPaint textPaint,
			Size fixedTextBoundsSize, float maxTextSize, float minTextSize, float modifiedMinTextSize,
			int selectionIndex, boolean bIsDelete) {

		// Starts at maxTextSize and shrinks by TEXT_RESIZE_VALUE until both the wrapped height and
		// the unwrapped width fit. For example, max 40 fits at 34 after three steps.
		float textSize = maxTextSize;

		// Non-positive bounds cannot be fitted, so maxTextSize comes back unchanged, with
		// minTextSize as the new minimum.
		if (fixedTextBoundsSize.width <= 0 || fixedTextBoundsSize.height <= 0) {
			return new ResizedTextSize(textSize, 0, minTextSize);
		}

		// Works on a copy so the caller's paint keeps its size.
		TextPaint tempTextPaint = new TextPaint();
		tempTextPaint.set(textPaint);
		tempTextPaint.setTextSize(textSize);

		StaticLayout layout;
		int removeCountFromSelectionIndex = 0;

		int decreseTextCount = 0;
		while (true) {
			
			layout = new StaticLayout(text, tempTextPaint, fixedTextBoundsSize.width,
					Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);

			float desiredWidth = StaticLayout.getDesiredWidth(text, tempTextPaint);
			if (AppConfig.isDebug()) {
				LOG
				.debug("layout.getWidth() = " + layout.getWidth()
						+ ", layout.getHeight() = " + layout.getHeight()
						+ ", expectedTextSize = " + textSize
						+ ", fixedSize.width = " + fixedTextBoundsSize.width
						+ ", fixedSize.height = " + fixedTextBoundsSize.height
						+ ", maxTextSize = " + maxTextSize
						+ ", minTextSize = " + minTextSize
						+ ", selectionIndex = " + selectionIndex
						+ ", width = " + desiredWidth);
			}
			
			if (layout.getHeight() > fixedTextBoundsSize.height || desiredWidth > fixedTextBoundsSize.width) {

				// Paint ignores negative sizes, so shrinking stops before going below zero.
				if (textSize - TEXT_RESIZE_VALUE < 0)
					break;
							
				textSize -= TEXT_RESIZE_VALUE;
				tempTextPaint.setTextSize(textSize);

				// Only the steps that land below modifiedMinTextSize are counted.
				if (textSize < modifiedMinTextSize)
					decreseTextCount++;

			} else {
				break;
			}
		}


		// 지우기 작업일때를 제외하고 resize 가 발생하면 cnt 를 계산한다.
		if (!bIsDelete) {
			// Stepping back up by those counted steps restores the lowest size not below the
			// minimum. For example, with minimum 30, shrinking reaches 26 after two steps below
			// it, so the size goes back to 30. Characters are then counted for removal at that
			// size.
			if (textSize < modifiedMinTextSize) {

				// 지울 문자열 개수 카운트. textSize 는 tempPaint 의 사이즈와 대치된다, 임시로 사이즈를 수정한 다음 체크해야한다.
				textSize += (TEXT_RESIZE_VALUE * decreseTextCount);
				tempTextPaint.setTextSize(textSize);
				removeCountFromSelectionIndex = getDeleteCount(tempTextPaint, text, fixedTextBoundsSize, selectionIndex);
			}
		}

		// minTextSize 가 modifiedMinTextSize 보다 크다면 modifiedMinTextSize 를 다시 계산한다
		float newModifiedMinTextSize = modifiedMinTextSize;
		
		if (modifiedMinTextSize < minTextSize) {
			
			// 가장 높은 textSize 로 modifiedMinTextSize 를 지정한다
			if (modifiedMinTextSize < textSize) {
				
				// 최종적으로 modifiedMinTextSize 로 변경하지 않을수 있으므로 기존값을 넣어 놓는다
				float oldModifiedMinTextSize = textSize;
				
				newModifiedMinTextSize = (minTextSize > (textSize - (decreseTextCount * TEXT_RESIZE_VALUE))) ? modifiedMinTextSize
						: textSize;
				textSize = newModifiedMinTextSize;
				tempTextPaint.setTextSize(textSize);

				removeCountFromSelectionIndex = getDeleteCount(tempTextPaint, text, fixedTextBoundsSize, selectionIndex);
			
				// The third value is textSize only when the size was kept; otherwise it is the old
				// modifiedMinTextSize.
				return new ResizedTextSize(textSize, removeCountFromSelectionIndex,
						textSize == oldModifiedMinTextSize ? textSize : modifiedMinTextSize);
			}
		}

		// The reported minimum never exceeds the chosen size.
		return new ResizedTextSize(textSize, removeCountFromSelectionIndex, Math.min(textSize, modifiedMinTextSize));
	}
	
		
	/**
	 * 자동 리사이징을 적용하기 전에 미리 text 에 적합한 textSize 값을 구하고, 해당 스태틱 레이아웃을 리턴한다
	 */
	public static StaticLayout makeTextStaticLayout(TextPaint textPaint, String txt, Size fixedTextBoundsSize, float maxTextSize) {
		
		// 해당 텍스트에 대한 ResizedTextSize 값 생성
		ResizedTextSize result = TextStampHelper.getResizedTextSize(txt, textPaint, fixedTextBoundsSize,
				maxTextSize, 0, 0, 0, false);
		
		// This sets the size on the caller's textPaint, and the paint keeps it after return.
		textPaint.setTextSize(result.textSize);
		
		return new StaticLayout(txt, textPaint, fixedTextBoundsSize.width,
				Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
		
	}
	
	
	public static StaticLayout makeTextHintStaticLayout(TextPaint textPaint, String txt, Size fixedTextBoundsSize, float maxTextSize) {
		
		// 해당 텍스트에 대한 ResizedTextSize 값 생성
		ResizedTextSize result = TextStampHelper.getResizedTextSize(txt, textPaint, fixedTextBoundsSize,
				maxTextSize, 0, 0, 0, false);
		
		textPaint.setTextSize(result.textSize);
		
		return new StaticLayout(txt, textPaint, fixedTextBoundsSize.width,
				Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
		
	}

}
