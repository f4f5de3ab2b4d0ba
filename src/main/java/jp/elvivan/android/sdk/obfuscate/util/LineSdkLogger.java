/*
 * Joins any number of objects into one log line and sends it to Android's Log.d or Log.w, with an
 * optional Throwable. General calls go through buildMessages, which puts the SDK version in
 * brackets in front when it can be read, then converts each argument with convert in mode 0. The
 * header methods go through buildMessagesForUrlConnection instead, which uses mode 1 or 2 so that
 * HttpURLConnection arguments print as their request or response headers. No state is shared
 * between calls.
 */
package jp.elvivan.android.sdk.obfuscate.util;

import android.util.Log;

import java.net.HttpURLConnection;

import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.elvivan.android.sdk.obfuscate.api.network.HttpUrlConnectionHelper;

public final class LineSdkLogger {

	/**
	 * 間引き無しでデバッグログを出力します
	 */
	public static final void d(String tag, Object a) {
		innerDebugLog(tag, a);
	}

	/**
	 * 間引き無しでデバッグログを出力します
	 */
	public static final void d(String tag, Object a, Object b) {
		innerDebugLog(tag, a, b);
	}

	/**
	 * 間引き無しでデバッグログを出力します
	 */
	public static final void d(String tag, Object a, Object b, Object c, Object d) {
		innerDebugLog(tag, a, b, c, d);
	}

	/**
	 * 間引き無しでデバッグログを出力します(一部の引数は二重に出力されます)
	 */
	public static void debugBatchLong(
			String tag,
			Object a,
			Object b,
			Object c,
			Object d,
			Object e,
			Object f,
			Object g,
			Object h,
			Object i,
			Object j,
			Object k,
			Object l,
			Object m,
			Object n,
			Object o,
			Object p,
			Object q,
			Object r,
			Object s,
			Object t,
			Object u,
			Object v,
			Object w,
			Object x,
			Object y,
			Object z,
			Object aa,
			Object ab
	) {
		// The arguments l, p, t, x and ab are each passed twice, so 28 arguments produce a message
		// of 33 parts.
		innerDebugLog(tag,
				a, b, c, d, e, f, g, h,
				i, j, k, l, l, m, n, o,
				p, p, q, r, s, t, t, u,
				v, w, x, x, y, z, aa,
				ab, ab
		);
	}

	/**
	 * 間引き無しでデバッグログを出力します(一部の引数は二重に出力されます)
	 */
	public static void debugBatch(
			String tag,
			Object a,
			Object b,
			Object c,
			Object d,
			Object e,
			Object f,
			Object g,
			Object h,
			Object i,
			Object j,
			Object k,
			Object l,
			Object m,
			Object n,
			Object o,
			Object p,
			Object q,
			Object r,
			Object s,
			Object t
	) {
		// The arguments l and p are each passed twice, so 20 arguments produce a message of 22
		// parts.
		innerDebugLog(tag,
				a, b, c, d, e, f, g, h,
				i, j, k, l, l, m, n, o,
				p, p, q, r, s, t
		);
	}

	// Throwable付き

	/**
	 * 間引き無しでデバッグログを出力します
	 */
	public static final void d(String tag, Throwable e, Object a) {
		// Because e is typed as Throwable, Java picks the innerDebugLog overload that hands e to
		// Log.d as the exception instead of adding its text to the message.
		innerDebugLog(tag, e, a);
	}

	/**
	 * 間引き無しでデバッグログを出力します
	 */
	public static final void d(String tag, Throwable e, Object a, Object b) {
		innerDebugLog(tag, e, a, b);
	}

	/**
	 * Log.d を間引き無しで呼びつける
	 */
	private static final void innerDebugLog(String tag, Object... msgs) {
		Log.d(tag, buildMessages(msgs));
	}

	/**
	 * Log.d を間引き無しで呼びつける
	 */
	private static final void innerDebugLog(String tag, Throwable t, Object... msgs) {
		Log.d(tag, buildMessages(msgs), t);
	}

