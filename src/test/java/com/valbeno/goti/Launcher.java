/*
 * Builds the splash screen and lets 1.5 seconds of main-looper time pass so the splash can start
 * its next screen. It then builds that screen from the started intent and prints its class name.
 * Nothing is asserted, so the test fails only if no screen was started or the next one throws
 * during setup.
 */
package com.valbeno.goti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.valbeno.goti.activities.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

//Starts the app under Robolectric as the launcher does (see README) and tells which screen the splash opens
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity opened = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        System.out.println("Opened " + opened.getLocalClassName());
    }
}
