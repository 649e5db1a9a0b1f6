// Stand-in for a Firebase Realtime Database location (see FirebaseDatabase).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    private static int pushCount;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    /**
     * No key is checked here, whereas Firebase throws on '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String path) {
        return new DatabaseReference(database, FirebaseDatabase.split(this.path, path));
    }

    //A new child whose key sorts after every key pushed before it
    public DatabaseReference push() {
        // Firebase's push keys are 20 characters that include random bits; these are '-', 13
        // digits of milliseconds and a 6-digit count.
        return child(String.format("-%013d%06d", System.currentTimeMillis(), ++pushCount));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        database.write(path, value);
        database.changed(path);
        return Tasks.forResult(null);
    }

    //Each key is a path below this location
    public Task<Void> updateChildren(Map<String, Object> update) {
        for (Map.Entry<String, Object> entry : update.entrySet())
            database.write(FirebaseDatabase.split(path, entry.getKey()), entry.getValue());
        database.changed(path);
        return Tasks.forResult(null);
    }

    public void updateChildren(Map<String, Object> update, final CompletionListener listener) {
        updateChildren(update);
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(null, this));
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
