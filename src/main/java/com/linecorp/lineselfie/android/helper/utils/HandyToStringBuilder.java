/*
 * Builds a debug string for any object by reflecting over the fields its runtime class declares,
 * in the form "Name[\n\tfield:value\n]".
 */
package com.linecorp.lineselfie.android.helper.utils;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import jp.quatenex.android.commons.lang.LogObject;

public class HandyToStringBuilder {
    
    private static final char INNER_CLASS_SEPARATOR_CHAR = '$';
    private static final String BRACKET_OPEN = "[";
    private static final String BRACKET_CLOSE = "]";

    private static final LogObject LOG = new LogObject("line-selfie");
    
    public static String toString(Object obj) {
        StringBuffer sb = new StringBuffer();
        // obj must not be null, because getClass is called on it first; only fields declared by
        // that class itself are listed, not inherited ones.
        Class<?> reflector = obj.getClass();
        
        String className = reflector.getCanonicalName();
        sb.append(className);
        sb.append(BRACKET_OPEN);
        sb.append("\n");
        
        Field[] fields = reflector.getDeclaredFields();
        // Makes private fields readable so that f.get can read them.
        AccessibleObject.setAccessible(fields, true);
        for (Field f : fields) {
            boolean accept = accept(f);
            try {
                if(accept) {
                    // Values print through their own toString, so nested objects are not expanded.
                    // If get throws, nothing is appended for that field and the loop goes on.
                    Object fieldValue = f.get(obj);
                    sb.append("\t");
                    sb.append(f.getName());
                    sb.append(":");
                    if(fieldValue != null) {
                        sb.append(fieldValue);
                    }
                    else {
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

    private static boolean accept(Field f) {
        // Names containing '$', such as the synthetic reference an inner class holds to its outer
        // instance, are left out along with transient and static fields.
        boolean innerClassField = f.getName().indexOf(INNER_CLASS_SEPARATOR_CHAR) != -1;
        boolean transientField = Modifier.isTransient(f.getModifiers());

        boolean staticField = Modifier.isStatic(f.getModifiers());
        boolean accept = !innerClassField && !transientField && !staticField;

        return accept;
    }
}
