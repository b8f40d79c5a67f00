/*
 * Robolectric tests of the note and photo features. The note button opens NoteEditor for result
 * with code 9999; the editor's slider and colour buttons set the note's text colour, and its
 * result sets the activity's note text and colour. The photo and snap buttons save the next frame
 * as a JPEG under WiFiViewer/snap with the note drawn on it. The saved path then goes to
 * FileHelper for a media scan. Host's connect, run and tick drive the activity, and get reads its
 * fields by name.
 */
package com.zaldabex.wifiviewerV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SnapshotNoteTest extends Host {
    /**
     * The colour set by the green button; NoteEditor's slider reaches the same colour at index 3.
     */
    private static final int GREEN = 0xFF68F300;
    /**
     * listFiles gives null while the snap folder does not exist.
     */
    private File[] snapshots() {
        return new File(Environment.getExternalStorageDirectory(), "WiFiViewer/snap").listFiles();
    }

    /** Opens NoteEditor from the note button, as the app hands it the current note. */
    private NoteEditor openEditor(ShadowActivity.IntentForResult request) {
        // The note button must start NoteEditor for result with 9999, the code its result is later
        // handed back with.
        assertEquals(9999, request.requestCode);
        // setup runs the editor through create, start and resume with the intent the activity
        // sent, so it starts from the current note.
        return Robolectric.buildActivity(NoteEditor.class, request.intent).setup().get();
    }

    @Test
    public void noteEditorFindsTheColourAndReturnsTheNote() {
        activity.findViewById(R.id.NoteEditBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        NoteEditor editor = openEditor(request);
        SeekBar slider = editor.findViewById(R.id.ColorPickerSeekBar);
        EditText text = editor.findViewById(R.id.IdNoteEditorEditText);
        // A new editor starts at slider index 0, whose colour is 0xFFFF1700; index 7 gives
        // 0xFF4057FF.
        assertEquals(0, slider.getProgress());
        assertEquals(0xFFFF1700, text.getCurrentTextColor());

        text.setText("draft");
        slider.setProgress(7);
        assertEquals(0xFF4057FF, text.getCurrentTextColor());
        // The clear button empties the text.
        editor.findViewById(R.id.IdNoteEditorClearBtn).performClick();
        assertEquals("", text.getText().toString());
        text.setText("Gate 3");
        editor.findViewById(R.id.NoteEditColorGreen).performClick();
        assertEquals(GREEN, text.getCurrentTextColor());

        // OK finishes the editor with result code 9999, the same number as the request code.
        editor.findViewById(R.id.IdNoteEditorOkBtn).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(9999, shadowOf(editor).getResultCode());
        // The result does not reach the activity by itself here: receiveResult hands the editor's
        // result intent to the activity, which stores the note text and colour.
        shadowOf(activity).receiveResult(request.intent, 9999, shadowOf(editor).getResultIntent());
        assertEquals("Gate 3", get(activity, "mNoteString"));
        assertEquals(GREEN, get(activity, "mNoteColor"));

        // The editor opens again on the returned note, its colour found at index 3.
        activity.findViewById(R.id.NoteEditBtn).performClick();
        editor = openEditor(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("Gate 3", ((EditText) editor.findViewById(R.id.IdNoteEditorEditText)).getText().toString());
        assertEquals(3, ((SeekBar) editor.findViewById(R.id.ColorPickerSeekBar)).getProgress());
    }

    @Test
    public void photoButtonSavesTheNextFrameWithTheNote() {
        activity.findViewById(R.id.NoteEditBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Skips the editor: a result carrying the extras note and color sets the note straight
        // away.
        Intent note = new Intent().putExtra("note", "NOTE NOTE").putExtra("color", GREEN);
        shadowOf(activity).receiveResult(request.intent, 9999, note);

        connect(activity);
        run(300);
        activity.findViewById(R.id.PhotoBtn).performClick();
        assertEquals("Saving Picture...", ShadowToast.getTextOfLatestToast());
        // The photo button stays disabled while the picture is being saved.
        assertFalse(activity.findViewById(R.id.PhotoBtn).isEnabled());
        run(300);
        File[] files = snapshots();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".jpg"));

        Bitmap picture = BitmapFactory.decodeFile(files[0].getPath());
        // 640 by 480 is CHD_Client's starting resolution, so the picture keeps the frame's size.
        assertEquals(640, picture.getWidth());
        assertEquals(480, picture.getHeight());
        // The note's green shows where it is drawn, from (10, 30), and nowhere below it.
        int inNote = 0, below = 0;
        for (int y = 30; y < 480; y++)
            for (int x = 10; x < 200; x++) {
                int pixel = picture.getPixel(x, y);
                // GREEN is (104, 243, 0) and passes this test. The frames' background (32, 56, 72)
                // fails on green and the white bar (255, 255, 255) fails on red, so only note
                // pixels are counted.
                if (Color.green(pixel) > 200 && Color.red(pixel) < 150 && Color.blue(pixel) < 100) {
                    // Rows 30 to 69 are counted as the note's line of text; any green lower down
                    // fails the test.
                    if (y < 70)
                        inNote++;
                    else
                        below++;
                }
            }
        assertTrue(inNote > 50);
        assertEquals(0, below);

        // Within 3.5 s of main-looper time, the button must be enabled again without any further
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(activity.findViewById(R.id.PhotoBtn).isEnabled());
    }

    @Test
    public void photoNeedsAConnection() {
        activity.findViewById(R.id.PhotoBtn).performClick();
        assertEquals("Please connect first!", ShadowToast.getTextOfLatestToast());
        // A refused photo leaves the button enabled.
        assertTrue(activity.findViewById(R.id.PhotoBtn).isEnabled());
    }

    @Test
    public void savedPictureIsHandedToTheMediaScanner() {
        connect(activity);
        // The snap button also saves a picture into WiFiViewer/snap.
        activity.findViewById(R.id.snapButton).performClick();
        run(300);
        String path = snapshots()[0].getPath();
        FileHelper helper = (FileHelper) get(activity, "m_file_helper");

        // After one tick, FileHelper is working on the new path.
        tick(activity);
        assertTrue(helper.isBusy());
        assertTrue(ShadowLog.getLogsForTag("test1").stream().anyMatch(log -> log.msg.equals("perform scan:" + path)));
        // 300 ms more lets the scan finish, and the helper is no longer busy.
        run(300);
        assertFalse(helper.isBusy());
    }
}
