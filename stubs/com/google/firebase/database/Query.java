// Stand-in for Firebase Realtime Database queries (see FirebaseDatabase).
package com.google.firebase.database;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collections;
import java.util.List;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    private final String orderBy, equalTo;

    Query(FirebaseDatabase database, List<String> path, String orderBy, String equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, equalTo);
    }

    //The children whose ordered-by child holds this value
    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value);
    }

    DataSnapshot snapshot() {
        DataSnapshot all = database.snapshot(path);
        if (orderBy == null)
            return all;
        List<String> by = FirebaseDatabase.split(Collections.<String>emptyList(), orderBy);
        JsonObject matches = new JsonObject();
        for (DataSnapshot child : all.getChildren())
            if (equalTo != null && new JsonPrimitive(equalTo).equals(FirebaseDatabase.get(child.value, by)))
                matches.add(child.getKey(), child.value);
        return new DataSnapshot(all.getKey(), matches);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.post(listener, snapshot());
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        // A listener object holds only one registration here, so adding it to a second query moves
        // it there.
        database.listeners.put(listener, this);
        FirebaseDatabase.post(listener, snapshot());
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.listeners.remove(listener);
    }
}
