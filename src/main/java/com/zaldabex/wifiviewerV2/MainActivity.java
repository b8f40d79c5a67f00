/*
 * Runs a live viewer for a networked camera. A local scan refreshes the device list every 2 s and
 * takes the first device's address. A 3 s timer, delivered to a main-thread Handler, connects to
 * that address, watches the frame rate, drops the link after three bad ticks and passes saved
 * files to the media scanner one at a time. Each frame from the CHD_Client callback is copied,
 * gets the optional note text drawn on it, and goes to the StreamView, to a pending snapshot and,
 * while recording, to the TIORecorder. The settings panel mirrors the device's format, resolution,
 * frame rate and image controls: each edit goes to the client and the panel is then re-read from
 * it. The click handlers, the frame callback and the timer handler all share mRecordflag,
 * m_ConnectFlag, isPausing, mFrameCount and m_scanFileQueue.
 */
package com.zaldabex.wifiviewerV2;

import ChirdSdk.Apis.st_DateInfo;
import ChirdSdk.Apis.st_SearchInfo;
import ChirdSdk.CHD_Client;
import ChirdSdk.CHD_LocalScan;
import ChirdSdk.ClientCallBack;
import ChirdSdk.StreamView;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Two sets of controls act on the same client and recorder: the plain buttons (connect, snap,
 * start/stop record, serial), and the image-button toolbar with its settings and device-list
 * panels, which the timer-driven connection logic also relies on.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Created in clientCallBackListener during onCreate; every device query and setting goes
     * through it, so it must exist before any listener or the timer handler runs.
     */
    private CHD_Client mClient;
    /**
     * Polled by mTimeRunnable every 2 s for the devices found on the local network.
     */
    private CHD_LocalScan mScan;

    //ui
    private Button connectButton;
    private Button disconnectButton;
    private Button snapButton;
    private Button startRecordButton;
    private Button stopRecordButton;
    private Button openSerialButton;
    private Button closeSerialButton;
    private Button sendDataButton;
    private TextView recordTextView;
    private TextView recTimeDisplay;
    private ImageView thumbnailImageView;
    private FrameLayout mVideoLayout;                 // 主视频显示视图
    private StreamView mStreamView;                   // 视频显示视图

    private LinearLayout m_ControlBtnLayout;          // 按钮布局
    private ImageButton m_DevScanBtn;                 // 设备搜索按钮
    private ImageButton m_SettingBtn;                 // 设置按钮
    private ImageButton m_PhotoBtn;                   // 拍照按钮
    private ImageButton m_RecordBtn;                  // 录像按钮
    private ImageButton m_FolderBtn;                  // 文件夹按钮
    private ImageButton m_NoteEditBtn;
    private ImageButton m_RecPauseBtn;

    private ListView m_DevScanListView;               // 设备搜索列表
    private LinearLayout m_DevScanLayout;             // 设备搜索布局
    private ScrollView m_SettingScrollView;           // 设置滑动视图
    private Spinner m_FormatSpinner = null;           // 视频格式下拉
    private Spinner m_ResoluSpinner = null;           // 视频分辨率下拉
    private SeekBar m_FpsSeekBar = null;              // 视频帧率滑动条
    private TextView m_MaxfpsTextView = null;         // 视频帧率文本
    private Spinner m_MaxRecSpinner = null;           // 录像最大时长
    private Button m_AdjustResetBtn = null;           // 恢复默认视频参数设置按钮
    private CheckBox m_BrightnessCheckBox = null;     // 视频亮度自动调节
    private SeekBar m_BrightnessSeekBar = null;       // 视频亮度滑动条
    private TextView m_BrightnessTextView = null;     // 视频亮度文本
    private CheckBox m_WhiteBalanceCheckBox = null;   // 视频白平衡自动调节
    private SeekBar m_WhiteBalanceSeekBar = null;     // 视频白平衡滑动条
    private TextView m_WhiteBalanceTextView = null;   // 视频白平衡文本
    private CheckBox m_SaturationCheckBox = null;     // 视频饱和度自动调节
    private SeekBar m_SaturationSeekBar = null;       // 视频饱和度滑动条
    private TextView m_SaturationTextView = null;     // 视频饱和度文本
    private CheckBox m_SharpnessCheckBox = null;      // 视频清晰度自动调节
    private SeekBar m_SharpnessSeekBar = null;        // 视频清晰度滑动条
    private TextView m_SharpnessTextView = null;      // 视频清晰度文本
    private CheckBox m_BackLightCheckBox = null;      // 视频背光自动调节
    private SeekBar m_BackLightSeekBar = null;        // 视频背光滑动条
    private TextView m_BackLightTextView = null;      // 视频背光文本
    private CheckBox m_ExposureCheckBox = null;       // 视频曝光自动调节
    private SeekBar m_ExposureSeekBar = null;         // 视频曝光滑动条
    private TextView m_ExposureTextView = null;       // 视频曝光文本
    private CheckBox m_ContrastCheckBox = null;       // 视频对比度自动调节
    private SeekBar m_ContrastSeekBar = null;         // 视频对比度滑动条
    private TextView m_ContrastTextView = null;       // 视频对比度文本
    private CheckBox m_HueCheckBox = null;            // 视频色度自动调节
    private SeekBar m_HueSeekBar = null;              // 视频色度滑动条
    private TextView m_HueTextView = null;            // 视频色度文本
    private CheckBox m_GammaCheckBox = null;          // 视频伽马自动调节
    private SeekBar m_GammaSeekBar = null;            // 视频伽马滑动条
    private TextView m_GammaTextView = null;          // 视频伽马文本
    private CheckBox m_GainCheckBox = null;           // 视频增益自动调节
    private SeekBar m_GainSeekBar = null;             // 视频增益滑动条
    private TextView m_GainTextView = null;           // 视频增益文本

    /**
     * Each list backs the ArrayAdapter of the same name built in initViewID, so clearing or adding
     * here changes what the spinner offers; the format and resolution lists keep the device's
     * current value at position 0.
     */
    private List<String> m_FormatList = new ArrayList<String>();
    private List<String> m_ResoluList = new ArrayList<String>();
    private List<String> m_FpsList    = new ArrayList<String>();
    /**
     * Holds four fixed entries; entry i stands for (i + 1) * 15 minutes, which is how both the
     * spinner listener and the saved ini value map to seconds.
     */
    private List<String> m_MaxRecList = new ArrayList<String>();
    /**
     * Flipped by the device-scan button so that repeated taps open and close the device list.
     */
    public  boolean m_DevScanFlag = false;
    private boolean m_SettingFlag = false;
    private boolean m_RecordFlag = false;
    /**
     * True while a recording is paused; a stop first resumes the recorder and clears this flag.
     */
    private boolean m_RecPauseFlag = false;
    /**
     * Set by playSnapMusic and cleared 3.5 s later by snapRelease; while true, the photo button
     * ignores further taps.
     */
    public boolean mSnapMusicPlaying = false;
    public boolean m_PhotoFlag = false;

    private ArrayAdapter<String> m_FormatAdapter;
    private ArrayAdapter<String> m_ResoluAdapter;
    private ArrayAdapter<String> m_FpsAdapter;
    private ArrayAdapter<String> m_MaxRecAdapter;
    /**
     * The maximum recording length in seconds, such as 1800 for the "30 min" entry, handed to
     * mRecord.setMaxRecordTime.
     */
    private int m_MaxRecTime;

    /**
     * Created at the end of onCreate; it posts snapRelease 3.5 s after each shutter sound starts.
     */
    private android.os.Handler hSnapDelay;
    /**
     * Undoes playSnapMusic: it re-enables the photo button, releases the MediaPlayer made for that
     * shot and allows the next snapshot.
     */
    private Runnable snapRelease = new Runnable() {
        @Override
        public void run() {
            m_PhotoBtn.setEnabled(true);
            music.release();
            mSnapMusicPlaying = false;
        }
    };

    /**
     * Text colour for the note overlay, replaced by the colour NoteEditor returns; starts fully
     * opaque.
     */
    private int mNoteColor = Color.argb(0xff, 0xff, 0x17, 0x00);
    /**
     * Note text drawn onto every frame; the overlay is drawn only when this is non-empty, and
     * onActivityResult replaces it.
     */
    private String mNoteString = "";

    /**
     * Address passed to connectDevice; each 2 s scan overwrites it with the first found device's
     * address, if any.
     */
    private String mAddress = "192.168.100.254";
    private String mPasswd = "chird";
    /**
     * One-shot request: the photo and snap buttons set it, and the next frame callback clears it
     * and saves that frame.
     */
    private boolean mSnapReuest = false;

    /**
     * Posts mTimeRunnable to itself every 2 s; onDestroy removes it.
     */
    private Handler mTimeHandler;
    private Runnable mTimeRunnable;

    /**
     * Built in onCreate at 640x480 and 30 fps, then kept in step with the resolution, frame rate
     * and time limit chosen in the settings; it receives frames only while mRecordflag is true.
     */
    private TIORecorder mRecord;
    /**
     * Path of the file being recorded; it is queued for the media scanner when recording stops by
     * hand or on the auto-stop callback.
     */
    private String mRecordFileName;
    /**
     * Gates whether frames go to the recorder; both the toolbar record button and the plain
     * start/stop buttons change it, and it blocks the folder and note buttons while set.
     */
    private boolean mRecordflag = false;
    /**
     * Set in onPause and cleared in onResume; while true, frames are not shown and the timer
     * counts toward dropping the connection.
     */
    private boolean isPausing = false;
    /**
     * A new player is created for each snapshot and released by snapRelease.
     */
    private MediaPlayer music;
    /**
     * Receives the empty messages the Timer thread sends every 3 s, so the connection and
     * file-scan work runs on the main thread.
     */
    private Handler m_DevScanTimerHandler;
    private Timer m_DevScanTimer;

    /**
     * Set only by the timer handler after a successful connect and cleared on a drop; the toolbar
     * buttons check it before any device action.
     */
    private boolean   m_ConnectFlag = false;

    /**
     * Filled by devscan_list_fill up to the device count, or to 8 with blank strings past the
     * count.
     */
    private String[]  m_ipaddr = new String[50];   //保存地址的数组
    private FileHelper m_file_helper;
    /**
     * Paths of saved snapshots and recordings waiting for the media scan; the timer handler takes
     * one per tick, and only when m_file_helper is not busy.
     */
    private Queue<String> m_scanFileQueue;
    private TIORecorderCallback recCallback;

    /**
     * Selectors for menu_select; each opens one panel or highlights one toolbar button, and
     * CHD_MENU_NONE closes all panels.
     */
    public static final int CHD_MENU_NONE = 0;
    public static final int CHD_MENU_DEVSCAN = 1;
    public static final int CHD_MENU_SETTING = 2;
    public static final int CHD_MENU_RECORD = 3;

    /**
     * Counts frames since the last connected timer tick (about 3 s); frames are counted even while
     * paused, and the handler resets the count to 0 on each connected tick.
     */
    private int mFrameCount = 0;
    /**
     * Consecutive bad or paused ticks; three in a row, roughly 9 s, drop the connection.
     */
    private int mConnectTimeout = 0;
    /**
     * Last resolution read from the device in video_resolu_fill and also passed to the recorder.
     */
    private int currentWidth;
    private int currentHeight;

    /**
     * Used for the recorder's start size, the stream size set on connect and the blank frame
     * shown on connection loss.
     */
    private final int DEFAULT_WIDTH = 640;
    private final int DEFAULT_HEIGHT = 480;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar is hidden and the screen kept on, so the live view fills the window and
        // does not dim.
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_main);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        mVideoLayout          = (FrameLayout) findViewById( R.id.VideoLayout );
        // The stream view is created in code and added to the video FrameLayout, so the frame
        // callback has a view to draw into.
        mStreamView           = new StreamView( this,  null);
        mVideoLayout.addView(mStreamView);

        connectButton = (Button) findViewById(R.id.connectButton);
        disconnectButton = (Button) findViewById(R.id.disconnectButton);
        snapButton = (Button) findViewById(R.id.snapButton);
        startRecordButton = (Button) findViewById(R.id.startRecordButton);
        stopRecordButton = (Button) findViewById(R.id.stopRecordButton);
        recordTextView = (TextView) findViewById(R.id.recordTextView);
        openSerialButton = (Button) findViewById(R.id.openSerialButton);
        closeSerialButton = (Button) findViewById(R.id.closeSerialButton);
        sendDataButton = (Button) findViewById(R.id.sendDataButton);
        thumbnailImageView = (ImageView) findViewById(R.id.thumbnailImageView);

        // The 2 s scan's first run comes 2 s later, after initViewID below has found
        // m_DevScanListView, which devscan_list_fill needs.
        locanScanListener();//监听服务
        // mClient is created here, before the click listeners and the settings fill methods that
        // call it.
        clientCallBackListener();
        viewOnClickListener();
        // The recorder must exist before initViewID, which sets its maximum recording time from
        // the saved value.
        mRecord = new TIORecorder(DEFAULT_WIDTH,DEFAULT_HEIGHT,30);

        initViewID();
        video_param_clicklistern();
        video_ctrl_autoclicklistern();
        btn_clicklistern();
        video_ctrl_manualclicklistern();

        // Starts the 3 s timer; its first tick comes 3 s later, after m_file_helper and
        // m_scanFileQueue at the end of this method have been created.
        device_scan();
        hSnapDelay = new Handler();

        // The recorder reports the elapsed seconds and its auto-stop through this callback.
        recCallback = new TIORecorderCallback() {
            @Override
            public int recordTimerCallback(int recordSecond) {

                // The elapsed seconds are shown as mm:ss. For example, 125 s is shown as "02:05".
                String minute = String.format("%02d", (recordSecond / 60) % 60);
                String second = String.format("%02d", recordSecond % 60);
                String msg = minute + ":" + second;
                Log.d("test", "recordTimerCallback: " + msg);

                recTimeDisplay.setText(msg);

                return 0;
            }

            @Override
            public void recordAutoStopCallback(int reason) {
                // Only reason 1 is handled, and it restores the idle recording UI the same way a
                // stop by hand does; other reasons are ignored.
                switch (reason) {
                    case 1:
                        menu_select(CHD_MENU_NONE);
                        recTimeDisplay.setVisibility(View.INVISIBLE);
                        m_RecordBtn.setBackgroundResource(R.drawable.record_false);
                        m_RecPauseBtn.setVisibility(View.GONE);
                        mRecordflag = false;
                        // As after a stop by hand: the file goes to the media scanner and the
                        // settings are unlocked.
                        m_scanFileQueue.add(mRecordFileName);
                        m_FormatSpinner.setEnabled(true);
                        m_MaxRecSpinner.setEnabled(true);
                        m_ResoluSpinner.setEnabled(true);
                        m_FpsSeekBar.setEnabled(true);
                        break;
                    default:break;
                }
            }
        };

        mRecord.setCallback(recCallback);

        // Storage and audio permissions are checked one by one, and only the ones not yet granted
        // are requested together.
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
        };
        List<String> mpermissionList = new ArrayList<String>();
        mpermissionList.clear();

        //逐个判断是否还有未通过的权限
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this,permissions[i])!= PackageManager.PERMISSION_GRANTED)
                mpermissionList.add(permissions[i]);
        }

        //申请权限
        if (!mpermissionList.isEmpty()){
            // Request code 1 is the case that onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(this,mpermissionList.toArray(new String[mpermissionList.size()]),1);
        }

        // The helper gets the application context and does the media scans for queued files; the
        // queue it drains is created on the next line.
        m_file_helper = new FileHelper();
        m_file_helper.passAppContext(getApplicationContext());
        m_scanFileQueue = new LinkedList<String>();
    }

    /**
     * Finds the toolbar, panel and settings views and binds the four spinner adapters. It then
     * restores the maximum recording time from the app's private file, so the spinner and the
     * recorder start on the saved choice.
     */
    private void initViewID(){
        m_ControlBtnLayout = (LinearLayout) this.findViewById(R.id.ControlBtnLayout);   // 按钮布局
        m_ControlBtnLayout.setVisibility(View.VISIBLE);
        m_DevScanBtn = (ImageButton) this.findViewById(R.id.DevScanBtn);                // 设备搜索按钮
        m_SettingBtn = (ImageButton) this.findViewById(R.id.SettingBtn);                // 设置按钮
        m_PhotoBtn   = (ImageButton) this.findViewById(R.id.PhotoBtn);                  // 拍照按钮
        m_RecordBtn  = (ImageButton) this.findViewById(R.id.RecordBtn);                 // 录像按钮
        m_FolderBtn   = (ImageButton) this.findViewById(R.id.FolderBtn);
        m_NoteEditBtn = (ImageButton) this.findViewById(R.id.NoteEditBtn);
        m_RecPauseBtn = (ImageButton) this.findViewById(R.id.RecPauseBtn);

        m_DevScanListView = (ListView) this.findViewById(R.id.DevScanListView);         // 设备搜索列表
        m_DevScanLayout   = (LinearLayout) this.findViewById(R.id.DevScanLayout);       // 设备搜索布局
        m_SettingScrollView = (ScrollView) this.findViewById(R.id.SettingScrollView);   // 设置滑动视图

        m_FormatSpinner = (Spinner)this.findViewById(R.id.Video_FormatSpinner);         // 视频格式
        m_ResoluSpinner = (Spinner)this.findViewById(R.id.Video_ResoluSpinner);         // 视频分辨率
        m_FpsSeekBar    = (SeekBar)this.findViewById(R.id.Video_FpsSeekBar);            // 视频帧率
        m_MaxfpsTextView= (TextView) this.findViewById(R.id.Video_MaxfpsTextView);
        m_MaxRecSpinner = (Spinner)this.findViewById(R.id.REC_MaxTimeSpinner);          // 录像时长设置
        m_AdjustResetBtn = (Button)this.findViewById(R.id.Video_AdjustResetBtn);        // 恢复默认视频参数设置按钮

        m_BrightnessCheckBox = (CheckBox)this.findViewById(R.id.Video_BrightnessCheckBox);      // 亮度
        m_BrightnessSeekBar  = (SeekBar) this.findViewById(R.id.Video_BrightnessSeekBar);
        m_BrightnessTextView  = (TextView) this.findViewById(R.id.Video_BrightnessTextView);

        m_WhiteBalanceCheckBox = (CheckBox) this.findViewById(R.id.Video_WhiteBalanceCheckBox);  // 白平衡
        m_WhiteBalanceSeekBar  = (SeekBar) this.findViewById(R.id.Video_WhiteBalanceSeekBar);
        m_WhiteBalanceTextView = (TextView) this.findViewById(R.id.Video_WhiteBalanceTextView);

        m_SaturationCheckBox = (CheckBox) this.findViewById(R.id.Video_SaturationCheckBox);  // 饱和度
        m_SaturationSeekBar  = (SeekBar) this.findViewById(R.id.Video_SaturationSeekBar);
        m_SaturationTextView = (TextView) this.findViewById(R.id.Video_SaturationTextView);

        m_SharpnessCheckBox = (CheckBox) this.findViewById(R.id.Video_SharpnessCheckBox);   // 清晰度
        m_SharpnessSeekBar  = (SeekBar) this.findViewById(R.id.Video_SharpnessSeekBar);
        m_SharpnessTextView = (TextView) this.findViewById(R.id.Video_SharpnessTextView);

        m_BackLightCheckBox = (CheckBox) this.findViewById(R.id.Video_BackLightCheckBox);   // 背光
        m_BackLightSeekBar  = (SeekBar) this.findViewById(R.id.Video_BackLightSeekBar);
        m_BackLightTextView = (TextView) this.findViewById(R.id.Video_BackLightTextView);

        m_ExposureCheckBox = (CheckBox) this.findViewById(R.id.Video_ExposureCheckBox);     // 曝光
        m_ExposureSeekBar  = (SeekBar) this.findViewById(R.id.Video_ExposureSeekBar);
        m_ExposureTextView = (TextView) this.findViewById(R.id.Video_ExposureTextView);

        m_ContrastCheckBox = (CheckBox) this.findViewById(R.id.Video_ContrastCheckBox);     // 对比度
        m_ContrastSeekBar  = (SeekBar) this.findViewById(R.id.Video_ContrastSeekBar);
        m_ContrastTextView = (TextView) this.findViewById(R.id.Video_ContrastTextView);

        m_HueCheckBox = (CheckBox) this.findViewById(R.id.Video_HueCheckBox);   // 色度
        m_HueSeekBar  = (SeekBar) this.findViewById(R.id.Video_HueSeekBar);
        m_HueTextView = (TextView) this.findViewById(R.id.Video_HueTextView);

        m_GammaCheckBox = (CheckBox) this.findViewById(R.id.Video_GammaCheckBox);   // 伽马
        m_GammaSeekBar  = (SeekBar) this.findViewById(R.id.Video_GammaSeekBar);
        m_GammaTextView = (TextView) this.findViewById(R.id.Video_GammaTextView);

        m_GainCheckBox = (CheckBox) this.findViewById(R.id.Video_GainCheckBox);   // 增益
        m_GainSeekBar  = (SeekBar) this.findViewById(R.id.Video_GainSeekBar);
        m_GainTextView = (TextView) this.findViewById(R.id.Video_GainTextView);

        // Each adapter wraps its backing list, so the fill methods can clear and refill the lists
        // and then set the adapter again.
        m_FormatAdapter = new ArrayAdapter<String>(MainActivity.this,android.R.layout.simple_spinner_item, m_FormatList);
        m_ResoluAdapter = new ArrayAdapter<String>(MainActivity.this,android.R.layout.simple_spinner_item, m_ResoluList);
        m_FpsAdapter    = new ArrayAdapter<String>(MainActivity.this,android.R.layout.simple_spinner_item, m_FpsList);
        m_MaxRecAdapter = new ArrayAdapter<String>(MainActivity.this,android.R.layout.simple_spinner_item, m_MaxRecList);

        m_MaxRecList.clear();
        m_MaxRecList.add("15 min");
        m_MaxRecList.add("30 min");
        m_MaxRecList.add("45 min");
        m_MaxRecList.add("60 min");
        m_MaxRecSpinner.setAdapter(m_MaxRecAdapter);

        // readDataFromFile returns an empty string when the file cannot be opened, and that case
        // writes the 30-minute default.
        String recDuration = readDataFromFile("MaxRECTime.ini");
        if (recDuration.equals("")){
            // Index 1 is "30 min", matching the 1800 s written below.
            m_MaxRecSpinner.setSelection(1);
            m_MaxRecTime = 30 * 60;
            writeDataToFile("MaxRECTime.ini", "1800");
        }
        else{
            m_MaxRecTime = Integer.parseInt(recDuration);
            // Saved seconds map back to a spinner index: 2700 / 900 - 1 = 2, the "45 min" entry.
            m_MaxRecSpinner.setSelection(m_MaxRecTime / 900 - 1);
        }
        mRecord.setMaxRecordTime(m_MaxRecTime);

        // Looked up last; the recorder callback writes the mm:ss time into it.
        recTimeDisplay = (TextView) findViewById(R.id.recordTimeText);

    }

    /**
     * Wires the toolbar. Scan and settings toggle their panels; photo asks the next frame to be
     * saved; record starts or stops the recorder and locks the video settings; folder and note
     * open other activities; pause toggles the recorder's pause.
     */
    private void btn_clicklistern(){
        m_DevScanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped before menu_select, so a second tap closes the device list.
                m_DevScanFlag = !m_DevScanFlag;
                if(m_DevScanFlag)
                    menu_select(CHD_MENU_DEVSCAN);
                else
                    menu_select(CHD_MENU_NONE);
            }

        });

        m_SettingBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Settings open only after the timer handler has connected, because the panel is
                // filled from the device.
                if (!m_ConnectFlag) {
                    Toast.makeText(getApplicationContext(), "Please connect first!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if( m_ConnectFlag == false){
                    Toast.makeText(getApplicationContext(), "Please connect first!", Toast.LENGTH_SHORT).show();
                }else{
                    m_SettingFlag = !m_SettingFlag;
                    if(m_SettingFlag)
                        menu_select(CHD_MENU_SETTING);
                    else
                        menu_select(CHD_MENU_NONE);
                 }
            }
        });

        m_PhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!m_ConnectFlag) {
                    Toast.makeText(getApplicationContext(), "Please connect first!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // While the shutter sound from an earlier tap is playing, the tap is ignored, so
                // at most one snapshot is queued every 3.5 s.
                if (!mSnapMusicPlaying) {
                    mSnapReuest = true;
                    playSnapMusic();
                    Toast.makeText(getApplicationContext(), "Saving Picture...",Toast.LENGTH_LONG).show();
                }

            }
        });

        m_RecordBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!m_ConnectFlag) {
                    Toast.makeText(getApplicationContext(), "Please connect first!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The recorder is started only when the device is sending MJPEG; other formats are
                // rejected before the flag changes.
                if (mClient.Video_getFormat() != CHD_Client.VIDEO_FORMAT_MJPEG) {
                    Toast.makeText(getApplicationContext(), "Video format error!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The same button starts and stops recording, depending on the flipped flag.
                mRecordflag = !mRecordflag;

                if (mRecordflag) {
                    String path = Environment.getExternalStorageDirectory().toString();
                    // Recordings go to WiFiViewer/record on external storage, named by the local
                    // time as yyyyMMdd_HHmmss.mp4.
                    File folder = new File(path + "/WiFiViewer/record");
                    folder.mkdirs();
                    String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4";
                    mRecordFileName = folder.getPath() + File.separator + fileName;
                    Log.d("test", "record: " + folder.getPath() + File.separator + fileName);

                    recTimeDisplay.setText("00:00");
                    recTimeDisplay.setVisibility(View.VISIBLE);
                    // The path is handed to the recorder after the mm:ss display is reset to 00:00
                    // and shown.
                    mRecord.recordStart(folder.getPath() + File.separator + fileName);


                    m_RecordBtn.setBackgroundResource(R.drawable.record_true);
                    m_RecPauseBtn.setBackgroundResource(R.drawable.pause_false);
                    m_RecPauseBtn.setVisibility(View.VISIBLE);
                    // Format, time limit, resolution and frame rate are locked while recording, so
                    // the recorder's settings cannot change mid-file.
                    m_FormatSpinner.setEnabled(false);
                    m_MaxRecSpinner.setEnabled(false);
                    m_ResoluSpinner.setEnabled(false);
                    m_FpsSeekBar.setEnabled(false);
                } else {

                    // A paused recording is resumed before recordEnd, and the pause flag is
                    // cleared so the next recording starts unpaused.
                    if (m_RecPauseFlag) {
                        m_RecPauseFlag = false;
                        mRecord.recordResume();
                    }
                    menu_select(CHD_MENU_NONE);

                    // menu_select(CHD_MENU_NONE) runs before this and resets the record button
                    // image along with the panels.
                    mRecord.recordEnd();

                    recTimeDisplay.setVisibility(View.INVISIBLE);
                    m_RecordBtn.setBackgroundResource(R.drawable.record_false);
                    m_RecPauseBtn.setVisibility(View.GONE);
                    // The finished file waits in the queue until a later timer tick finds the
                    // helper idle and scans it.
                    m_scanFileQueue.add(mRecordFileName);
                    m_FormatSpinner.setEnabled(true);
                    m_MaxRecSpinner.setEnabled(true);
                    m_ResoluSpinner.setEnabled(true);
                    m_FpsSeekBar.setEnabled(true);
                }
            }
        });

        m_FolderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Browsing is blocked while recording.
                if (mRecordflag) {
                    Toast.makeText(getApplicationContext(), "Please stop recording first!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The folder activity gets the WiFiViewer root in the "filepath" extra, so it can
                // reach both the snap and the record folders.
                String savePath = Environment.getExternalStorageDirectory().toString() + File.separator + "WiFiViewer/";
                Intent intent = new Intent();
                intent.putExtra("filepath",savePath);
                intent.setClass(MainActivity.this, folder.class);
                startActivity(intent);
            }
        });

        m_NoteEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRecordflag) {
                    Toast.makeText(getApplicationContext(), "Please stop recording first!", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent();
                Bundle note = new Bundle();

                note.putInt("color", mNoteColor);
                note.putString("note", mNoteString);

                intent.putExtras(note);
                intent.setClass(MainActivity.this, NoteEditor.class);
                // The editor gets the current note and colour; onActivityResult takes the new ones
                // back only when the result code is 9999.
                startActivityForResult(intent, 9999);
            }
        });

        m_RecPauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag and the button image flip together, and the recorder is paused or
                // resumed to match.
                if (!m_RecPauseFlag) {
                    m_RecPauseFlag = true;
                    m_RecPauseBtn.setBackgroundResource(R.drawable.rec_resume_true);
                    mRecord.recordPause();
                }
                else{
                    m_RecPauseFlag = false;
                    m_RecPauseBtn.setBackgroundResource(R.drawable.pause_false);
                    mRecord.recordResume();
                }
            }
        });
    }

    /**
     * Rebuilds the format list with the device's current format first and then each other format
     * from the device's list. A value equal to the current format is skipped, so it is not listed
     * twice. Always returns 0.
     */
    private int video_format_fill(){
        String format =  mClient.Video_getStringFormat();

        m_FormatList.clear();
        m_FormatList.add(format);
        // Setting the adapter before the loop is fine, because the adapter holds m_FormatList
        // itself and sees the entries added below.
        m_FormatSpinner.setAdapter(m_FormatAdapter);

        int abifrmt_num = mClient.Video_getAbiFormatNum();
        for(int i = 0; i < abifrmt_num;i++) {
            String tmp_format = mClient.Video_getAbiFormat(i);
            if (!format.equals(tmp_format)){
                m_FormatList.add(tmp_format);
            }
        }
        return 0;
    }

    /**
     * Reads the current resolution string and its width and height, passes the size to the
     * recorder, and rebuilds the resolution list the same way as the format list: current value
     * first, no repeats. Always returns 0.
     */
    private int video_resolu_fill(){
        String resolu = mClient.Video_getResolu();

        this.currentWidth = mClient.Video_getResoluWidth();   // 获取当前分辨率
        this.currentHeight = mClient.Video_getResoluHeight();
        // Keeps the recorder's frame size equal to what the device sends.
        this.mRecord.setResolution(currentWidth, currentHeight);

        m_ResoluList.clear();
        m_ResoluList.add(resolu);
        m_ResoluSpinner.setAdapter(m_ResoluAdapter);

        int abiresolu_num = mClient.Video_getAbiResoluNum();
        for(int i = 0; i < abiresolu_num;i++) {
            String tmp_resolu = mClient.Video_getAbiResolu(i);
            if (!resolu.equals(tmp_resolu)){
                m_ResoluList.add(tmp_resolu);
            }
        }
        return 0;
    }

    /**
     * Mirrors ten image controls from the device into the panel. For each one it sets the value
     * text, the seek bar's maximum and position, whether the auto box is enabled and checked, and
     * whether the seek bar can be moved. Each edit listener calls it afterwards, so the panel
     * shows what the device actually holds.
     */
    private int video_ctrl_fillall(){
        int value;

        value = mClient.VCtrl_getCurValue(CHD_Client.VIDEO_CTRL_TYPE_BRIGHTNESS);
        m_BrightnessTextView.setText(Integer.toString(value));
        m_BrightnessSeekBar.setMax(mClient.VCtrl_getMaxValue(CHD_Client.VIDEO_CTRL_TYPE_BRIGHTNESS));
        // setProgress also fires the seek bar's onProgressChanged, which only rewrites the same
        // value text.
        m_BrightnessSeekBar.setProgress(value);
        m_BrightnessCheckBox.setEnabled(mClient.VCtrl_isSupportAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_BRIGHTNESS));
        // setChecked fires the auto listener only when the box state changes; that listener sends
        // the state back to the device and calls this method again.
        m_BrightnessCheckBox.setChecked(mClient.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_BRIGHTNESS));
        // The slider is usable only when the control supports manual values and is not in auto
        // mode; in every other case it is disabled.
        if( mClient.VCtrl_isSupportValueCtrl(CHD_Client.VIDEO_CTRL_TYPE_BRIGHTNESS)
                && !mClient.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_BRIGHTNESS)){
            m_BrightnessSeekBar.setEnabled(true);
        }else{
            m_BrightnessSeekBar.setEnabled(false);
        }

        value = mClient.VCtrl_getCurValue(CHD_Client.VIDEO_CTRL_TYPE_WHITE_BALANCE);
        m_WhiteBalanceTextView.setText(Integer.toString(value));
        m_WhiteBalanceSeekBar.setMax(mClient.VCtrl_getMaxValue(CHD_Client.VIDEO_CTRL_TYPE_WHITE_BALANCE));
        m_WhiteBalanceSeekBar.setProgress(value);
        m_WhiteBalanceCheckBox.setEnabled(mClient.VCtrl_isSupportAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_WHITE_BALANCE));
        m_WhiteBalanceCheckBox.setChecked(mClient.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_WHITE_BALANCE));
        if( mClient.VCtrl_isSupportValueCtrl(CHD_Client.VIDEO_CTRL_TYPE_WHITE_BALANCE)
                && !mClient.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_WHITE_BALANCE)){
            m_WhiteBalanceSeekBar.setEnabled(true);
        }else{
            m_WhiteBalanceSeekBar.setEnabled(false);
        }

        value = mClient.VCtrl_getCurValue(CHD_Client.VIDEO_CTRL_TYPE_SATURATION);
        m_SaturationTextView.setText(Integer.toString(value));
        m_SaturationSeekBar.setMax(mClient.VCtrl_getMaxValue(CHD_Client.VIDEO_CTRL_TYPE_SATURATION));
        m_SaturationSeekBar.setProgress(value);
        m_SaturationCheckBox.setEnabled(mClient.VCtrl_isSupportAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_SATURATION));
        m_SaturationCheckBox.setChecked(mClient.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_SATURATION));
        if( mClient.VCtrl_isSupportValueCtrl(CHD_Client.VIDEO_CTRL_TYPE_SATURATION)
                && !mClient.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_SATURATION)){
            m_SaturationSeekBar.setEnabled(true);
        }else{
            m_SaturationSeekBar.setEnabled(false);
        }

        value = mClient.VCtrl_getCurValue(CHD_Client.VIDEO_CTRL_TYPE_SHARPNESS);
        m_SharpnessTextView.setText(Integer.toString(value));
        m_SharpnessSeekBar.setMax(mClient.VCtrl_getMaxValue(CHD_Client.VIDEO_CTRL_TYPE_SHARPNESS));
        m_SharpnessSeekBar.setProgress(value);
        m_SharpnessCheckBox.setEnabled(mClient.VCtrl_isSupportAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_SHARPNESS));
        m_SharpnessCheckBox.setChecked(mClient.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_SHARPNESS));
        if( mClient.VCtrl_isSupportValueCtrl(CHD_Client.VIDEO_CTRL_TYPE_SHARPNESS)
                && !mClient.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_SHARPNESS)){
            m_SharpnessSeekBar.setEnabled(true);
        }else{
            m_SharpnessSeekBar.setEnabled(false);
        }

        value = mClient.VCtrl_getCurValue(CHD_Client.VIDEO_CTRL_TYPE_BACKLIGH);
        m_BackLightTextView.setText(Integer.toString(value));
        m_BackLightSeekBar.setMax(mClient.VCtrl_getMaxValue(CHD_Client.VIDEO_CTRL_TYPE_BACKLIGH));
        m_BackLightSeekBar.setProgress(value);
        m_BackLightCheckBox.setEnabled(mClient.VCtrl_isSupportAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_BACKLIGH));
        m_BackLightCheckBox.setChecked(mClient.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_BACKLIGH));
        if( mClient.VCtrl_isSupportValueCtrl(CHD_Client.VIDEO_CTRL_TYPE_BACKLIGH)
                && !mClient.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_BACKLIGH)){
            m_BackLightSeekBar.setEnabled(true);
        }else{
            m_BackLightSeekBar.setEnabled(false);
        }

        value = mClient.VCtrl_getCurValue(CHD_Client.VIDEO_CTRL_TYPE_EXPOSURE);
        m_ExposureTextView.setText(Integer.toString(value));
        m_ExposureSeekBar.setMax(mClient.VCtrl_getMaxValue(CHD_Client.VIDEO_CTRL_TYPE_EXPOSURE));
        m_ExposureSeekBar.setProgress(value);
        m_ExposureCheckBox.setEnabled(mClient.VCtrl_isSupportAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_EXPOSURE));
        m_ExposureCheckBox.setChecked(mClient.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_EXPOSURE));
        if( mClient.VCtrl_isSupportValueCtrl(CHD_Client.VIDEO_CTRL_TYPE_EXPOSURE)
                && !mClient.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_EXPOSURE)){
            m_ExposureSeekBar.setEnabled(true);
        }else{
            m_ExposureSeekBar.setEnabled(false);
        }

        value = mClient.VCtrl_getCurValue(CHD_Client.VIDEO_CTRL_TYPE_CONTRAST);
        m_ContrastTextView.setText(Integer.toString(value));
        m_ContrastSeekBar.setMax(mClient.VCtrl_getMaxValue(CHD_Client.VIDEO_CTRL_TYPE_CONTRAST));
        m_ContrastSeekBar.setProgress(value);
        m_ContrastCheckBox.setEnabled(mClient.VCtrl_isSupportAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_CONTRAST));
        m_ContrastCheckBox.setChecked(mClient.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_CONTRAST));
        if( mClient.VCtrl_isSupportValueCtrl(CHD_Client.VIDEO_CTRL_TYPE_CONTRAST)
                && !mClient.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_CONTRAST)){
            m_ContrastSeekBar.setEnabled(true);
        }else{
            m_ContrastSeekBar.setEnabled(false);
        }

        value = mClient.VCtrl_getCurValue(CHD_Client.VIDEO_CTRL_TYPE_HUE);
        m_HueTextView.setText(Integer.toString(value));
        m_HueSeekBar.setMax(mClient.VCtrl_getMaxValue(CHD_Client.VIDEO_CTRL_TYPE_HUE));
        m_HueSeekBar.setProgress(value);
        m_HueCheckBox.setEnabled(mClient.VCtrl_isSupportAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_HUE));
        m_HueCheckBox.setChecked(mClient.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_HUE));
        if( mClient.VCtrl_isSupportValueCtrl(CHD_Client.VIDEO_CTRL_TYPE_HUE)
                && !mClient.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_HUE)){
            m_HueSeekBar.setEnabled(true);
        }else{
            m_HueSeekBar.setEnabled(false);
        }

        value = mClient.VCtrl_getCurValue(CHD_Client.VIDEO_CTRL_TYPE_GAMMA);
        m_GammaTextView.setText(Integer.toString(value));
        m_GammaSeekBar.setMax(mClient.VCtrl_getMaxValue(CHD_Client.VIDEO_CTRL_TYPE_GAMMA));
        m_GammaSeekBar.setProgress(value);
        m_GammaCheckBox.setEnabled(mClient.VCtrl_isSupportAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_GAMMA));
        m_GammaCheckBox.setChecked(mClient.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_GAMMA));
        if( mClient.VCtrl_isSupportValueCtrl(CHD_Client.VIDEO_CTRL_TYPE_GAMMA)
                && !mClient.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_GAMMA)){
            m_GammaSeekBar.setEnabled(true);
        }else{
            m_GammaSeekBar.setEnabled(false);
        }

        value = mClient.VCtrl_getCurValue(CHD_Client.VIDEO_CTRL_TYPE_GAIN);
        m_GainTextView.setText(Integer.toString(value));
        m_GainSeekBar.setMax(mClient.VCtrl_getMaxValue(CHD_Client.VIDEO_CTRL_TYPE_GAIN));
        m_GainSeekBar.setProgress(value);
        m_GainCheckBox.setEnabled(mClient.VCtrl_isSupportAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_GAIN));
        m_GainCheckBox.setChecked(mClient.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_GAIN));
        if( mClient.VCtrl_isSupportValueCtrl(CHD_Client.VIDEO_CTRL_TYPE_GAIN)
                && !mClient.VCtrl_isAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_GAIN)){
            m_GainSeekBar.setEnabled(true);
        }else{
            m_GainSeekBar.setEnabled(false);
        }

        return 0;
    }

    /**
     * Wires the format, resolution, frame-rate and time-limit controls, each sending the choice to
     * the client and, where it applies, to the recorder.
     */
    public void video_param_clicklistern(){
        m_FormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                String format = adapterView.getItemAtPosition(pos).toString();

                // Only the three known labels map to a format code; any other label returns
                // without changing the device.
                int formatCode = 0;
                if(format.equals("YUYV")){
                    formatCode = 1;
                }else if(format.equals("JPEG")){
                    formatCode = CHD_Client.VIDEO_FORMAT_MJPEG;
                }else if(format.equals("H264")){
                    formatCode = 3;
                }else{
                    return;
                }
                mClient.Video_setFormat(formatCode);
                // The resolution list is refilled after a format change, because it is read back
                // from the device.
                video_resolu_fill();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        m_ResoluSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                String resolu = adapterView.getItemAtPosition(pos).toString();

                // The label is split at the first 'x': "1280x720" gives x = 4, width 1280 and
                // height 720. A label with no 'x', or one starting with it, changes nothing but
                // still refreshes the frame-rate controls below.
                int x = resolu.indexOf('x');
                if (x > 0) {
                    String xval = resolu.substring(0, x);
                    int width = Integer.parseInt(xval);
                    String yval = resolu.substring(x + 1);
                    int height = Integer.parseInt(yval);

                    mClient.Video_setResolu(width, height);
                    // The recorder gets the same size as the device, so recorded frames match the
                    // stream.
                    mRecord.setResolution(width, height);
                }

                // After a change, the frame-rate slider's maximum and position are re-read from
                // the device.
                int fps     = mClient.Video_getFps();

                m_FpsSeekBar.setMax(mClient.Video_getMaxFps());
                m_FpsSeekBar.setProgress(fps);
                m_MaxfpsTextView.setText(Integer.toString(fps));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        m_FpsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                int progress = seekBar.getProgress();
                // While dragging, the text follows the slider, but a position of 0 is not shown.
                if(progress > 0)
                     m_MaxfpsTextView.setText(String.valueOf(progress));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // Zero is raised to 1 before it reaches the device and the recorder, so neither is
                // ever given a frame rate of 0.
                if (progress == 0){
                    progress = 1;
                    m_MaxfpsTextView.setText(String.valueOf(progress));
                }

                mClient.Video_setFps(progress);
                mRecord.setFPS(progress);
            }
        });

        m_MaxRecSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Spinner position to seconds: position 2 gives 45 * 60 = 2700; any position
                // outside 0 to 3 falls back to 1800.
                switch(pos){
                    case 0: m_MaxRecTime = 15*60; break;
                    case 1: m_MaxRecTime = 30*60; break;
                    case 2: m_MaxRecTime = 45*60; break;
                    case 3: m_MaxRecTime = 60*60; break;
                    default: m_MaxRecTime = 30*60; break;
                }

                // Saves (pos + 1) * 900 seconds, for position 2 the same 2700, which initViewID
                // turns back into a spinner index at the next start.
                writeDataToFile("MaxRECTime.ini", Integer.toString((pos+1) * 900));

                mRecord.setMaxRecordTime(m_MaxRecTime);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Wires the ten auto boxes: each change sends 1 for auto or 0 for manual to the device and
     * then refreshes the whole panel.
     */
    public void video_ctrl_autoclicklistern(){
        m_BrightnessCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The enabled state set here lasts only until video_ctrl_fillall just below sets
                // it again from the device's answer.
                m_BrightnessSeekBar.setEnabled(b);
                mClient.VCtrl_setAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_BRIGHTNESS,b?0x01:0x00);
                video_ctrl_fillall();
            }
        });

        m_WhiteBalanceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                m_WhiteBalanceSeekBar.setEnabled(b);
                mClient.VCtrl_setAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_WHITE_BALANCE,b?0x01:0x00);
                video_ctrl_fillall();
            }
        });

        m_SaturationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                m_SaturationSeekBar.setEnabled(b);
                mClient.VCtrl_setAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_SATURATION,b?0x01:0x00);
                video_ctrl_fillall();
            }
        });

        m_SharpnessCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                m_SharpnessSeekBar.setEnabled(b);
                mClient.VCtrl_setAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_SHARPNESS,b?0x01:0x00);
                video_ctrl_fillall();
            }
        });

        m_BackLightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                m_BackLightSeekBar.setEnabled(b);
                mClient.VCtrl_setAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_BACKLIGH,b?0x01:0x00);
                video_ctrl_fillall();
            }
        });

        m_ExposureCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                m_ExposureSeekBar.setEnabled(b);
                mClient.VCtrl_setAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_EXPOSURE,b?0x01:0x00);
                video_ctrl_fillall();
            }
        });

        m_ContrastCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                m_ContrastSeekBar.setEnabled(b);
                mClient.VCtrl_setAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_CONTRAST,b?0x01:0x00);
                video_ctrl_fillall();
            }
        });

        m_HueCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                m_HueSeekBar.setEnabled(b);
                mClient.VCtrl_setAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_HUE,b?0x01:0x00);
                video_ctrl_fillall();
            }
        });

        m_GammaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                m_GammaSeekBar.setEnabled(b);
                mClient.VCtrl_setAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_GAMMA,b?0x01:0x00);
                video_ctrl_fillall();
            }
        });

        m_GainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                m_GainSeekBar.setEnabled(b);
                mClient.VCtrl_setAutoCtrl(CHD_Client.VIDEO_CTRL_TYPE_GAIN,b?0x01:0x00);
                video_ctrl_fillall();
            }
        });

    }

    //视频参数控制
    public void video_ctrl_manualclicklistern(){
        // Slider pattern for the ten controls: the text follows every move, but the value is sent
        // to the device only when the finger lifts, which avoids a device call on each small step.
        // The panel is then re-read.
        m_BrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                m_BrightnessTextView.setText(String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The re-read can move the slider to whatever value the device actually stored.
                mClient.VCtrl_setCtrlValue(CHD_Client.VIDEO_CTRL_TYPE_BRIGHTNESS,seekBar.getProgress());
                video_ctrl_fillall();
            }
        });
        m_WhiteBalanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                m_WhiteBalanceTextView.setText(String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mClient.VCtrl_setCtrlValue(CHD_Client.VIDEO_CTRL_TYPE_WHITE_BALANCE,seekBar.getProgress());
                video_ctrl_fillall();
            }
        });
        m_SaturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                m_SaturationTextView.setText(String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mClient.VCtrl_setCtrlValue(CHD_Client.VIDEO_CTRL_TYPE_SATURATION,seekBar.getProgress());
                video_ctrl_fillall();
            }
        });
        m_SharpnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                m_SharpnessTextView.setText(String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mClient.VCtrl_setCtrlValue(CHD_Client.VIDEO_CTRL_TYPE_SHARPNESS,seekBar.getProgress());
                video_ctrl_fillall();
            }
        });
        m_BackLightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                m_BackLightTextView.setText(String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mClient.VCtrl_setCtrlValue(CHD_Client.VIDEO_CTRL_TYPE_BACKLIGH,seekBar.getProgress());
                video_ctrl_fillall();
            }
        });
        m_ExposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                m_ExposureTextView.setText(String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mClient.VCtrl_setCtrlValue(CHD_Client.VIDEO_CTRL_TYPE_EXPOSURE,seekBar.getProgress());
                video_ctrl_fillall();
            }
        });
        m_ContrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                m_ContrastTextView.setText(String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mClient.VCtrl_setCtrlValue(CHD_Client.VIDEO_CTRL_TYPE_CONTRAST,seekBar.getProgress());
                video_ctrl_fillall();
            }
        });
        m_HueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                m_HueTextView.setText(String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mClient.VCtrl_setCtrlValue(CHD_Client.VIDEO_CTRL_TYPE_HUE,seekBar.getProgress());
                video_ctrl_fillall();
            }
        });
        m_GammaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                m_GammaTextView.setText(String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mClient.VCtrl_setCtrlValue(CHD_Client.VIDEO_CTRL_TYPE_GAMMA,seekBar.getProgress());
                video_ctrl_fillall();
            }
        });
        m_GainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                m_GainTextView.setText(String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mClient.VCtrl_setCtrlValue(CHD_Client.VIDEO_CTRL_TYPE_GAIN,seekBar.getProgress());
                video_ctrl_fillall();
            }
        });

        // Reset asks the device to restore its default image settings and then shows the values it
        // reports.
        m_AdjustResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mClient.VCtrl_Reset();
                video_ctrl_fillall();
            }
        });
    }

    /**
     * Starts the local scan and a self-repeating 2 s task that copies the found devices into an
     * st_SearchInfo, redraws the device list, and makes the first found device the connect target.
     */
    private void locanScanListener(){
        mScan = new CHD_LocalScan();
        mTimeHandler = new Handler();
        mTimeRunnable = new Runnable() {
            @Override
            public void run() {
                //This function runs repeatedly with a 2 second interval

                int num = mScan.getLocalScanNum();
                st_SearchInfo devInfo = new st_SearchInfo();
                // Ids are 1-based, so the first device in the list shows id 1.
                for (int i = 0; i < num; i++) {
                    devInfo.id[i] = i + 1;
                    devInfo.alias[i] = mScan.getLocalDevAlias(i);
                    devInfo.address[i] = mScan.getLocalDevIpAddress(i);
                }
                devscan_list_fill(devInfo, num);

                // The first device always wins; when none is found, the last address stays the
                // connect target.
                if (num >= 1) {
                    mAddress = mScan.getLocalDevIpAddress(0);
                }

                mTimeHandler.postDelayed(this, 2000);
            }
        };
        // The first run is delayed 2 s like the later ones; onDestroy removes the task.
        mTimeHandler.postDelayed(mTimeRunnable, 2000);
    }

    /**
     * Creates the client, sets its storage root and installs the callback that receives live
     * frames, snapshot and record-stop thumbnails, the record time text and serial data.
     */
    private void clientCallBackListener(){
        mClient = new CHD_Client();
        mClient.setStoragePath(getFileSavePath());
        mClient.setClientCallBack(new ClientCallBack() {
            @Override
            public void videoStreamBitmapCallBack(Bitmap bitmap) {

                // Counted before the pause check, so frames still add to the count that the timer
                // compares against 15 while the activity is paused.
                mFrameCount ++;

                // While paused, the frame is neither shown nor saved nor recorded.
                if (isPausing) {
                    return;
                }


                Bitmap newbm = null;

                // The note is drawn on a mutable copy, so it ends up in the shown frame, in a
                // saved snapshot and in the recording alike.
                if (!mNoteString.equals("")) {
                    newbm = bitmap.copy(bitmap.getConfig(), true);
                    Canvas canvas = new Canvas(newbm);
                    TextPaint textPaint = new TextPaint();
                    textPaint.setColor(mNoteColor);
                    textPaint.setTextSize(28);
                    // Text starts 10 px in and 30 px down and wraps at the width minus 20, so a
                    // 640-wide frame wraps at 620 px, leaving 10 px at each side.
                    canvas.translate(10, 30);
                    StaticLayout myStaticLayout = new StaticLayout(mNoteString, textPaint, canvas.getWidth()-20, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                    myStaticLayout.draw(canvas);
                }
                else {
                    // Without a note the frame is still copied, so the rest of the method always
                    // works on its own bitmap.
                    newbm = bitmap.copy(bitmap.getConfig(), true);
                }

                // The request is cleared before saving, so exactly one frame is written for each
                // tap.
                if (mSnapReuest) {
                    mSnapReuest = false;
                    saveImage(newbm);
                }

                mStreamView.showBitmap( newbm );
                // Only frames that arrive while the flag is set go into the recording.
                if (mRecordflag) {
                    mRecord.setInBitmap(newbm);
                }
            }

            @Override
            public void audioDataCallBack(int nLen, byte[] data) {

            }

            @Override
            public void serialDataCallBack(int nLen, byte[] data) {
                Log.v("test", "RecvSerialDataLen:" +  nLen);
            }

            @Override
            public void paramChangeCallBack(int i) {

            }

            // Shows the snapshot thumbnail for 1 s and logs the path the client reports.
            @Override
            public void snapBitmapCallBack(String s, Bitmap bitmap, int i, int i1) {
                thumbnailImageView.setVisibility(View.VISIBLE);
                thumbnailImageView.setImageBitmap(bitmap);

                android.os.Handler handler = new android.os.Handler();

                Runnable runnable = new Runnable(){
                    @Override
                    public void run() {
                        thumbnailImageView.setVisibility(View.GONE);
                    }
                };
                // The Handler is created in the callback, so the hide runs on that callback
                // thread's Looper.
                handler.postDelayed(runnable,1000);

                Log.v("test", "snap url:" +  s);
            }

            @Override
            public void playbackStreamBitmapCallBack(st_DateInfo st_dateInfo, Bitmap bitmap) {

            }

            @Override
            public void videoStreamDataCallBack(int i, int i1, int i2, int i3, byte[] bytes) {

            }

            @Override
            public void disConnectCallBack() {
            }

            // Shows the record time text the client sends; the record-stop callback resets it to
            // 00:00:00.
            @Override
            public void recordTimeCountCallBack(String s) {
                recordTextView.setText(s);
            }

            // Shows the thumbnail of a recording the client has stopped for 1 s, then hides it and
            // resets the time text.
            @Override
            public void recordStopBitmapCallBack(String s, Bitmap bitmap) {
                thumbnailImageView.setVisibility(View.VISIBLE);
                thumbnailImageView.setImageBitmap(bitmap);

                android.os.Handler handler = new android.os.Handler();

                Runnable runnable = new Runnable(){
                    @Override
                    public void run() {
                        thumbnailImageView.setVisibility(View.GONE);
                        recordTextView.setText("00:00:00");
                    }
                };
                handler.postDelayed(runnable,1000);

            }
        });
    }

    /**
     * Wires the plain buttons. Connect and disconnect call the client directly; snap only sets the
     * one-shot request; start and stop drive the recorder into /saved_images; the serial buttons
     * open, close and write to the device's serial port.
     */
    private void viewOnClickListener(){
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This path fills the format and control panels on success but does not set
                // m_ConnectFlag, so the toolbar still treats the device as unconnected and the
                // timer handler still runs its own connect.
                int ret = mClient.connectDevice(mAddress,mPasswd);
                if (ret >= 0) {
                    Toast.makeText(MainActivity.this, "Device Connected", Toast.LENGTH_SHORT).show();
                    video_format_fill();
                    video_ctrl_fillall();
                } else {
                    Toast.makeText(MainActivity.this, "Connection fail:" + ret, Toast.LENGTH_SHORT).show();
                }

                // The video stream open is tried whether or not the connect call succeeded; only
                // the result code is logged.
                int rn = mClient.openVideoStream();
                Log.v("test", "open video rn = " + rn);
            }
        });

        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mClient.disconnectDevice();
            }
        });

        snapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The next frame callback saves the frame, with no shutter sound and no button
                // lock.
                mSnapReuest = true;
            }
        });

        startRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the toolbar button, this writes to /saved_images, does not check the
                // format and does not queue the file for the media scan.
                mRecordflag = true;
                String path = Environment.getExternalStorageDirectory().toString();
                File file = new File(path+"/saved_images");
                file.mkdirs();
                String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4";
                Log.d("test", "record: " + file + File.separator + fileName);
                mRecord.recordStart(file + File.separator + fileName);
            }
        });

        stopRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecordflag = false;
                Log.d("test", "record stop: ");
                mRecord.recordEnd();
            }
        });

        openSerialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A result of 0 or above counts as success.
                int ret = mClient.openSerial();
                Log.v("test", "open serial ret = " + ret);
                if (ret >= 0) {
                    Toast.makeText(MainActivity.this, "打开串口成功", Toast.LENGTH_SHORT).show();
                }
            }
        });

        closeSerialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mClient.closeSerial();
            }
        });

        sendDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("test","===========>>>>>>");
                // Sending is skipped when the client reports no connection.
                if (mClient.isConnect()==false)
                {
                    Log.v("test", "设备已断开连接");
                    return;
                }

                // A background thread sends "A" 300 times, 20 ms apart, about 6 s in all, so the
                // loop does not block the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int nLoop = 0;

                        while (nLoop < 300) {
                            nLoop++;
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            byte[] bb = "A".getBytes();
                            mClient.sendSerialData(bb, bb.length);

                            Log.v("test", "nLoop:" + nLoop);
                        }
                        // Completion is posted back to the UI thread, where the log line is
                        // written.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.v("test", "串口发送数据 完成");
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Returns the external storage root with a trailing slash, creating the folder when it is
     * missing; the client takes it as its storage path.
     */
    private String getFileSavePath() {
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File destDir = new File(rootPath+"/");
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        return rootPath+"/";
    }

    /**
     * Writes the frame as a quality-100 JPEG to WiFiViewer/snap on external storage and queues its
     * path for the media scan. Any exception is printed and the path is not queued.
     */
    private void saveImage(Bitmap bmp) {
        String path = Environment.getExternalStorageDirectory().toString();
        File folder = new File(path+"/WiFiViewer/snap");
        folder.mkdirs();

        // Names use second precision, in the shape yyyyMMdd_HHmmss.jpg.
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";

        File file = new File(folder, fileName);
        // An older file with the same name is deleted first, so a second save within the same
        // second replaces it.
        if (file.exists())
            file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            // Queued only after the stream is closed, so the scan sees a complete file.
            m_scanFileQueue.add(folder.getPath() + File.separator + fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the current local time to hundredths in the shape yyyy-MM-dd_HH-mm-ss-SS; spaces
     * become underscores and colons become dashes, so the text works as a file name.
     */
    private String getTimesString() {
        //对于12小时的，“HH:mm:ss:SS”改为“hh:mm:ss SS”
        return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS")).format(Calendar.getInstance().getTime()).replace(" ", "_").replace(":", "-");
    }

    /**
     * Resets all three toolbar images and hides both panels, then shows the one panel or highlight
     * picked by sel; CHD_MENU_NONE leaves everything off.
     */
    private void menu_select(int sel){

        m_DevScanBtn.setBackgroundResource(R.drawable.devicescan_false);
        m_SettingBtn.setBackgroundResource(R.drawable.setting_false);
        m_RecordBtn.setBackgroundResource(R.drawable.record_false);

        m_DevScanLayout.setVisibility(View.GONE);
        m_DevScanListView.setVisibility(View.GONE);
        m_SettingScrollView.setVisibility(View.GONE);

        // CHD_MENU_RECORD only lights the record button and opens no panel.
        switch (sel){
            case CHD_MENU_SETTING:
                m_SettingScrollView.setVisibility(View.VISIBLE);
                m_SettingBtn.setBackgroundResource(R.drawable.setting_true);
                break;
            case CHD_MENU_RECORD:
                m_RecordBtn.setBackgroundResource(R.drawable.record_true);
                break;
            case CHD_MENU_DEVSCAN:
                m_DevScanLayout.setVisibility(View.VISIBLE);
                m_DevScanListView.setVisibility(View.VISIBLE);
                m_DevScanBtn.setBackgroundResource(R.drawable.devicescan_true);
                break;
            default:
                break;
        }
    }

    /**
     * Plays the shutter sound from a new player and locks the photo button. snapRelease, posted
     * 3.5 s later, unlocks it and releases this player.
     */
    private void playSnapMusic(){
        music = MediaPlayer.create(MainActivity.this, R.raw.kaca);
        music.start();
        mSnapMusicPlaying = true;
        m_PhotoBtn.setEnabled(false);
        hSnapDelay.postDelayed(snapRelease, 3500);
    }
    /** ==============================================================================**/
    /** ************************************设备搜索*************************************/
    @SuppressLint("HandlerLeak")
    private void device_scan(){

        // The timer starts before the Handler below is assigned; this works because its first tick
        // is 3 s away.
        devscan_timer_start();   // 开启定时器执行设备扫描任务

        // Each 3 s tick either keeps the connection alive or drops it, then scans at most one
        // queued file. While paused, ticks only count toward a drop; otherwise an unconnected tick
        // tries to connect, and a connected tick checks the frame rate.
        m_DevScanTimerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // While paused, each tick adds a strike; the third strike (about 9 s) disconnects.
                // Strikes left from a shorter pause carry over until a good connected tick resets
                // them.
                if (isPausing) {
                    if (m_ConnectFlag) {
                        mConnectTimeout++;
                        if (mConnectTimeout >= 3) {
                            m_ConnectFlag = false;
                            mClient.disconnectDevice();
                            Toast.makeText(MainActivity.this, "Connection suspended", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else{

                    // A failed connect only shows a toast; the next tick, 3 s later, tries again.
                    if (!m_ConnectFlag) {

                        int ret = mClient.connectDevice(mAddress, mPasswd);
                        if (ret >= 0) {
                            Toast.makeText(MainActivity.this, "Connected", Toast.LENGTH_SHORT).show();
                            video_format_fill();
                            video_ctrl_fillall();
                            // The panels are filled from the device before the stream opens and
                            // before the resolution is forced below.
                            video_resolu_fill();
                            m_ConnectFlag = true;
                            int rn = mClient.openVideoStream();
                            Log.v("test", "open video rn = " + rn);
                            // After connecting, the stream is set to 640x480 at 30 fps, with the
                            // recorder given the same size.
                            mClient.Video_setResolu(DEFAULT_WIDTH, DEFAULT_HEIGHT);
                            mRecord.setResolution(DEFAULT_WIDTH,DEFAULT_HEIGHT);
                            mClient.Video_setFps(30);
                            mConnectTimeout = 0;
                        } else {
                            Log.d("Dev scan", "handleMessage: connect fail");
                            Toast.makeText(MainActivity.this, "Connect failed, retrying", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Log.d("dev scan", "handleMessage: " + mFrameCount + " " + mClient.Video_getFps());
                        // A tick is bad when fewer than 15 frames arrived in about 3 s, that is
                        // under 5 per second, while the device reports 5 fps or more, or when the
                        // device reports a negative rate. For example, 40 frames at 30 fps is a
                        // good tick and clears the strikes.
                        if ((mFrameCount < 15 && mClient.Video_getFps() >= 5) || mClient.Video_getFps() < 0) {
                            mConnectTimeout++;

                            // After three bad ticks in a row, the flag is cleared so the next tick
                            // reconnects.
                            if (mConnectTimeout >= 3) {

                                m_ConnectFlag = false;
                                mClient.disconnectDevice();
                                Log.d("dev scan", "connect lost");
                                Toast.makeText(MainActivity.this, "Connect lost", Toast.LENGTH_SHORT).show();

                                // A blank 640x480 frame replaces the last live picture after the
                                // link drops.
                                Bitmap newbm = Bitmap.createBitmap(DEFAULT_WIDTH, DEFAULT_HEIGHT, Bitmap.Config.RGB_565);

                                mStreamView.showBitmap(newbm);
                                newbm.recycle();
                            }
                        } else {
                            mConnectTimeout = 0;
                        }
                        // The frame count restarts on every connected tick, so each check covers
                        // only the last interval.
                        mFrameCount = 0;


                    }
                }

                // At most one file is scanned per tick, and only when the helper is not busy; the
                // rest wait in order.
                if (m_scanFileQueue.size() > 0) {
                    if (!m_file_helper.isBusy()) {
                        String file = m_scanFileQueue.poll();
                        m_file_helper.performMediaScan("", file);
                    }
                }
            }

        };
    }

    /**
     * 更新设备列表
     */
    private int devscan_list_fill(st_SearchInfo g_sSecDevInfo, int nRecvLen){
        // Builds a new adapter with one row per found device (1-based id, alias, address) and
        // copies each address into m_ipaddr. The list is padded to 8 rows with blanks. Always
        // returns 0.
        int i =0;
        List<Map<String, String>> listData = new ArrayList<Map<String, String>>();   //list 中放的是Map参数。Map参数中是String到String的映射，也相当于键值单元左边是key，右边是value

        // The key array and the view-id array are matched by position: Id goes to IdTextView,
        // Alias to AliasTextView, IpAddress to IpAddrTextView.
        SimpleAdapter adapter = new SimpleAdapter(this, listData, R.layout.dev_scan_list,
                new String[]{"Id", "Alias", "IpAddress"},               //数组的顺序和Map里面的key是对应的
                new int[]{R.id.IdTextView, R.id.AliasTextView, R.id.IpAddrTextView});
        for (i = 0 ; i < nRecvLen ; i ++)
        {
            Map<String, String> devMap = new HashMap<String, String>();

            devMap.put("Id", "" + g_sSecDevInfo.id[i]);
            devMap.put("Alias", g_sSecDevInfo.alias[i]);
            devMap.put("IpAddress", g_sSecDevInfo.address[i]);

            listData.add(devMap);

            m_ipaddr[i] = g_sSecDevInfo.address[i];
        }

        // With fewer than 8 devices the remaining rows are blank, so the list keeps its height;
        // with 8 or more, no padding is added.
        for (i = nRecvLen ; i < 8; i ++)
        {
            Map<String, String> devMap = new HashMap<String, String>();

            devMap.put("Id", "");
            devMap.put("Alias", "");
            devMap.put("IpAddress", "");

            listData.add(devMap);

            m_ipaddr[i] = "";
        }
        // A new adapter is set on each 2 s refresh instead of updating the old one.
        m_DevScanListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        return 0;
    }

    /**
     * The Timer thread only sends an empty message every 3 s, starting 3 s after this call; all
     * the work runs in m_DevScanTimerHandler on the main thread.
     */
    private void devscan_timer_start(){
        m_DevScanTimer = new Timer();
        m_DevScanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                m_DevScanTimerHandler.sendMessage(msg);
            }
        }, 3 * 1000, 3 * 1000);// 3s
    }


    /**
     * Replaces the named file in the app's private storage with the string's bytes; I/O errors are
     * only printed.
     */
    private void writeDataToFile(String filename, String str_content) {
        FileOutputStream fileOutputStream;

        try {
            fileOutputStream = getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);
            fileOutputStream.write(str_content.getBytes());
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole named file from the app's private storage as a string. It returns an empty
     * string when the file cannot be opened or read, and "0" when the file exists but is empty.
     */
    private String readDataFromFile(String filename){
        String content = "";
        FileInputStream fileInputStream = null;
        try {
            StringBuilder result = new StringBuilder();

            fileInputStream = getApplicationContext().openFileInput(filename);

            // available() sets the buffer size, and the loop appends each chunk the buffer
            // receives.
            int len = fileInputStream.available();
            if (len > 0) {
                byte[] data = new byte[len];
                while (fileInputStream.read(data) != -1) {
                    result.append(new String(data));
                }
                fileInputStream.close();

                content = result.toString();
            }
            else
                content = "0";

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return content;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Acts only when the note editor returns result code 9999; the new text and colour apply
        // from the next frame on.
        if (resultCode == 9999) {
            Bundle note = data.getExtras();
            String result_note = note.getString("note");
            int color = data.getExtras().getInt("color", 0);

            Log.d("test", "result :" + result_note + ", " + Integer.toHexString(color));

            mNoteString = result_note;
            mNoteColor = color;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("test", "onPause: ");

        // The timer handler reads this flag to start counting toward a disconnect, and the frame
        // callback reads it to stop showing frames.
        isPausing = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("test", "onResume: ");

        // Once cleared, the next tick reconnects if the paused ticks dropped the link.
        isPausing = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("test", "onDestroy: ");

        // The 3 s timer and the 2 s local scan stop with the activity.
        m_DevScanTimer.cancel();
        mTimeHandler.removeCallbacks(mTimeRunnable);
    }

    /**
     * For request code 1, denied entries show a toast when the system says a rationale should be
     * shown. When the entry at index 1 of the result is granted, the WiFiViewer folder tree for
     * records, snaps and batch snaps is created.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 1:
                for (int i = 0; i < grantResults.length; i++){
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            Toast.makeText(MainActivity.this, "Permission not grated, App cannot record & snapshot", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if (i == 1){
                        Log.d("test", "onRequestPermissionsResult: create folder");

                        // Each folder is created only when it does not already exist.
                        String rootPath = Environment.getExternalStorageDirectory().toString();
                        File file_parent = new File(rootPath + "/WiFiViewer");
                        if (!file_parent.exists()) {
                            file_parent.mkdirs();
                        }

                        File file_record = new File(rootPath + "/WiFiViewer/record");
                        if (!file_record.exists()) {
                            file_record.mkdirs();
                        }

                        File file_snap = new File(rootPath + "/WiFiViewer/snap");
                        if (!file_snap.exists()) {
                            file_snap.mkdirs();
                        }

                        File file_batchsnap = new File(rootPath + "/WiFiViewer/Batchsnap");
                        if (!file_batchsnap.exists()) {
                            file_batchsnap.mkdirs();
                        }
                    }
                }
                break;
            default:
                break;
        }
        // The superclass gets the result after the folders are made.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
