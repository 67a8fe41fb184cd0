/*
 * Builds a new Gson on each call that writes Java field names unchanged as JSON keys, which is
 * Gson's default naming.
 */
package com.alvinor.kakuro.util;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonUtil {
    public static Gson getGson() {
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .create();
    }
}
