// Stand-in for a Firebase Realtime Database snapshot (see FirebaseDatabase); beans are mapped by Gson.
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    final JsonElement value;

    DataSnapshot(String key, JsonElement value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        // Numbers all come back as Double, while Firebase gives whole numbers as Long.
        return FirebaseDatabase.GSON.fromJson(value, Object.class);
    }

    public <T> T getValue(Class<T> type) {
        return FirebaseDatabase.GSON.fromJson(value, type);
    }

    public DataSnapshot child(String path) {
        List<String> segments = FirebaseDatabase.split(Collections.<String>emptyList(), path);
        return new DataSnapshot(segments.get(segments.size() - 1), FirebaseDatabase.get(value, segments));
    }

    /**
     * Arrays are childless here, while Firebase gives a child per index.
     */
    public boolean hasChildren() {
        return value instanceof JsonObject && ((JsonObject) value).size() > 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof JsonObject)
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) value).entrySet())
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
        return children;
    }
}
