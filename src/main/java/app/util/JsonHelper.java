/*
 * Converts objects to and from JSON text through one shared Gson instance.
 */
package app.util;

import com.google.gson.Gson;

/**
 * JSON through Gson.
 */
public final class JsonHelper {

    /**
     * Gson instances are thread-safe, so one static instance serves every caller.
     */
    private static final Gson GSON = new Gson();

    private JsonHelper() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Throws com.google.gson.JsonSyntaxException when the text is not valid JSON for the class.
     */
    public static <T> T fromJson(String json, Class<T> klass) {
        return GSON.fromJson(json, klass);
    }
}
