package org.cyrovan.framework.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import org.springframework.aop.framework.Advised;

/**
 * JSON工具，基于Gson
 */
public final class GSONUtil {

    /** Whole numbers read into maps stay Long instead of becoming Double. */
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() { }.getType();

    private GSONUtil() {
    }

    /**
     * A Spring proxy, such as a refresh-scoped bean, is written as its target.
     */
    public static String obj2Json(Object obj) {
        if (obj instanceof Advised) {
            try {
                obj = ((Advised) obj).getTargetSource().getTarget();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return GSON.toJson(obj);
    }

    public static <T> T json2Obj(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T map2Obj(Map<String, ?> map, Type type) {
        return GSON.fromJson(GSON.toJsonTree(map), type);
    }

    public static Map<String, Object> obj2Map(Object obj) {
        return GSON.fromJson(obj2Json(obj), MAP_TYPE);
    }

    /**
     * The text of a field: a string or number as it is, an object or array as JSON, null when
     * missing.
     */
    public static String getJsonNodeValue(JsonObject node, String key) {
        JsonElement element = node.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
}
