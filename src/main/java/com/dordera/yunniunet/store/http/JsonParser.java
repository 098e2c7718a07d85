/*
 * Holds one shared Gson for all parsing and serialising; fromJson takes a reflective Type, so
 * callers cast the Object it returns.
 */
package com.dordera.yunniunet.store.http;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonParser {

    private static final Gson GSON = new Gson();

    public static Object fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
