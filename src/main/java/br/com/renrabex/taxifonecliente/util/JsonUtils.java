/*
 * Reads values from org.json objects without throwing, substituting a fallback when the key is
 * missing or the lookup fails.
 */
package br.com.renrabex.taxifonecliente.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

    public static String getString(JSONObject jsonObject, String key, String defaultValue) {
        String value = null;
        try {
            value = jsonObject.getString(key);
        } catch (Exception ignored) {
        }
        // Any failure, including a null object, yields the default.
        return (value != null) ? value : defaultValue;
    }

    public static String getString(JSONObject jsonObject, String key) {
        return getString(jsonObject, key, null);
    }

    public static JSONArray getJSONArray(JSONObject jsonObject, String key) {
        JSONArray value = null;
        try {
            value = jsonObject.getJSONArray(key);
        } catch (Exception ignored) {
        }
        // An empty array instead of null lets callers iterate without a check.
        return (value != null) ? value : new JSONArray();
    }
}
