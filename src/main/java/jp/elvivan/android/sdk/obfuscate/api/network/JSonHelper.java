/*
 * Turns maps, collections and arrays into org.json trees: convertMapToJsonObj and
 * convertCollectionToJsonArray call each other for nested maps and collections. Arrays are first
 * turned into lists by convertObjectToCollection and then converted like any collection. A null or
 * empty container comes back as null instead of an empty JSON value, and its caller then leaves
 * that entry out. A failure on one entry is logged and that entry skipped, so the rest of the
 * conversion still runs.
 */
package jp.elvivan.android.sdk.obfuscate.api.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import jp.elvivan.android.sdk.obfuscate.util.LineSdkLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JSonHelper {



    /**
     * Returns null for a null or empty map. Example: {"a": int[]{1,2}, "b": empty map} gives
     * {"a":[1,2]}, because the empty inner map converts to null and is not put.
     */
    public static final JSONObject convertMapToJsonObj(final Map map) {

        JSONObject jsonObj = null;
        if (map != null && map.size() > 0) {
            jsonObj = new JSONObject();
            for (final Object key : map.keySet()) {
                final Object value = map.get(key);
                try {
                    // Arrays are tested first because an array is neither a Collection nor a Map,
                    // and primitive arrays must be boxed before they can be iterated as objects.
                    if (value != null && value.getClass().isArray()) {
                        final Collection cols = convertObjectToCollection(value);
                        final JSONArray array = (cols != null) ? convertCollectionToJsonArray(cols)
                                : null;
                        if (array != null) {
                            jsonObj.putOpt(key.toString(), array);
                        }
                    } else if (value instanceof Collection) {
                        final JSONArray array = convertCollectionToJsonArray((Collection) value);
                        if (array != null) {
                            jsonObj.putOpt(key.toString(), array);
                        }
                    } else if (value instanceof Map) {
                        final JSONObject mapJsonObj = convertMapToJsonObj((Map) value);
                        if (mapJsonObj != null) {
                            jsonObj.putOpt(key.toString(), mapJsonObj);
                        }
                    } else {
                        // Scalars go in as they are; putOpt stores nothing when the value is null,
                        // so null map values do not appear in the output.
                        jsonObj.putOpt(key.toString(), value);
                    }
                } catch (final Throwable e) {
                    // A failing entry, such as a null key whose toString throws, is logged here
                    // and the loop goes on with the next key.
                    LineSdkLogger.w("LineSDK.api", e,
                            "failed convert map to jsonObject. key=", key, ",value=", value);
                }
            }
        }
        return jsonObj;
    }

    /**
     * Same dispatch as convertMapToJsonObj but appends to a JSONArray; an empty collection returns
     * null, so a nested empty list is dropped rather than written as [].
     */
    private static JSONArray convertCollectionToJsonArray(final Collection collection) {
        JSONArray array = null;
        if (collection != null && collection.size() > 0) {
            array = new JSONArray();

            for (final Object value : collection) {
                try {
                    if (value != null && value.getClass().isArray()) {
                        final Collection cols = convertObjectToCollection(value);
                        final JSONArray cols_array = (cols != null) ? convertCollectionToJsonArray(cols)
                                : null;
                        if (cols_array != null) {
                            array.put(cols_array);
                        }
                    } else if (value instanceof Collection) {
                        final JSONArray cols_array = convertCollectionToJsonArray((Collection) value);
                        if (cols_array != null) {
                            array.put(cols_array);
                        }
                    } else if (value instanceof Map) {
                        final JSONObject mapJsonObj = convertMapToJsonObj((Map) value);
                        if (mapJsonObj != null) {
                            array.put(mapJsonObj);
                        }
                    } else {
                        // Unlike the map case, a null element is still appended, so the array
                        // keeps its position.
                        array.put(value);
                    }

                } catch (final Throwable e) {
                    LineSdkLogger.w("LineSDK.api", e,
                            "failed convert collection to jsonArray. value=", value);
                }
            }
        }
        return array;
    }

    /**
     * Only int, long, double and float arrays are boxed; byte, char, short and boolean arrays are
     * not Object[], fall to the last branch and return null, so callers drop them.
     */
    private final static Collection convertObjectToCollection(final Object value) {
        // instanceof array[]
        final Collection collections;
        if (value instanceof int[]) {
            collections = new ArrayList<Integer>();
            for (int v : (int[])value) {
                collections.add(v);
            }
        } else if (value instanceof long[]) {
            collections = new ArrayList<Long>();
            for (long v : (long[]) value) {
                collections.add(Long.valueOf(v));
            }
        } else if (value instanceof double[]) {
            collections = new ArrayList<Double>();
            for (final double v : (double[]) value) {
                collections.add(v);
            }
        } else if (value instanceof float[]) {
            collections = new ArrayList<Float>();
            for (final float v : (float[]) value) {
                collections.add(v);
            }
        } else if (value instanceof Object[]) {
            // 上記以外の型ならObject[]にキャスト
            final Object[] objArray = (Object[]) value;
            // Arrays.asList gives a fixed-size list view over the given array, which is only read
            // here.
            collections = java.util.Arrays.asList(objArray);
        } else {
            LineSdkLogger.warnSingle("LineSDK.api",
                    "failed convert object to collection. value=");
            collections = null;
        }
        return collections;
    }
}
