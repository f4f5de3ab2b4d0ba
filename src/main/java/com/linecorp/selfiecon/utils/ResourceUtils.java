/*
 * Static lookups of resources by name or id through one context stored by setContext, plus a
 * dp-to-pixel conversion. Every method except getColor dereferences that context, so setContext
 * must come first; getColor returns 0 while it is unset.
 */
package com.linecorp.selfiecon.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * R file container helper
 *
 */
public class ResourceUtils {

	private static Context context;

	public static void setContext(Context context) {
		ResourceUtils.context = context;
	}

	/**
	 * Searches the app's own package; Resources.getIdentifier returns 0 when no resource has that
	 * name.
	 */
	public static int getDrawableResourceIdByName(String name) {
		Resources resources = context.getResources();
		final int resourceId = resources.getIdentifier(name, "drawable",
				context.getPackageName());
		return resourceId;
	}

	public static int getStringResourceIdByName(String name) {
		Resources resources = context.getResources();

		final int resourceId = resources.getIdentifier(name, "string",
				context.getPackageName());

		return resourceId;
	}

	public static Drawable getDrawable(int id) {
		return context.getResources().getDrawable(id);
	}

	public static String getStringById(int id) {
		return context.getResources().getString(id);
	}

	public static float getDimension(int id) {
		return context.getResources().getDimension(id);
	}

	/**
	 * Multiplies by the display density: at density 2.0, 8 dp gives 16 px, and the result is not
	 * rounded.
	 */
	public static float getPixelFromDp(float dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return (dp * metrics.density);
	}

	public static int getColor(int id) {
		if(context == null) {
			return 0;
		}
		return context.getResources().getColor(id);
	}
}
