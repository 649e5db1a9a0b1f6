// Stand-in for Firebase Realtime Database (a server that can't be had here): a working in-memory JSON
// tree. Paths split on "/" with empty segments ignored; lists are kept as objects keyed "0", "1", ...
// as the real database keeps them; listeners are called back on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    static final Gson GSON = new Gson();
    private JsonObject root = new JsonObject();
    final Map<ValueEventListener, Query> listeners = new LinkedHashMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(new ArrayList<String>(), path));
    }

    static List<String> split(List<String> parent, String path) {
        List<String> segments = new ArrayList<>(parent);
        for (String segment : path.split("/"))
            if (!segment.isEmpty())
                segments.add(segment);
        return segments;
    }

    static JsonElement get(JsonElement node, List<String> path) {
        for (String key : path)
            node = node instanceof JsonObject ? ((JsonObject) node).get(key) : null;
        return node;
    }

    //Beans, maps and lists become JSON; null deletes
    void write(List<String> path, Object value) {
        // Gson builds the JSON from fields, leaving out transient ones, and ignores getters,
        // whereas Firebase maps public getters and fields and honours its own annotations.
        JsonElement tree = value == null ? null : toObjects(GSON.toJsonTree(value));
        if (path.isEmpty()) {
            root = tree instanceof JsonObject ? (JsonObject) tree : new JsonObject();
            return;
        }
        JsonObject node = root;
        for (String key : path.subList(0, path.size() - 1)) {
            if (!(node.get(key) instanceof JsonObject))
                node.add(key, new JsonObject());
            node = node.getAsJsonObject(key);
        }
        String last = path.get(path.size() - 1);
        if (tree == null)
            node.remove(last);
        else
            node.add(last, tree);
    }

    private static JsonElement toObjects(JsonElement tree) {
        if (!tree.isJsonArray() && !tree.isJsonObject())
            return tree;
        JsonObject object = new JsonObject();
        if (tree.isJsonArray())
            for (int i = 0; i < tree.getAsJsonArray().size(); i++)
                object.add(String.valueOf(i), toObjects(tree.getAsJsonArray().get(i)));
        else
            for (Map.Entry<String, JsonElement> entry : tree.getAsJsonObject().entrySet())
                object.add(entry.getKey(), toObjects(entry.getValue()));
        return object;
    }

    DataSnapshot snapshot(List<String> path) {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), get(root, path));
    }

    //Tells every listener at, above or below the written path
    void changed(List<String> path) {
        for (Map.Entry<ValueEventListener, Query> entry : new ArrayList<>(listeners.entrySet())) {
            List<String> at = entry.getValue().path;
            int common = Math.min(at.size(), path.size());
            if (at.subList(0, common).equals(path.subList(0, common)))
                post(entry.getKey(), entry.getValue().snapshot());
        }
    }

    static void post(final ValueEventListener listener, final DataSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }
}
