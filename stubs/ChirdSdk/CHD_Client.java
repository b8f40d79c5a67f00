// Stand-in for the camera maker's SDK client and, behind it, a simulated WiFi camera on this
// machine (see README): no camera and no SDK can be had here. Nothing goes over the network: only
// the stand-in camera's address, 127.0.0.1, with its password "chird" connects, and only while
// the camera is switched on (sCameraOn). While the stream is open, a thread makes frames of a
// plain moving pattern at the set resolution and frame rate; callbacks come on the main thread.
package ChirdSdk;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

public class CHD_Client {
    /** The one switch a run or test turns the stand-in camera off and on with. */
    public static volatile boolean sCameraOn = true;
    static final String ADDRESS = "127.0.0.1";
    private static final String PASSWORD = "chird";

    public static final int VIDEO_FORMAT_MJPEG = 2;
    private static final String[] FORMATS = {"YUYV", "JPEG", "H264"};
    private static final String[][] RESOLUTIONS = {
            {"640x480", "320x240"},
            {"1280x720", "640x480", "320x240"},
            {"1920x1080", "1280x720", "640x480"}};
    private static final int MAX_FPS = 30;

    public static final int VIDEO_CTRL_TYPE_BRIGHTNESS = 0;
    public static final int VIDEO_CTRL_TYPE_WHITE_BALANCE = 1;
    public static final int VIDEO_CTRL_TYPE_SATURATION = 2;
    public static final int VIDEO_CTRL_TYPE_SHARPNESS = 3;
    public static final int VIDEO_CTRL_TYPE_BACKLIGH = 4;
    public static final int VIDEO_CTRL_TYPE_EXPOSURE = 5;
    public static final int VIDEO_CTRL_TYPE_CONTRAST = 6;
    public static final int VIDEO_CTRL_TYPE_HUE = 7;
    public static final int VIDEO_CTRL_TYPE_GAMMA = 8;
    public static final int VIDEO_CTRL_TYPE_GAIN = 9;
    // Per control, by type: maximum (the minimum is 0), default, and what the camera supports.
    private static final int[] CTRL_MAX = {255, 6500, 255, 15, 2, 1000, 255, 360, 500, 100};
    private static final int[] CTRL_DEFAULT = {128, 4600, 64, 8, 1, 150, 32, 180, 100, 0};
    private static final boolean[] CTRL_AUTO = {false, true, false, false, false, true, false, false, false, true};
    private static final boolean[] CTRL_VALUE = {true, true, true, true, true, true, true, false, true, true};

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private ClientCallBack mCallBack;
    private volatile boolean mConnected;
    private volatile int mStreamId;
    private volatile boolean mFramePending;
    private volatile boolean mSerialOpen;
    private int mFormat = VIDEO_FORMAT_MJPEG;
    private volatile int mWidth = 640, mHeight = 480, mFps = MAX_FPS;
    private final int[] mCtrlValue = new int[10];
    private final boolean[] mCtrlAuto = new boolean[10];

    public CHD_Client() {
        VCtrl_Reset();
    }

    public void setClientCallBack(ClientCallBack callBack) {
        mCallBack = callBack;
    }

    public int setStoragePath(String path) {
        return 0;
    }

    public int connectDevice(String address, String password) {
        if (!sCameraOn || !ADDRESS.equals(address))
            return -1;
        if (!PASSWORD.equals(password))
            return -2;
        mConnected = true;
        return 0;
    }

    public void disconnectDevice() {
        mConnected = false;
        mSerialOpen = false;
        mStreamId++;
    }

    public boolean isConnect() {
        return mConnected;
    }

