/*
 * Keys a URL by its String.hashCode, as int or decimal text.
 */
package com.linecorp.selfiecon.utils;

public class UrlUtils {
	public static int getUrlHash(final String url) {
		return url.hashCode();
	}

	public static String getUrlHashString(final String url){
		return String.valueOf(url.hashCode());
	}
}
