/*
 * Converts JSON text into Java objects with a single shared Gson instance.
 */
package com.zalbetro.pangchai.util;

import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private static Gson gson = new Gson();

    private JsonUtils() {
    }

    public static <T> T parserJSONObject(Object json, Class<T> t) {
        Log.i("TAG", json.toString());
        Log.i("TAG", t.getName());
        // Integer, Boolean, Float and String values are returned unchanged without Gson. Anything
        // else, such as a JSONObject, is turned into text with String.valueOf and parsed into t.
        if (json instanceof Integer || json instanceof Boolean || json instanceof Float || json instanceof String) {
            return (T) json;
        } else {
            return gson.fromJson(String.valueOf(json), t);
        }
    }

    public static <T> List<T> parserJSONArray(JSONObject object, Type type) throws JSONException {
        return gson.fromJson(object.toString(), type);
    }

}
