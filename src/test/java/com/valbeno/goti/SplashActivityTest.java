/*
 * Checks where the splash screen routes in three states reached one after another: nobody signed
 * in, a signed-in user with no saved "userPhoto", and one with it. The states build on each other,
 * since the sign-in and saved data persist across route calls.
 */
package com.valbeno.goti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valbeno.goti.activities.LoginActivity;
import com.valbeno.goti.activities.MainActivity;
import com.valbeno.goti.activities.SplashActivity;
import com.valbeno.goti.database.SharedPref;
import com.google.firebase.auth.FirebaseAuth;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTest {

    /**
     * Starts a new SplashActivity and advances the main looper 1500 ms so that its delayed routing
     * runs; the activity must then be finishing, and the intent it started is returned.
     */
    private static Intent route() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void routesByUserAndSavedPhoto() {
        Intent intent = route();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("status", false));

        // Signing in keeps LoginActivity as the target but flips "status" to false.
        FirebaseAuth.getInstance().signInAnonymously();
        intent = route();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("status", true));

        SharedPref.getInstance(RuntimeEnvironment.getApplication()).saveData("userPhoto", "file:/photo.jpg");
        assertEquals(MainActivity.class.getName(), route().getComponent().getClassName());
    }
}
