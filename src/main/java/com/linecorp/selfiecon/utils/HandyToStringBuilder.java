/*
 * Renders an object as its class's canonical name followed by one tab-indented "name:value" line
 * per field, reading only the fields declared directly on the runtime class. For fields name="a"
 * and count=null the result is "Foo[\n\tname:a\n\tcount:(null)\n]"; an unreadable field is logged
 * and left out.
 */
package com.linecorp.selfiecon.utils;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Reflection을 이용해 object를 String으로 변환
 * 상속된 변수는 제외합니다.
 *
 */
public class HandyToStringBuilder {
    private static final LogObject LOG = new LogObject("ycon");
    private static final String BRACKET_OPEN = "[";
    private static final String BRACKET_CLOSE = "]";
    private static final char INNER_CLASS_SEPARATOR_CHAR = '$';

	public static String toString(Object object) {
		StringBuffer sb = new StringBuffer();

		Class<?> c = object.getClass();
		sb.append(c.getCanonicalName());
		sb.append(BRACKET_OPEN).append("\n");

		Field[] fields = c.getDeclaredFields();
		// Lifts access checks so that private fields can be read by field.get below.
		AccessibleObject.setAccessible(fields, true);

		for (Field field : fields) {
			boolean valueAvailable = accept(field);
			try {
				if (valueAvailable) {
					Object v = field.get(object);
					sb.append("\t");
					sb.append(field.getName()).append(":");
					if (v != null) {
						sb.append(v);
					} else {
						sb.append("(null)");
					}
					sb.append("\n");
				}
			} catch (IllegalAccessException e) {
				LOG.error("", e);
			}
		}

		sb.append(BRACKET_CLOSE);

		return sb.toString();
	}

	/**
	 * Rejects fields whose name contains '$', transient fields and static fields, so only the
	 * object's own instance state is printed.
	 */
	private static boolean accept(Field field) {
		return field.getName().indexOf(INNER_CLASS_SEPARATOR_CHAR) == -1
				&& !Modifier.isTransient(field.getModifiers())
				&& !Modifier.isStatic(field.getModifiers());
	}
}
