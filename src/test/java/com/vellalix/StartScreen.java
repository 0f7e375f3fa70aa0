/*
 * Builds the player activity named by the screen system property through Robolectric's full
 * lifecycle, waits until its track list has rows, and prints the title, the status text and each
 * row's text.
 */
package com.vellalix;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the player screen named by -Dscreen under Robolectric, as Android would, and prints
 * what it shows. Run by the README's start command; the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // With no property set, the 37a25 screen is started.
        String screen = System.getProperty("screen", "Audioplayer_1604257519_37a25631e4");
        AndroidSystem system = new AndroidSystem();
        // The cache service is made bindable before the activity is built, because setup() runs
        // its lifecycle at once.
        system.bindable(AudioCacheService.class);
        Activity activity = Robolectric.buildActivity(
                Class.forName("com.vellalix." + screen).asSubclass(Activity.class)).setup().get();
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        // Rows may arrive after setup, so printing waits for the first.
        system.await(() -> tracks.getChildCount() > 0);
        System.out.println(screen + ": " + activity.getTitle());
        System.out.println(((TextView) activity.findViewById(R.id.status)).getText());
        for (int i = 0; i < tracks.getChildCount(); i++) {
            System.out.println("  " + ((TextView) tracks.getChildAt(i)).getText());
        }
    }
}
