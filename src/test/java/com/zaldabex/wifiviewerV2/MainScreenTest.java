/*
 * Checks MainActivity as Host builds it: the controls visible at launch, the folders a full
 * permission grant creates, and the maximum recording time kept as seconds in the MaxRECTime.ini
 * private file, both written on selection and read back on start.
 */
package com.zaldabex.wifiviewerV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import ChirdSdk.StreamView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Host {
    @Test
    public void launchesWithItsScreenBuilt() {
        // The action bar is hidden at launch.
        assertFalse(activity.getSupportActionBar().isShowing());
        for (int id : new int[]{R.id.DevScanBtn, R.id.SettingBtn, R.id.PhotoBtn, R.id.RecordBtn, R.id.FolderBtn, R.id.NoteEditBtn})
            assertTrue(activity.findViewById(id).isShown());
        // The record time is INVISIBLE rather than GONE, so it keeps its place in the layout.
        for (int id : new int[]{R.id.RecPauseBtn, R.id.DevScanLayout, R.id.SettingScrollView, R.id.thumbnailImageView})
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recordTimeText).getVisibility());
        // The video layout's first child is the stream view.
        assertTrue(((FrameLayout) activity.findViewById(R.id.VideoLayout)).getChildAt(0) instanceof StreamView);
    }

    @Test
    public void grantedPermissionsCreateTheFolders() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestedPermissions.length);
        int granted = PackageManager.PERMISSION_GRANTED;
        // Only a grant of all three leads the activity to create the folders.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted, granted, granted});
        for (String name : new String[]{"record", "snap", "Batchsnap"})
            assertTrue(new File(Environment.getExternalStorageDirectory(), "WiFiViewer/" + name).isDirectory());
    }

    @Test
    public void maximumRecordingTimeIsKept() throws IOException {
        // getFileStreamPath points into the app's private files directory.
        File ini = activity.getFileStreamPath("MaxRECTime.ini");
        Spinner spinner = activity.findViewById(R.id.REC_MaxTimeSpinner);
        // The file holds seconds: the default 30 min is 1800.
        assertEquals("30 min", spinner.getSelectedItem());
        assertEquals("1800", new String(Files.readAllBytes(ini.toPath())));

        // Position 0 is 15 min, written as 900.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        assertEquals("900", new String(Files.readAllBytes(ini.toPath())));

        // 2700 s written by hand shows a new activity sets the spinner from the file: 2700 / 60 =
        // 45 min.
        try (FileOutputStream out = new FileOutputStream(ini)) {
            out.write("2700".getBytes());
        }
        // The old activity is stopped before a new one starts; @After stops the new one, since
        // activity is reassigned.
        tearDown(activity);
        activity = start().get();
        assertEquals("45 min", ((Spinner) activity.findViewById(R.id.REC_MaxTimeSpinner)).getSelectedItem());
    }
}