    public int openVideoStream() {
        if (!mConnected)
            return -1;
        final int id = ++mStreamId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                stream(id);
            }
        }).start();
        return 0;
    }

    private void stream(int id) {
        for (int n = 0; id == mStreamId && mConnected && sCameraOn; n++) {
            if (!mFramePending) {
                int w = mWidth, h = mHeight;
                int[] pixels = new int[w * h];
                Arrays.fill(pixels, 0xFF203848);
                int x = n * 8 % w;
                for (int y = 0; y < h; y++)
                    Arrays.fill(pixels, y * w + x, y * w + Math.min(w, x + 32), 0xFFFFFFFF);
                final Bitmap frame = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
                mFramePending = true;
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        mFramePending = false;
                        if (mConnected && mCallBack != null)
                            mCallBack.videoStreamBitmapCallBack(frame);
                        frame.recycle();
                    }
                });
            }
            try {
                Thread.sleep(1000 / mFps);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public int Video_getFormat() {
        return mFormat;
    }

    public String Video_getStringFormat() {
        return FORMATS[mFormat - 1];
    }

    public int Video_getAbiFormatNum() {
        return FORMATS.length;
    }

    public String Video_getAbiFormat(int index) {
        return FORMATS[index];
    }

    public int Video_setFormat(int format) {
        if (!mConnected || format < 1 || format > FORMATS.length)
            return -1;
        mFormat = format;
        if (!Arrays.asList(RESOLUTIONS[format - 1]).contains(Video_getResolu())) {
            String[] size = RESOLUTIONS[format - 1][0].split("x");
            mWidth = Integer.parseInt(size[0]);
            mHeight = Integer.parseInt(size[1]);
        }
        return 0;
    }

    public String Video_getResolu() {
        return mWidth + "x" + mHeight;
    }

    public int Video_getResoluWidth() {
        return mWidth;
    }

    public int Video_getResoluHeight() {
        return mHeight;
    }

    public int Video_getAbiResoluNum() {
        return RESOLUTIONS[mFormat - 1].length;
    }

    public String Video_getAbiResolu(int index) {
        return RESOLUTIONS[mFormat - 1][index];
    }

    public int Video_setResolu(int width, int height) {
        if (!mConnected || !Arrays.asList(RESOLUTIONS[mFormat - 1]).contains(width + "x" + height))
            return -1;
        mWidth = width;
        mHeight = height;
        return 0;
    }

    /** The frame rate, negative when not connected. */
    public int Video_getFps() {
        return mConnected ? mFps : -1;
    }

    public int Video_getMaxFps() {
        return MAX_FPS;
    }

    public int Video_setFps(int fps) {
        if (!mConnected)
            return -1;
        mFps = Math.max(1, Math.min(MAX_FPS, fps));
        return 0;
    }

    public int VCtrl_getCurValue(int type) {
        return mCtrlValue[type];
    }

    public int VCtrl_getMaxValue(int type) {
        return CTRL_MAX[type];
    }

    public boolean VCtrl_isSupportAutoCtrl(int type) {
        return CTRL_AUTO[type];
    }

    public boolean VCtrl_isAutoCtrl(int type) {
        return mCtrlAuto[type];
    }

    public boolean VCtrl_isSupportValueCtrl(int type) {
        return CTRL_VALUE[type];
    }

    public int VCtrl_setAutoCtrl(int type, int auto) {
        if (!mConnected || !CTRL_AUTO[type])
            return -1;
        mCtrlAuto[type] = auto != 0;
        return 0;
    }

    /** Sets a manual value, kept within the control's range; refused while the control is automatic. */
    public int VCtrl_setCtrlValue(int type, int value) {
        if (!mConnected || !CTRL_VALUE[type] || mCtrlAuto[type])
            return -1;
        mCtrlValue[type] = Math.max(0, Math.min(CTRL_MAX[type], value));
        return 0;
    }

    /** Restores every control's default value, with automatic control on where it is supported. */
    public int VCtrl_Reset() {
        for (int type = 0; type < CTRL_MAX.length; type++) {
            mCtrlValue[type] = CTRL_DEFAULT[type];
            mCtrlAuto[type] = CTRL_AUTO[type];
        }
        return 0;
    }

    public int openSerial() {
        if (!mConnected)
            return -1;
        mSerialOpen = true;
        return 0;
    }

    public int closeSerial() {
        mSerialOpen = false;
        return 0;
    }

    /** The camera's serial port echoes what it is sent, through serialDataCallBack. */
    public int sendSerialData(byte[] data, final int len) {
        if (!mSerialOpen)
            return -1;
        final byte[] echo = Arrays.copyOf(data, len);
        mMain.post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null)
                    mCallBack.serialDataCallBack(len, echo);
            }
        });
        return len;
    }
}
