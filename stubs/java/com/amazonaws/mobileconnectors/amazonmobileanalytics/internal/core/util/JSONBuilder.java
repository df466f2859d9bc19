// Stand-in for AWS Mobile Analytics' JSONBuilder: prints an object's fields as JSON.
package com.amazonaws.mobileconnectors.amazonmobileanalytics.internal.core.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

public class JSONBuilder {
    private final JSONObject json = new JSONObject();

    public JSONBuilder(Object component) {
        try {
            json.put("class", component.getClass().getName());
            for (Field field : component.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                json.put(field.getName(), String.valueOf(field.get(component)));
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
