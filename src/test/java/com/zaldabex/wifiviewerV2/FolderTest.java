/*
 * Follows the folder button down to a single file. A snapshot first puts a file in
 * WiFiViewer/snap; tap then builds a folder activity from each started intent and clicks the row
 * with the given text, so every step checks the intent the previous screen started.
 */
package com.zaldabex.wifiviewerV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FolderTest extends Host {
    /** Opens the folder screen with the intent, taps the entry of that name; returns what it starts. */
    private static Intent tap(Intent intent, String name) {
        // Each tap builds a new activity from the intent the last screen started, as the system
        // would.
        folder screen = Robolectric.buildActivity(folder.class, intent).setup().get();
        // The list is the content view's only child, since folder passes it to setContentView.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).equals(name)) {
                shadowOf(list).performItemClick(i);
                return shadowOf(screen).getNextStartedActivity();
            }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void folderButtonListsTheSavedFilesAndOpensThem() {
        connect(activity);
        activity.findViewById(R.id.snapButton).performClick();
        // 500 ms lets the snapshot be written before the folder is listed.
        run(500);
        File picture = new File(Environment.getExternalStorageDirectory(), "WiFiViewer/snap").listFiles()[0];

        activity.findViewById(R.id.FolderBtn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(folder.class.getName(), started.getComponent().getClassName());
        // The extra ends in a slash, which folder's File accepts.
        assertEquals(Environment.getExternalStorageDirectory() + "/WiFiViewer/", started.getStringExtra("filepath"));

        started = tap(started, "snap/");
        assertEquals(folder.class.getName(), started.getComponent().getClassName());
        assertEquals(picture.getParent(), started.getStringExtra("filepath"));

        started = tap(started, picture.getName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("image/jpeg", started.getType());
        // The URI carries the file's path under the storage root after the provider's "external"
        // segment.
        assertEquals("content://com.zaldabex.wifiviewerV2.fileprovider/external/WiFiViewer/snap/" + picture.getName(), started.getData().toString());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void missingFolderGivesAnEmptyList() {
        // A folder that does not exist lists nothing instead of failing.
        Intent intent = new Intent().putExtra("filepath", Environment.getExternalStorageDirectory() + "/missing");
        folder screen = Robolectric.buildActivity(folder.class, intent).setup().get();
        assertEquals(0, ((ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getCount());
    }
}
