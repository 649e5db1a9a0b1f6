// Stand-in for a Firebase Storage upload (see FirebaseStorage): copies the file on a background
// thread, reports the progress of each block on the main thread, then completes.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Offers only progress listeners and continueWithTask, whereas Firebase's UploadTask is a
 * StorageTask that can also pause and cancel and takes success, failure and completion listeners.
 */
public class UploadTask {

    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<TaskSnapshot>> progressListeners = new CopyOnWriteArrayList<>();

    UploadTask(final File from, final File to) {
        new Thread(() -> {
            to.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    final TaskSnapshot snapshot = new TaskSnapshot(done += n, from.length());
                    new Handler(Looper.getMainLooper()).post(() -> {
                        for (OnProgressListener<TaskSnapshot> listener : progressListeners)
                            listener.onProgress(snapshot);
                    });
                }
                source.setResult(new TaskSnapshot(done, from.length()));
            } catch (IOException e) {
                source.setException(e);
            }
        }).start();
    }

    public UploadTask addOnProgressListener(OnProgressListener<TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    public <R> Task<R> continueWithTask(Continuation<TaskSnapshot, Task<R>> continuation) {
        return source.getTask().continueWithTask(continuation);
    }

    /**
     * Carries only byte counts, without the metadata, storage reference or error that Firebase's
     * snapshot holds.
     */
    public static class TaskSnapshot {

        private final long bytesTransferred, totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
