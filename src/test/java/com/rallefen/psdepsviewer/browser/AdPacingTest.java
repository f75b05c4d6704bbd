/*
 * Checks the interstitial counter kept in default SharedPreferences under Cons.PRE_ADS_SHOW. Each
 * OpenActivity launch raises it, and bringing the fourth launch back to onStart resets it to 0.
 */
package com.rallefen.psdepsviewer.browser;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.rallefen.psdepsviewer.Cons;
import com.rallefen.psdepsviewer.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Interstitial pacing: every opening counts, and the fourth shows the loaded ad in onStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AdPacingTest {

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    @Test
    public void fourthOpeningShowsTheAdAndResetsTheCounter() throws Exception {
        // Clears statics left by earlier tests before any activity runs.
        Files.reset();
        // A 2x2 black PSD is enough, since only the openings are counted, not what is drawn.
        File psd = Files.psd(new File(Environment.getExternalStorageDirectory(), "a.psd"), 2, 2, 0);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), OpenActivity.class).putExtra("fileUri", psd.getPath());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            // Each pass runs the full lifecycle down to destroy, so every opening is a separate
            // launch.
            Robolectric.buildActivity(OpenActivity.class, open).setup().pause().stop().destroy();
        }
        assertEquals(3, preferences.getInt(Cons.PRE_ADS_SHOW, 0));

        ActivityController<OpenActivity> fourth = Robolectric.buildActivity(OpenActivity.class, open).setup();
        assertEquals(4, preferences.getInt(Cons.PRE_ADS_SHOW, 0));
        // Stopping and starting again runs onStart a second time without a new launch; with the
        // count at 4, this is where it must reset.
        fourth.pause().stop().start();
        assertEquals(0, preferences.getInt(Cons.PRE_ADS_SHOW, 0));
        fourth.stop().destroy();
    }
}