	/**
	 * HTTP(URL Connection）のreq headersを１行で出力します。ログの間引きは無きで行います
	 */
	public static final void debugRequestHeaders(String tag, Object a, Object b, Object c, Object d, Object e, Object f) {
		// Header messages have no SDK version prefix. HttpURLConnection arguments become their
		// request headers, and every other argument becomes its toString text.
		Log.d(tag,buildMessagesForUrlConnection(true, a, b, c, d, e, f));
	}

	/**
	 * HTTP(URL Connection）のres headersを１行で出力します。ログの間引きは無きで行います
	 */
	public static final void debugResponseHeaders(String tag, Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h, Object i, Object j, Object k) {
		Log.d(tag, buildMessagesForUrlConnection(false, a, b, c, d, e, f, g, h, i, j, k));
	}

	/**
	 * Warningログを出力
	 */
	public static final void w(String tag, Object a) {
		innerWarnLog(tag, a);
	}

	/**
	 * Warningログを出力(上のメソッドと振る舞い一緒)
	 */
	public static final void warnSingle(String tag, Object a) {
		innerWarnLog(tag, a);
	}

	/**
	 * Warningログを出力
	 */
	public static final void w(String tag, Object a, Object b, Object c, Object d, Object e) {
		innerWarnLog(tag, a, b, c, d, e);
	}

	/**
	 * Warningログを出力
	 */
	public static final void w(String tag, Throwable t, Object a) {
		innerWarnLog(tag, t, a);
	}

	/**
	 * Warningログを出力
	 */
	public static final void w(String tag, Throwable t, Object a, Object b) {
		innerWarnLog(tag, t, a, b);
	}

	/**
	 * Log.w を呼びつける
	 */
	private static final void innerWarnLog(String tag, Object... msgs) {
		Log.w(tag, buildMessages(msgs));
	}

	/**
	 * Log.w を呼びつける
	 */
	private static final void innerWarnLog(String tag, Throwable t, Object... msgs) {
		Log.w(tag, buildMessages(msgs), t);
	}

	/**
	 * Concatenates the messages, prefixed with the SDK version, converting each object to a string.
	 */
	private static final String buildMessages(Object... msgs) {
		String str = null;
		// A null or empty argument array skips building, and the method returns null.
		if (msgs != null && msgs.length > 0) {
			StringBuilder sb = new StringBuilder();
			try {
				// The version is looked up on every call. Any Exception from this lookup is
				// swallowed, so the message is still logged without the full prefix.
				sb.append("[").append(LineSdkContextManager.getSdkContext().getSdkVersion()).append("]");
			} catch (Exception e) {
				// do nothing
			}
			for (Object obj : msgs) {
				sb.append(convert(obj, 0));
			}
			str = sb.toString();
		}
		return str;
	}

	/**
	 * Concatenates the messages, converting HttpURLConnection objects to their request or response headers.
	 */
	private static final String buildMessagesForUrlConnection(boolean isRequest, Object... msgs) {
		String str = null;
		if (msgs != null && msgs.length > 0) {
			// Any Throwable raised while building, including one from reading headers, is caught,
			// and the method returns null.
			try {
				StringBuilder sb = new StringBuilder();
				for (Object obj : msgs) {
					sb.append(convert(obj, isRequest ? 1: 2));
				}
				str = sb.toString();
			} catch(Throwable e) {}
		}
		return str;
	}

	/**
	 * Convert unknown object to string. In case of HttpUrlConnection, print request headers or response headers.
	 */
	private static final String convert(Object msg, int convertType) {
		String ret = null;
		if (msg instanceof HttpURLConnection) {
			HttpURLConnection conn = (HttpURLConnection)msg;
			// buildMessages passes 0, which falls to the default case, so a connection in an
			// ordinary log call prints as its toString.
			switch (convertType) {
			case 1:
				ret = HttpUrlConnectionHelper.getRequestHeaders(conn);
				break;
			case 2:
				ret = HttpUrlConnectionHelper.getResponseHeaders(conn);
				break;
			default:
				ret = conn.toString();
			}
		} else {
			// A null argument adds empty text, so the arguments "a", null, "b" give "ab".
			ret = msg != null ? msg.toString() : "";
		}
		return ret;
	}

}
