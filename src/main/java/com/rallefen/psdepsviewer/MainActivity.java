/*
 * Launcher activity that sets the main layout and puts a PreviewFragment into its container.
 */
package com.rallefen.psdepsviewer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.rallefen.psdepsviewer.browser.PreviewFragment;

/**
 * The launcher: hosts the .psd browser.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PreviewFragment())
                    .commit();
        }
    }
}
