/*
 * Robolectric tests of the main activity's recording: the record and pause buttons, the mm:ss
 * timer text, the MP4 written under WiFiViewer/record, and the folder and note buttons while a
 * recording runs. They also test AudioCapture on its own, with the microphone's data replaced by
 * known bytes or its setup made to fail. Each activity test connects through Host's connect,
 * advances time with run, clicks views by id and reads activity fields by name through get.
 */
package com.zaldabex.wifiviewerV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Environment;
import android.os.Parcel;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest extends Host {
    private TextView time;

    @Before
    public void findTime() {
        time = activity.findViewById(R.id.recordTimeText);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * File.listFiles gives null, not an empty array, when the folder does not exist;
     * recordingNeedsAConnectionAndTheJpegFormat relies on that to show that no folder was made.
     */
    private File[] recordings() {
        return new File(Environment.getExternalStorageDirectory(), "WiFiViewer/record").listFiles();
    }

    /** Whether data holds needle, byte for byte. */
    private static boolean contains(byte[] data, byte[] needle) {
        // Tries every start i where the needle still fits. An empty needle matches at i = 0, and
        // data shorter than the needle never enters the loop and gives false.
        outer:
        for (int i = 0; i + needle.length <= data.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (data[i + j] != needle[j])
                    continue outer;
            return true;
        }
        return false;
    }

    @Test
    public void recordButtonRecordsTheFramesAndTheMicrophone() throws IOException {
        connect(activity);
        run(300);
        click(R.id.RecordBtn);
        assertEquals("00:00", time.getText());
        assertTrue(time.isShown());
        assertTrue(activity.findViewById(R.id.RecPauseBtn).isShown());
        // The format spinner is disabled for as long as the recording runs and comes back when it
        // stops.
        assertFalse(activity.findViewById(R.id.Video_FormatSpinner).isEnabled());
        // The timer counts whole seconds: after 2300 ms it reads 00:02, and the 0.3 s left over
        // does not round up.
        run(2300);
        assertEquals("00:02", time.getText());

        // A second click on the record button stops the recording.
        click(R.id.RecordBtn);
        assertEquals(View.INVISIBLE, time.getVisibility());
        assertTrue(activity.findViewById(R.id.Video_FormatSpinner).isEnabled());
        File[] files = recordings();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".mp4"));
        assertTrue(((Collection<?>) get(activity, "m_scanFileQueue")).contains(files[0].getPath()));

        // The host's encoders hand on their input: the frames' luma and the microphone's tone.
        byte[] data = Files.readAllBytes(files[0].toPath());
        // The frames' background is 60 bytes. CHD_Client's frames are 640 wide with a 32-pixel
        // bar, so each row holds a background run far longer than 200 bytes.
        byte[] background = new byte[200];
        java.util.Arrays.fill(background, (byte) 60);
        assertTrue(contains(data, background));
        // These are two periods of the tone's 40-byte ramp 0, 3, ..., 117, matched as one run, so
        // the audio bytes must come through unbroken and in order.
        byte[] tone = new byte[80];
        for (int i = 0; i < tone.length; i++)
            tone[i] = (byte) (i % 40 * 3);
        assertTrue(contains(data, tone));
    }

    @Test
    public void pauseStopsTheTimerAndTheFileUntilResumed() {
        connect(activity);
        click(R.id.RecordBtn);
        run(1200);
        assertEquals("00:01", time.getText());

        // Pausing. The length is read only after 500 ms of pause, and then neither it nor the
        // timer may change over the next 1500 ms.
        click(R.id.RecPauseBtn);
        run(500);
        long size = recordings()[0].length();
        run(1500);
        assertEquals("00:01", time.getText());
        assertEquals(size, recordings()[0].length());

        // Resuming. The timer reads 1.2 s before the pause plus 1.2 s after it, so 00:02. Had the
        // 2 s of pause counted, the total would be 4.4 s and it would read 00:04.
        click(R.id.RecPauseBtn);
        run(1200);
        assertEquals("00:02", time.getText());
        assertTrue(recordings()[0].length() > size);

        // Stopping while paused resumes, then ends the file.
        click(R.id.RecPauseBtn);
        click(R.id.RecordBtn);
        assertFalse((Boolean) get(activity, "m_RecPauseFlag"));
        // Stopping hides the pause button entirely (GONE), while the timer is only made INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.RecPauseBtn).getVisibility());
    }

    @Test
    public void recordingStopsItselfAtTheMaximumTime() {
        connect(activity);
        ((TIORecorder) get(activity, "mRecord")).setMaxRecordTime(2);
        click(R.id.RecordBtn);
        // With a limit of 2 and 2.3 s of running, the recording must have ended without a second
        // click. It leaves the same state and the same queued file as a manual stop.
        run(2300);
        assertEquals(View.INVISIBLE, time.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.RecPauseBtn).getVisibility());
        assertFalse((Boolean) get(activity, "mRecordflag"));
        assertTrue(activity.findViewById(R.id.Video_FormatSpinner).isEnabled());
        assertTrue(recordings()[0].length() > 0);
        assertTrue(((Collection<?>) get(activity, "m_scanFileQueue")).contains(recordings()[0].getPath()));
    }

    @Test
    public void audioCaptureGivesOnlyWhatItCaptured() throws InterruptedException {
        AudioCapture capture = new AudioCapture();
        // Straight after start nothing has been captured, and getData gives an empty array rather
        // than the 2048 bytes asked for.
        assertEquals(0, capture.getData(2048).length);
        Thread.sleep(250);
        // 32000 is far more than 250 ms can fill, so this takes everything captured so far. The
        // result must be a whole number of 1600-byte reads, from one to three, which allows for
        // jitter in the thread's start and sleeps around the nominal two.
        int captured = capture.getData(32000).length;
        capture.close();
        // The microphone gives 1600 bytes each 0.1 s.
        assertTrue(captured >= 1600 && captured <= 4800 && captured % 1600 == 0);
    }

    @Test
    public void audioCaptureKeepsTheNewestAudioInOrderWhenNotReadInTime() throws InterruptedException {
        // A microphone giving 33600 counting bytes, more than the 32000 the buffer holds, then nothing.
        AtomicInteger given = new AtomicInteger(), idle = new AtomicInteger();
        // Replaces the microphone's data for this test. Each byte is the low 8 bits of its running
        // index, until 33600 have been given; after that every read gives 0 bytes and is counted
        // in idle.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (given.get() == 33600) {
                    idle.incrementAndGet();
                    return 0;
                }
                for (int i = 0; i < size; i++)
                    data[offset + i] = (byte) given.getAndIncrement();
                return size;
            }
        });
        AudioCapture capture = new AudioCapture();
        // Waits until the reader has come back after the last byte, so everything given is in the
        // buffer before it is read.
        while (idle.get() == 0)
            Thread.sleep(10);
        byte[] data = capture.getData(32000);
        capture.close();
        // All but one 16-bit sample of the buffer, ending with the last byte given.
        assertEquals(31998, data.length);
        // Byte i must be stream byte 1602 + i, since 33600 - 31998 = 1602. The oldest 1602 bytes
        // were dropped, order was kept, and the last byte is stream byte 33599.
        for (int i = 0; i < data.length; i++)
            assertEquals((byte) (33600 - data.length + i), data[i]);
    }

    /** A microphone that can't be opened, as when its permission is refused or another app holds it. */
    @Implements(AudioRecord.class)
    public static class RefusedMicrophone {
        /**
         * Robolectric routes AudioRecord's native_setup here only while this parameter list
         * matches the platform's. Returning -1 instead of success leaves the AudioRecord
         * uninitialised.
         */
        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask,
                int format, int size, int[] session, Parcel source, long nativeRecord, int history, int flags) {
            return -1;
        }
    }

    @Test
    @Config(shadows = RefusedMicrophone.class)
    public void audioCaptureEndsQuietlyWhenTheMicrophoneCantBeOpened() throws InterruptedException {
        // Collects exceptions that escape any thread, so a crash on the capture thread fails the
        // test rather than going unnoticed.
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            AudioCapture capture = new AudioCapture();
            // AudioCapture is a Thread; it must end on its own within 2 s.
            capture.join(2000);
            assertFalse(capture.isAlive());
        } finally {
            // The previous handler is put back even when an assertion fails, so later tests keep
            // it.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(new ArrayList<Throwable>(), uncaught);
    }

    @Test
    public void recordingNeedsAConnectionAndTheJpegFormat() {
        // Without a connection the record button only shows a toast.
        click(R.id.RecordBtn);
        assertEquals("Please connect first!", ShadowToast.getTextOfLatestToast());

        connect(activity);
        Spinner format = activity.findViewById(R.id.Video_FormatSpinner);
        // Index 1 of the spinner's adapter is YUYV. The listener is called directly to select it,
        // as a user's choice would.
        assertEquals("YUYV", format.getAdapter().getItem(1));
        format.getOnItemSelectedListener().onItemSelected(format, null, 1, 0);
        click(R.id.RecordBtn);
        assertEquals("Video format error!", ShadowToast.getTextOfLatestToast());
        assertFalse((Boolean) get(activity, "mRecordflag"));
        // null means the record folder was never even created.
        assertNull(recordings());
    }

    @Test
    public void folderAndNoteWaitForTheRecordingToStop() {
        connect(activity);
        click(R.id.RecordBtn);
        click(R.id.FolderBtn);
        assertEquals("Please stop recording first!", ShadowToast.getTextOfLatestToast());
        // Resets the toasts so the next assertion sees the note button's toast and not the one
        // left by the folder button.
        ShadowToast.reset();
        click(R.id.NoteEditBtn);
        assertEquals("Please stop recording first!", ShadowToast.getTextOfLatestToast());
        // Neither button started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Stops the recording this test started.
        click(R.id.RecordBtn);
    }
}
