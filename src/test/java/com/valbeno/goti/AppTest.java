/*
 * Base class for the Robolectric tests, with helpers that drive the main looper and read database
 * values. Subclasses call idle to run pending main-thread work. They call waitFor when results
 * come from background threads, and read to fetch a snapshot after idling.
 */
package com.valbeno.goti;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valbeno.goti.database.DBHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;

//Each test starts signed out with an empty database
public abstract class AppTest {

    @Before
    public void resetServices() {
        FirebaseAuth.getInstance().signOut();
        // Writing null at the root removes every node, so data from an earlier test can't carry
        // into the next one.
        DBHelper.getReference("").setValue(null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    //Runs the main thread until the condition holds, for work done on other threads
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of about 10 ms each, roughly five seconds, without failing;
        // the caller's own assertion then reports the problem.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    protected static DataSnapshot read(String path) {
        DataSnapshot[] result = new DataSnapshot[1];
        DBHelper.getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The snapshot is only set if the listener fires during this idle; otherwise the method
        // returns null.
        idle();
        return result[0];
    }
}
