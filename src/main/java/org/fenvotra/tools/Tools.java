package org.fenvotra.tools;

import com.google.gson.JsonObject;

public class Tools {

    /**
     * The value of key as a string, or "" when the key is missing or JSON null.
     */
    public static String getJsonString(JsonObject jsonObject, String key) {
        if (!jsonObject.has(key) || jsonObject.get(key).isJsonNull()) return "";
        return jsonObject.get(key).getAsString();
    }
}
