/*
 * Hard-wraps text to at most maxLineNum lines of at most maxLineChar characters each, and works
 * out what an edit should insert once wrapping is applied. onType splices the typed range into the
 * previous text, wraps the whole result with addAutoNewLine, then cuts out the part lying between
 * the unchanged prefix and suffix. That part comes back in a TypeUpdateInfo.
 */
package com.linecorp.selfiecon.edit.controller;

public class AutoNewLineManager {
	
	public static class TypeUpdateInfo {
		public final String result;
		
		public final int begin;
		public final int end;
		
		public TypeUpdateInfo(String result, int begin, int end) {
			this.result = result;
			this.begin = begin;
			this.end = end;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			
			sb.append("[TypeUpdateInfo ").append(Integer.toHexString(System.identityHashCode(this))).append("] ");
			sb.append("(");
			
			sb.append("result = ").append(result);
			sb.append(", ");
			
			sb.append("begin = ").append(begin);
			sb.append(", ");
			
			sb.append("end = ").append(end);
			sb.append(")");
			
			return sb.toString();
		}
	}
	
	/**
	 * Add newline in text
	 * @param text
	 * @param maxLineChar
	 * @param maxLineNum
	 * @return 
	 */
	public String addAutoNewLine(String text, int maxLineChar, int maxLineNum) {
		// The -1 limit keeps trailing empty strings, so text ending in a newline yields an empty
		// last line that still counts toward maxLineNum.
		String[] lines = text.split("\n", -1);
		if (text.length() ==0) {
			return "";
		} else {
			String newline = "";
			int count = 0;
			for(String line : lines) {
				int begin = 0;
				for(;;) {
					// Each pass takes the next chunk of up to maxLineChar characters; text beyond
					// the line limit is dropped, e.g. "abcdefg" with 3 chars and 2 lines gives
					// "abc\ndef".
					int wrapSize = line.length() - begin;
					wrapSize = Math.min(wrapSize, maxLineChar);
					
					if (newline.length() != 0) {
						newline += "\n";
					}
					newline += line.substring(begin, begin + wrapSize);
					begin += wrapSize;
					if ((++count) >= maxLineNum) {
						return newline;
					}
					if (begin == line.length()) {
						break;
					}
				}
			}
			
			return newline;
		}
	}
	
	public TypeUpdateInfo onType(String text, int start, int end, String last, int lastStart, int lastEnd, int maxLineChars, int maxLineNum) {
		/*
		 * last is the text before the edit
		 */
		String nowText = last.substring(0, lastStart) + text.substring(start, end) + last.substring(lastEnd);
		
		String newlined = addAutoNewLine(nowText, maxLineChars, maxLineNum);
		
		// nextEnd is the length of the untouched suffix after the replaced range; resultEnd clamps
		// so the returned slice is never negative in length.
		int nextEnd = last.length() - lastEnd;
		int resultBegin = Math.min(lastStart, newlined.length());
		int resultEnd = Math.max(resultBegin, newlined.length() - nextEnd);
		// Example: last "abc", caret at 3, typed "d", limits 3 chars and 5 lines: wrapped
		// "abc\nd", slice [3,5) is "\nd"; the third field gets the length 2, not an end index.
		return new TypeUpdateInfo(newlined.substring(resultBegin, resultEnd), start, resultEnd - resultBegin);
	}
	
}
