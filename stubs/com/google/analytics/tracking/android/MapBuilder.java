package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the old Google Analytics SDK's MapBuilder: builds a hit as a map of field names to
 * values; null values are left out.
 */
public class MapBuilder {

    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    private MapBuilder(String hitType) {
        set("hitType", hitType);
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder("event")
                .set("category", category)
                .set("action", action)
                .set("label", label)
                .set("value", value == null ? null : value.toString());
    }

    public static MapBuilder createException(String description, Boolean fatal) {
        return new MapBuilder("exception")
                .set("description", description)
                .set("fatal", fatal == null ? null : fatal.toString());
    }

    private MapBuilder set(String name, String value) {
        if (value != null) {
            fields.put(name, value);
        }
        return this;
    }

    public Map<String, String> build() {
        return new LinkedHashMap<String, String>(fields);
    }
}
