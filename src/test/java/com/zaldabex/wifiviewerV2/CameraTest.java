/*
 * Exercises MainActivity built by Host against CHD_Client, whose static sCameraOn decides whether
 * a connection succeeds. Most tests call connect and then tick by hand, since Host cancels the
 * activity's timer. The tests cover connecting, the device list, dropping and reconnecting,
 * settings and the serial port. Private fields are read through Host.get.
 */
package com.zaldabex.wifiviewerV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.Queue;

import ChirdSdk.CHD_Client;

@RunWith(RobolectricTestRunner.class)
public class CameraTest extends Host {
    @Test
    public void connectsOnItsTimerAndShowsTheFrames() {
        // This test builds its own activity whose timer is left running, so real-time run drives
        // the 3 s ticks.
        CHD_Client.sCameraOn = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 3.5 s covers exactly one 3 s tick.
        run(3500);
        assertEquals("Connect failed, retrying", ShadowToast.getTextOfLatestToast());

        CHD_Client.sCameraOn = true;
        run(3500);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        // The format and resolution lists are filled from the camera once connected.
        assertEquals("JPEG", ((Spinner) activity.findViewById(R.id.Video_FormatSpinner)).getAdapter().getItem(0));
        assertEquals("640x480", ((Spinner) activity.findViewById(R.id.Video_ResoluSpinner)).getAdapter().getItem(0));

        // Half a second lets frames reach the video view before it is drawn.
        run(500);
        View video = activity.findViewById(R.id.VideoLayout);
        Bitmap shown = Bitmap.createBitmap(video.getWidth(), video.getHeight(), Bitmap.Config.ARGB_8888);
        video.draw(new Canvas(shown));
        // The pattern's background shows on one side of its moving bar at least.
        int left = shown.getPixel(video.getWidth() / 3, 10), right = shown.getPixel(video.getWidth() * 2 / 3, 10);
        assertTrue(left == 0xFF203848 || right == 0xFF203848);
    }

    @Test
    public void leavingTheActivityStopsItsTimerAndScan() {
        // The controller is kept so the lifecycle can be run down to destroy.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        @SuppressWarnings("unchecked")
        Queue<String> queue = (Queue<String>) get(activity, "m_scanFileQueue");
        // A queued file that a timer tick after destroy would hand on.
        queue.add("waiting.jpg");
        controller.pause().stop().destroy();
        // 3.5 s: a timer surviving destroy would have ticked once by now.
        run(3500);
        // No scan pointed the app at the camera, and no tick handed the file to the media scanner.
        assertEquals("192.168.100.254", get(activity, "mAddress"));
        assertEquals(1, queue.size());
    }

