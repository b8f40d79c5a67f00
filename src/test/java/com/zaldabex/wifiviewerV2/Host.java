/*
 * Shared base for the Robolectric tests. setUp installs shadow encoders, microphone and media
 * player; start builds MainActivity and cancels its java.util.Timer so that tick, which calls the
 * timer's Handler directly, is the only driver. @Before and @After give each test a fresh activity
 * and controller and stop them afterwards, while run advances the main looper in real time and get
 * reads private fields by reflection.
 */
package com.zaldabex.wifiviewerV2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;

import ChirdSdk.CHD_Client;

/**
 * The host's part, as a phone gives it: shutter sound, encoders, a microphone, the camera on. The
 * tests extending it start MainActivity with its 3 s timer stopped, and tick it by hand.
 */
abstract class Host {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startApp() {
        setUp();
        controller = start();
        activity = controller.get();
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void stopApp() {
        tearDown(activity);
    }

    static void setUp() {
        // Every media source reports a length of 100 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The host's encoders hand on their input as the encoded sample.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in)));
        // 4096-byte buffers fit the 2048-byte chunks TIORecorder queues.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // A microphone giving a tone, 16 bytes a millisecond (8 kHz, 16 bit, mono).
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Reads take real time: 2048 bytes sleep 2048 / 16 = 128 ms.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++)
                    data[offset + i] = (byte) (i % 40 * 3);
                return size;
            }
        });
        CHD_Client.sCameraOn = true;
    }

    /** Starts MainActivity with its 3 s timer stopped. */
    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((Timer) get(controller.get(), "m_DevScanTimer")).cancel();
        return controller;
    }

    /** One tick of the activity's 3 s timer. */
    static void tick(MainActivity activity) {
        ((Handler) get(activity, "m_DevScanTimerHandler")).handleMessage(new Message());
    }

    /** Lets the 2 s local scan find the camera, then ticks: the tick connects. */
    static void connect(MainActivity activity) {
        // Advances looper time 2 s at once, with no real wait, so the local scan finishes before
        // the tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tick(activity);
    }

    /** Stops the activity's timer and its camera stream. */
    static void tearDown(MainActivity activity) {
        ((Timer) get(activity, "m_DevScanTimer")).cancel();
        ((CHD_Client) get(activity, "mClient")).disconnectDevice();
    }

    /** Runs the main looper in real time, with its clock kept in step. */
    static void run(long millis) {
        // Sleeps 10 ms, then idles the looper by the wall time that passed, so looper time matches
        // code on other threads that sleeps in real time.
        long now = System.currentTimeMillis(), end = now + millis;
        while (now < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            long last = now;
            now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
        }
    }

    static Object get(Object object, String name) {
        try {
            // getDeclaredField looks only at the object's own class, so inherited fields are not
            // found.
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test.
            throw new AssertionError(e);
        }
    }
}
