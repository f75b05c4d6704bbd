package com.rallefen.psdepsviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        M.sM = null;
    }

    @Test
    public void browsesPsdFilesInDownload() throws Exception {
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        Files.psd(new File(download, "a.psd"), 4, 2, 0xff0000);
        Files.psd(new File(download, "sub/b.psd"), 2, 2, 0x00ff00);
        Files.write(new File(download, "c.txt"), new byte[]{1});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView grid = controller.get().findViewById(R.id.recyclerview);
        Files.settle(() -> grid.getAdapter().getItemCount() == 2);
        controller.destroy();
    }
}