    @Test
    public void deviceListShowsTheCameraPaddedToEightRows() {
        connect(activity);
        activity.findViewById(R.id.DevScanBtn).performClick();
        assertTrue(activity.findViewById(R.id.DevScanListView).isShown());
        ListAdapter rows = ((ListView) activity.findViewById(R.id.DevScanListView)).getAdapter();
        // One camera row plus empty padding rows makes 8.
        assertEquals(8, rows.getCount());
        Map<?, ?> camera = (Map<?, ?>) rows.getItem(0);
        assertEquals("127.0.0.1", camera.get("IpAddress"));
        assertEquals("Stand-in camera", camera.get("Alias"));
        // The last row is padding with an empty address.
        assertEquals("", ((Map<?, ?>) rows.getItem(7)).get("IpAddress"));

        // A second click on the scan button hides the list.
        activity.findViewById(R.id.DevScanBtn).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.DevScanLayout).getVisibility());
    }

    @Test
    public void stalledStreamIsDroppedAfterThreeTicksAndReconnected() {
        connect(activity);
        run(1500);
        tick(activity);

        // Disconnecting stops the frames without the activity knowing: two ticks still count as
        // connected, the third drops the link and the fourth reconnects.
        activity.findViewById(R.id.disconnectButton).performClick();
        tick(activity);
        tick(activity);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        tick(activity);
        assertEquals("Connect lost", ShadowToast.getTextOfLatestToast());
        tick(activity);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pausedActivityIsSuspendedAfterThreeTicks() {
        connect(activity);
        // While paused the link lasts two ticks; the third suspends it.
        controller.pause();
        tick(activity);
        tick(activity);
        assertTrue(((CHD_Client) get(activity, "mClient")).isConnect());
        tick(activity);
        assertEquals("Connection suspended", ShadowToast.getTextOfLatestToast());
        assertFalse(((CHD_Client) get(activity, "mClient")).isConnect());

        // Resuming lets the next tick reconnect.
        controller.resume();
        tick(activity);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsNeedAConnection() {
        // Pressed before any connection.
        activity.findViewById(R.id.SettingBtn).performClick();
        assertEquals("Please connect first!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.SettingScrollView).getVisibility());
    }

    @Test
    public void controlsReachTheCameraAndReset() {
        connect(activity);
        activity.findViewById(R.id.SettingBtn).performClick();
        assertTrue(activity.findViewById(R.id.SettingScrollView).isShown());
        CHD_Client client = (CHD_Client) get(activity, "mClient");

        SeekBar brightness = activity.findViewById(R.id.Video_BrightnessSeekBar);
        // setProgress alone reaches nothing; the listener acts on onStopTrackingTouch, as when a
        // finger lifts.
        brightness.setProgress(200);
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        assertEquals(200, client.VCtrl_getCurValue(CHD_Client.VIDEO_CTRL_TYPE_BRIGHTNESS));
        assertEquals("200", ((TextView) activity.findViewById(R.id.Video_BrightnessTextView)).getText());

        // Exposure starts automatic: its slider is off until the box is cleared.
        CheckBox exposureAuto = activity.findViewById(R.id.Video_ExposureCheckBox);
        assertTrue(exposureAuto.isChecked());
        assertFalse(activity.findViewById(R.id.Video_ExposureSeekBar).isEnabled());
        exposureAuto.performClick();
        assertFalse(client.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_EXPOSURE));
        assertTrue(activity.findViewById(R.id.Video_ExposureSeekBar).isEnabled());
        // Hue has no manual value, brightness no automatic mode.
        assertFalse(activity.findViewById(R.id.Video_HueSeekBar).isEnabled());
        assertFalse(activity.findViewById(R.id.Video_BrightnessCheckBox).isEnabled());

        // Reset brings brightness back to 128 and exposure back to automatic.
        activity.findViewById(R.id.Video_AdjustResetBtn).performClick();
        assertEquals("128", ((TextView) activity.findViewById(R.id.Video_BrightnessTextView)).getText());
        assertTrue(exposureAuto.isChecked());
    }

    @Test
    public void formatResolutionAndFpsReachTheCameraAndRecorder() {
        connect(activity);
        activity.findViewById(R.id.SettingBtn).performClick();
        CHD_Client client = (CHD_Client) get(activity, "mClient");

        Spinner format = activity.findViewById(R.id.Video_FormatSpinner);
        // Position 2 selects H264; the resolution list then holds three entries for that format.
        format.getOnItemSelectedListener().onItemSelected(format, null, 2, 0);
        assertEquals("H264", client.Video_getStringFormat());
        Spinner resolution = activity.findViewById(R.id.Video_ResoluSpinner);
        assertEquals(3, resolution.getAdapter().getCount());

        resolution.getOnItemSelectedListener().onItemSelected(resolution, null, 1, 0);
        assertEquals(resolution.getAdapter().getItem(1), client.Video_getResolu());
        Object recorder = get(activity, "mRecord");
        // The recorder's mWidth follows the chosen resolution through setResolution.
        assertEquals(client.Video_getResoluWidth(), get(recorder, "mWidth"));

        SeekBar fps = activity.findViewById(R.id.Video_FpsSeekBar);
        // Progress 0 maps to 1 fps, the slider's lowest rate.
        fps.setProgress(0);
        shadowOf(fps).getOnSeekBarChangeListener().onStopTrackingTouch(fps);
        assertEquals(1, client.Video_getFps());
        assertEquals("1", ((TextView) activity.findViewById(R.id.Video_MaxfpsTextView)).getText());
        assertEquals(1, get(recorder, "mFps"));
    }

    @Test
    public void serialPortEchoesUntilClosed() {
        connect(activity);
        activity.findViewById(R.id.openSerialButton).performClick();
        activity.findViewById(R.id.sendDataButton).performClick();
        run(500);
        // Each echo logs "RecvSerialDataLen:1" under tag "test"; any such line shows data came
        // back.
        long echoes = ShadowLog.getLogsForTag("test").stream().filter(log -> log.msg.equals("RecvSerialDataLen:1")).count();
        assertTrue(echoes > 0);

        activity.findViewById(R.id.closeSerialButton).performClick();
        run(300);
        // Counted 300 ms after closing and again 300 ms later; an unchanged count means the port
        // stopped.
        long closed = ShadowLog.getLogsForTag("test").stream().filter(log -> log.msg.equals("RecvSerialDataLen:1")).count();
        run(300);
        assertEquals(closed, ShadowLog.getLogsForTag("test").stream().filter(log -> log.msg.equals("RecvSerialDataLen:1")).count());
    }
}
