package com.teltario.aoausbconnect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.UiModeManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.teltario.f2carmode.MyApplication;
import com.teltario.mtouch.InputEventItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.vidageek.mirror.dsl.Mirror;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsbService extends Service {
    // Notification ID
    static final int    NOTIFICATION_ID = 1013;

    // JPEG压缩的质量
    static final int    JPEG_QUALITY    = 100;
    /**
     * 4,800,000 bits per second for the H.264 encoder; at FRAME_RATE 15 this averages about
     * 320,000 bits, roughly 40 KB, per encoded frame.
     */
    private static final int BIT_RATE       = 4800_000;
    private static final int FRAME_RATE     = 15;
    /**
     * At 15 frames per second, a 3 second key-frame interval means roughly one I-frame every 45
     * frames, which is how soon a receiver that missed data can resync.
     */
    private static final int I_FRAME_INTERVAL= 3;           // seconds between I-frames
    private static final String TAG = "UsbService";
    /**
     * Gates sendTestInfo and, in sendOpenUsbCB and sendCloseUsbCB, the usbDeviceOpen and
     * usbDeviceClose callbacks; with this false the client never hears about open or close
     * results.
     */
    private boolean bDebug = true;
    /**
     * Milliseconds between repeated connect commands in mTryUsbConnectRun.
     */
    final int mReTryUsbConnectTime = 2000;
    /**
     * The retry runnable gives up once the attempt counter passes this value. Trace:
     * startUsbConnectTry sends once at 0 s, then sends at 2, 4, 6, 8 and 10 s (counter 1 to 5),
     * and stops at 12 s when the counter reaches 6. That is six commands in all.
     */
    final int mReTryUsbConnectMaxIndex = 5;
    /**
     * Attempt counter for the connect retry loop; reset to 0 only by startUsbConnectTry.
     */
    int mReTryUsbConnectIndex;

    /**
     * True while the connect retry loop is active; stopUsbConnectTry clears it, and the next
     * scheduled run then does nothing and does not reschedule.
     */
    boolean       mbUsbConnectTry;
    /**
     * Set true only by the UsbConnectOk callback. Cleared on USB open, I/O error and service stop.
     * startMirror checks it before sending the image header and before touching car mode.
     */
    boolean       mbUSBConnect;
    /**
     * Set at the start of onDestroy so Bluetooth profile-proxy callbacks that arrive late return
     * without disconnecting anything.
     */
    private boolean mbDestroy;

    /**
     * onBind compares the intent action with this string and returns the binder only on an exact
     * match; any other or missing action gets null, so the bind fails.
     */
    static final String UsbServicerBinderAction = "com.teltario.aoausbconnect.UsbServiceBinder.Action";

    // 中间接口（Binder）
    private final IBinder mUsbServiceBinder = new IUsbServiceBinderStub(this);

    // 客户端的回调
    private IUsbServiceCallback mUsbServiceCalback = null;

    /**
     * Holds the service itself; used wherever a Context is needed from inner classes and
     * callbacks.
     */
    Context mContext;
    /**
     * Chosen by startMirror, one of the CommandConst MIRROR_IMAGE_* values. It selects the capture
     * pipeline and which teardown branch stopMirror takes, and in the image listener it decides
     * between a BMP and a JPEG send.
     */
    int mShowImageType;
    /**
     * Input surface created by the encoder; the H.264 virtual display renders into it, so frames
     * flow straight into MediaCodec with no copy on the app side.
     */
    private Surface mSurface;
    private VirtualDisplayThread mVirtualDisplayThread;
    private MediaCodec mCodec;
    /**
     * The what codes for mMSGHandler. They must stay distinct, because handleMessage switches on
     * them and removeMessages(what) cancels every pending message with the same code.
     */
    private static final int MSG_SET_MIRROR_MODE = 4;
    private static final int MSG_BT_CONNECT = 5;
    private static final int MSG_SEND_GPS = 6;
    private static final int MSG_OPEN_DEVICE = 7;
    private static final int MSG_START_ASUS_APP = 8;
    private static final int MSG_GET_APP_TRAY = 9;
    private static final int MSG_START_ASUS_MAINMODE = 10;
    private static final int MSG_ACK_MIRROR_MODE = 11;
    private static final int MSG_RESET_DEVICEMAINPAGE = 12;
    private static final int MSG_GTE_APP_TRAY_BMP = 16;
    private static final int MSG_START_APP = 17;
    private static final int MSG_USB_DEVICE_OPEN = 18;
    private static final int MSG_USB_DEVICE_CONNECT = 19;
    private static final int MSG_CMD_PHONE_READ_NOTIFICATION = 20;
    private static final int MSG_CMD_PHONE_READ_ALL_NOTIFICATION = 21;
    private static final int MSG_CMD_CHECK_KEYBOARD = 22;
    private static final int MSG_CMD_PHONE_BACK_MAINPAGE = 23;
    private static final int MSG_ORIENTATION_SCREEN = 24;
    private static final int MSG_RUN_BT_CONNECT = 25;
    private static final int MSG_MTOUCH_CONNECT_OK = 33;
    private static final int MSG_CHECK_PHONE_ADB = 34;
	private static final int MSG_USB_ERROR_PROCESS = 35;
    private static final int MSG_CHECK_GET_IMAGE = 36;
    private static final int MSG_SEND_CHECK_ADB = 37;
    private static final int MSG_STOP_ORIENT_AND_CHECK_ADB  = 38;
    private static final int MSG_SMARTWATCH_FATIGUE         = 113;

    private static final int MSG_RCMD_BACK_DEVICE_MAINPAGE   = 49;
    private static final int MSG_SEND_ACK_MIRROR_MODE_OK    = 50;
    private static final int MSG_SEND_DO_BEEP   = 51;
    private static final int MSG_SEND_HUDNAVIDATA           = 52;
    private static final int MSG_SEND_HUDNAVIDATA2          = 55;
    private static final int MSG_CLEAN_CARDOCK_CHECK        = 66;

    private static final int MSG_OSMAND_NAVI                = 67;
    private static final int MSG_GOOGLEMAP_NAVI             = 68;

    // for UI to Service interface
    private static final int MSG_UI_CMD_OPEN_USB_DEVICE     = 129;
    /**
     * Codes posted by openDevice and closeDevice in the binder stub, so the open and close calls
     * run on the handler's looper rather than on a binder thread.
     */
    private static final int MSG_UI_CMD_CLOSE_USB_DEVICE    = 130;

    // google analytics
    private static final int MSG_GET_GOOGLE_GA_SCREENNAME   = 53;
    private static final int MSG_GET_GOOGLE_GA_EVENT        = 54;

    // set device information
    private static final int MSG_SET_DEVICE_LANGUAGE        = 81;
    private static final int MSG_SET_DEVICE_TIME            = 82;
    private static final int MSG_SET_DEVICE_DVR_GPS         = 83;
    private static final int MSG_SET_DEVICE_TIME_ZONE       = 84;

    // obd
    private static final int MSG_OBD_DATA_ALL               = 97;
    private static final int MSG_OBD_DATA_ERRORCODES        = 98;

    // notification broadcast
    static final String mNotifiBroadcastAction = "com.teltario.aoausbconnect.NOTIFICATION_BROADCAST";
    /**
     * Registered in onCreate and unregistered in onDestroy; it reads the state, title, text and
     * bigtext extras of the notification broadcast.
     */
    NotificationBroadcastReceiver mNotifiBroadcast;

    // 屏幕分辨率
    int mResWidth;
    /**
     * mResWidth and mResHeight come from startMirror's showW and showH and go only into the image
     * header. mShowWidth and mShowHeight are the capture size used for the virtual display, the
     * ImageReader, the encoder and bitmap cropping.
     */
    int mResHeight;
    int mScreenDensity;
    int mShowWidth;
    /**
     * Capture height; the ImageAvailableListener crops to mShowWidth by this height.
     */
    int mShowHeight;
    /**
     * Obtained once in onCreate; startMirror turns the client's permission result (resultCode plus
     * data) into a MediaProjection with it.
     */
    private MediaProjectionManager mProjectionManager;

    // mediaprojection
    private static MediaProjection MEDIA_PROJECTION;

    /**
     * Last mode the head unit requested through UsbCmdSetMirrorMode; processSetMirrorMode reads it
     * to decide what to launch and when to acknowledge.
     */
    int mMirrorMode = CommandConst.MIRROR_MODE_NONE;        // 镜像模式
    /**
     * True from a successful startMirror until stopMirror; while true, startMirror refuses a
     * second session and returns false.
     */
    boolean mbMirror = false;

    /**
     * Head unit's Bluetooth address as received over USB; empty means unknown, and connectBTMac
     * then returns false without doing anything.
     */
    String mRemoteBTMac = "";
    /**
     * Set by connectBTMac when it has to start pairing. When mBTReceiver sees the bond move from
     * BONDING to BONDED while this is true, it calls connectBTMac(false), which clears the flag
     * and connects A2DP.
     */
    boolean mbForceConnect = false;

    /**
     * mOrientationChanger1 is the invisible overlay view added by startOrientation; removing it in
     * stopOrientationScreen releases the forced landscape and keep-screen-on.
     */
    LinearLayout mOrientationChanger1;
    LinearLayout mOrientationChanger2;
    WindowManager wm;
    WindowManager.LayoutParams mOrientationLayout1;
    WindowManager.LayoutParams mOrientationLayout2;
    /**
     * True while the orientation overlay is attached; startOrientation and stopOrientationScreen
     * use it so the view is added or removed once.
     */
    boolean bOrientation = false;

    /**
     * Created in onCreate and used for every message to the head unit; several paths null-check
     * it, others call it directly.
     */
    private USBConnect mUSB;

    // for fake gps
    private GpsMockManager mGPSLocation = null;
    /**
     * mGPSLocation feeds the GPS mock provider and mNetworkLocation the network one. Both are
     * created together by startFakeGpsManager and shut down together by stopFakeGpsManager.
     */
    private GpsMockManager mNetworkLocation = null;
    /**
     * The first fix received from the head unit starts the mock providers automatically; after
     * that only the binder's setRunFakeGps toggles them.
     */
    private boolean mbFirstSetFakeGpsManager = true;
    /**
     * Mirrors whether the mock managers exist; reported by bRunFakeGps and compared in
     * setRunFakeGps so repeated requests do nothing.
     */
    private boolean mbFakeGpsRun = false;

    // app
    PackageManager mPackageManager = null;
    /**
     * App tray supplied by the client through updateAppTray. startApp only launches packages found
     * here, and transAppTray serialises it for the head unit.
     */
    List<ResolveInfo> mAppInfos = null;

    // navi information
    public String mNaviPackageName = "";

    // for phone notification
    int mUnReadNotifiactionCount = 0;

    // for touch
    boolean bMTouchSocketConnect = false;
    /**
     * Touch helper socket on the loopback address; MyMTSocketStream connects here and reports
     * through mTouchSocketCallback.
     */
    String mIpStr = "127.0.0.1";
    /**
     * Port the touch socket connects to on mIpStr.
     */
    int mServicePort = 23857;
    private MyMTSocketStream mMTouchSocketStreamer = null;
    /**
     * Input-device descriptors parsed from the touch helper's JSON reply; cleared and rebuilt on
     * every ACK_TOUCHSCREEN_INPUTEVENT packet.
     */
    List<InputEventItem> mInputEvents;
    /**
     * Number of touch slots, computed from the ABS_MT_SLOT range as max - min + 1.
     */
    int mMToucNumber = 0;
    /**
     * Bit mask of hardware keys (home, back) found in the descriptor list; reset to KEY_FLAG_NONE
     * before each rebuild.
     */
    int mTKeyFlag = InputEventItem.KEY_FLAG_NONE;
    /**
     * True when the last descriptor packet yielded at least one event; decides whether
     * sendAckMTouchInfo reports OK or NOTGETEVENT.
     */
    boolean mbGetInputEvents = false;
    /**
     * Touch coordinate range: left/right from ABS_MT_POSITION_X min/max, top/bottom from
     * ABS_MT_POSITION_Y min/max.
     */
    Rect mMTTouchRect = new Rect();

    // osmand
    private static final String BC_SEND_NAVI_INFO = "net.osmand.plus.naviinfo";
    /**
     * Display rotation sampled just before an OK touch-info ack; the error acks send whatever
     * value was stored last.
     */
    int mOrientation;
    // check mirror Image
    static final int CHECK_MIRROR_IMAGE_TIME  = 5000;
    /**
     * Set by both frame producers whenever output arrives and cleared by startCheckMirrorImage; if
     * it is still false when MSG_CHECK_GET_IMAGE fires 5000 ms later, checkMirrorImage restarts
     * mirroring.
     */
    boolean mbGetMirrorImage;

    // car dock mode check state
    int mCheckCarDockModeState;
    /**
     * Values kept in mCheckCarDockModeState: NONE when car mode was enabled directly,
     * REMOVE_DEFAULT when another package holds the car-dock default and the client was asked to
     * check it.
     */
    public static int CHECK_CDM_STATE_NONE = 0;
    public static int CHECK_CDM_STATE_REMOVE_DEFAULT = 1;
    public static int CHECK_CDM_STATE_SET_DEFAULT    = 2;
    /**
     * Turns on the phone-side frame-rate counter in both capture paths; set through showPhoneFps.
     */
    boolean mbTestFps;
    private long mNumFrames;
    /**
     * Long.MIN_VALUE marks that no frame has been timed yet; the first counted frame replaces it
     * with the current time.
     */
    private long mLastTimestamp = Long.MIN_VALUE;

    /**
     * Worker that drains the H.264 encoder and hands each encoded frame to USBConnect. stopMirror
     * interrupts it and joins it.
     */
    private final class VirtualDisplayThread extends Thread
    {
        private int mWidth;
        private int mHeight;

        public VirtualDisplayThread(int width, int height, int densityDpi)
        {
            mWidth = width;
            mHeight = height;
        }

        /**
         * 用于将 VirtualDisplay 的图像转成 h.264 帧
         */
        @Override
        public void run()
        {
            // startMirror creates the virtual display before starting this thread, so the check
            // normally passes.
            if (mVirtualDisplay != null) {
                // 开始取数据
                stream(mCodec);
            }

            // MediaCodec 结束
            mCodec.signalEndOfInputStream();
            // Stopping and releasing the encoder here, on the worker, means stopMirror's join
            // returns only after MediaCodec has been freed; only then does stopMirror release the
            // virtual display and projection.
            mCodec.stop();
            mCodec.release();
        }

        /**
         * 100,000 microseconds is 100 ms, so when the encoder has no output the loop still
         * rechecks the interrupt flag about ten times a second.
         */
        private static final int TIMEOUT_USEC = 100000;

        private void stream(MediaCodec codec)
        {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int index;

            // Thread.interrupted() both reads and clears the flag; the loop exits on the interrupt
            // that stopMirror sends.
            while (!Thread.interrupted())
            {
                // Negative results (try again later, output format or buffers changed) are skipped
                // and the loop simply polls again.
                index = codec.dequeueOutputBuffer(info, TIMEOUT_USEC);
                if (index >= 0)
                {
                    // Marks that frames are arriving, for the 5000 ms image watchdog.
                    mbGetMirrorImage = true;
                    ByteBuffer outputBuffer = codec.getOutputBuffer(index);
                    // Narrows the buffer to the valid bytes [offset, offset + size]; setting the
                    // limit first keeps the following position call within bounds.
                    outputBuffer.limit(info.offset + info.size);
                    outputBuffer.position(info.offset);
                    // Counts frames and prints a rate about once per second. Example: 16 frames
                    // over 1070 ms gives 16 * 1000 / 1070 ≈ 14.95 fps; then the counter resets and
                    // the window restarts.
                    if (mbTestFps) {
                        mNumFrames++;
                        long now = System.currentTimeMillis();

                        if (mLastTimestamp == Long.MIN_VALUE) {
                            mLastTimestamp = now;
                        }

                        if (now - mLastTimestamp >= 1000) {
                            float fps = mNumFrames * 1000f / (now - mLastTimestamp);
                            mNumFrames = 0;
                            mLastTimestamp = now;
                            if (mbShowFloatDebug) {
                                if (mDebuger != null) {
                                    mDebuger.addText(" fps="+fps);
                                }
                            }
                        }
                    }
                    sendImageCount();
                    // When the USB link cannot take a write, the frame is dropped, but its buffer
                    // is still released below so the encoder does not run out of output buffers.
                    if (mUSB.canBeWrite()) {
                        // Copies into a heap array because the output buffer belongs to the codec
                        // and is handed back right after the send.
                        byte [] bytes = new byte[info.size];
                        outputBuffer.get(bytes, 0, bytes.length);
                        mUSB.sendH264(bytes, bytes.length);
                    }

                    // Every dequeued index must be returned; false means nothing is rendered, it
                    // just frees the slot for the next encoded frame.
                    codec.releaseOutputBuffer(index, false);
                }
            }
        }
    }

    // 图像的信息
    private VirtualDisplay mVirtualDisplay;
    /**
     * Reader for the BMP/JPEG path, created with room for 4 images; stopMirror nulls the field and
     * closes the reader on mHandler.
     */
    private ImageReader mImageReader;
    /**
     * Handler on the background looper thread started in onCreate. The thread assigns it, so it
     * stays null until that thread runs. Image callbacks, the virtual display callback and
     * stopMirror's projection/reader teardown all run on it.
     */
    private Handler mHandler;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Only binds whose action equals UsbServicerBinderAction receive mUsbServiceBinder; a null
        // action or any other action gets null.
        String action = intent.getAction();
        if (action == null)
            return null;
        if (action.equals(UsbServicerBinderAction))
            return mUsbServiceBinder;

        return null;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Kept for inner classes and for calls such as Settings lookups that need a Context.
        mContext = this;
        mbDestroy = false;
        Log.d(TAG, "usbservice create");
        // Android 9 Bluetooth address confirmation state starts false on every service creation;
        // clients read and set it through the binder.
        mComfirmAndroid9BTMacState = false;

        mbFirstSetFakeGpsManager        = true;
        mbTestFps = false;
        mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // Watches accessory attach and detach for the whole service lifetime; unregistered as the
        // last step of onDestroy.
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        ifilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        registerReceiver(mCmdReceiver, ifilter);


        // Turns Bluetooth on before the pairing and bond receivers are registered, so pairing
        // events from the head unit can be seen.
        enableBT();
        registerBTBrodcast();

        registerOsmandBrodcast();

        // Each receiver gets a callback that posts a message to mMSGHandler, so navigation, OBD
        // and watch data reach USBConnect on the main looper.
        mGoogleMapNaviReciver = new GoogleMapNaviInfoReceiver(this, mGoogleMapNaviReceiverInterface);
        mOBDReceiver = new OBDBroadcastReceiver(this, mOBDReceiverCallback, null);
        mOBDServiceReceiver = new OBDServiceUIBroadcastReceiver(this, null, mODBServiceCallback);
        startOBDDataService();
        mSartWatchReceiver = new SmartWatchInfoReceiver(this, mSmartWatchCallback);
        mSmartWatchServiceHelper = new SmartWatchServiceHelper(this);
        mSmartWatchServiceHelper.start();
        Notification notification = new Notification.Builder(this)
                .setContentTitle("Mirroring Service")
                .setOngoing(true)
                .build();

        // From Android O a notification needs a channel, so that path builds one; older releases
        // use the plain builder above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        // Attempts to open the accessory right away. The result callback reaches the client only
        // if one has already registered and bDebug is true; success later arrives as UsbOpenOk.
        mUSB = new USBConnect(this);
        mUSB.setUSBCallback(mUSBCallback);
        int ret = mUSB.openUsbDevice();
        sendOpenUsbCB(ret);

        registerNotificationServiceBrodcast();

        // Background looper thread for mHandler, so the image listener and projection callbacks
        // run off the main thread. onDestroy stops it by quitting its looper.
        new Thread()
        {
            public void run()
            {
                Looper.prepare();//使用消息队列

                mHandler = new Handler();

                Looper.loop();
            }
        }.start();

        // Touch helper streamer. Its callback fills mInputEvents and the touch fields, and the
        // head unit's raw touch data is forwarded to it.
        mInputEvents = new ArrayList<InputEventItem>();
        // Connects to the loopback address at mServicePort; the remaining two arguments are passed
        // through to MyMTSocketStream as given.
        mMTouchSocketStreamer = new MyMTSocketStream(mIpStr,mServicePort, 5000, 512);
        mMTouchSocketStreamer.setCallback(mTouchSocketCallback);
        mMTouchSocketStreamer.start();

        // Starts empty; the tray stays empty until a client calls updateAppTray.
        mAppInfos = new ArrayList<ResolveInfo>();

    }

    /**
     * Builds a notification channel and starts the foreground service on Android O and later,
     * using the same NOTIFICATION_ID as the older path.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground(){
        String NOTIFICATION_CHANNEL_ID = "com.teltario.f2carmode.server";
        String channelName = "carlink service";
        // Creating a channel whose ID already exists does not duplicate it, so repeated service
        // starts are harmless here.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setContentTitle("Mirroring Service")
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return super.onStartCommand(intent, flags, startId);
    }

    class NotificationBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            intent.getIntExtra("state", 0);
            intent.getStringExtra("title");
            intent.getStringExtra("text");
            intent.getStringExtra("bigtext");
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.i(TAG, "on destory service");
        // Raised first so Bluetooth proxy callbacks that arrive during or after teardown return
        // without disconnecting devices.
        mbDestroy = true;
        stopBtServiceListener(mContext);
        stopForeground(true);
        Log.d(TAG, "usbservice destroy");
        stopUsbConnectTry();
        // The callback is cleared before stop so a disconnect reported during shutdown no longer
        // reaches this service.
        if (mMTouchSocketStreamer != null) {
            mMTouchSocketStreamer.setCallback(null);
            mMTouchSocketStreamer.stop();
            mMTouchSocketStreamer = null;
        }

        stopGpsDebug();
        stopShowDebug();
        unregisterBTBrodcast();
        unregisterOsmandBrodcast();

        unregisterNotificationServiceBrodcast();

        if (mGoogleMapNaviReciver != null) {
            mGoogleMapNaviReciver.Close();
        }
        if (mOBDReceiver != null) {
            mOBDReceiver.Close();
        }
        if (mOBDServiceReceiver != null) {
            mOBDServiceReceiver.Close();
        }
        stopOBDDataService();
        if (mSartWatchReceiver != null) {
            mSartWatchReceiver.Close();
        }
        if (mSmartWatchServiceHelper != null) {
            mSmartWatchServiceHelper.stop();
        }

        sendTestInfo("service destroy");
        stopFakeGpsManager();
        // The accessory is closed before stopMirror, so the encoder thread sees that USB cannot be
        // written and stops sending while it winds down.
        mUSB.closeUsbDevice();
        sendCloseUsbCB(1);
        sendTestInfo("close usb 1");

        stopMirror();
        // quitSafely still delivers messages that are already due, so the teardown runnable
        // stopMirror just posted for BMP/JPEG mirroring still runs before the looper ends.
        if (mHandler != null) {
            mHandler.getLooper().quitSafely();
        }
        stopOrientationScreen();
        mbUSBConnect = false;

        // Leaves car mode, and goes home, only if the UI is currently in car mode.
        UiModeManager uiMode = (UiModeManager)getSystemService(UI_MODE_SERVICE);
        if(uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR)
            uiMode.disableCarMode(UiModeManager.DISABLE_CAR_MODE_GO_HOME);
        // The accessory receiver goes last, so no attach event can post a reopen after the rest
        // has been torn down.
        unregisterReceiver(mCmdReceiver);
    }

    /**
     * Stops the current capture session by image type and always tells the client mirrorStop. The
     * H.264 branch blocks until the encoder thread ends, so callers on the main thread wait for
     * that thread.
     */
    public void stopMirror()
    {
        mbMirror = false;
        // The BMP/JPEG teardown is split: the fields are cleared on the caller's thread, and the
        // actual projection stop and reader close are queued on mHandler.
        if (mShowImageType == CommandConst.MIRROR_IMAGE_BMP || mShowImageType == CommandConst.MIRROR_IMAGE_JPEG) {
            // This session's projection and reader: a startMirror that comes first keeps its own.
            final MediaProjection projection = MEDIA_PROJECTION;
            final ImageReader imageReader = mImageReader;
            MEDIA_PROJECTION = null;
            // Running stop and close on mHandler puts them on the same thread that delivers image
            // callbacks, so the reader is never closed while a callback is in the middle of using
            // it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (projection != null) {
                        projection.stop();
                    }
                    if (imageReader != null) {
                        imageReader.close();
                    }
                }
            });
            // The field is cleared right away; the reader object itself is closed by the runnable
            // above.
            mImageReader = null;
        } else if (mShowImageType == CommandConst.MIRROR_IMAGE_H264) {
            // Interrupt ends the stream loop within about 100 ms, and join waits until the codec
            // has been stopped and released; only after that is it valid to release the virtual
            // display feeding it.
            if (mVirtualDisplayThread != null) {
                mVirtualDisplayThread.interrupt();
                try {
                    mVirtualDisplayThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, ">>>>>>mVirtualDisplayThread.quit()");
            }
            // Released after the encoder is gone so the display does not keep rendering into a
            // surface whose codec has been freed.
            if (mVirtualDisplay != null)
            {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }
            if (MEDIA_PROJECTION != null) {
                MEDIA_PROJECTION.stop();
                MEDIA_PROJECTION = null;
            }
        }
        try {
            // The client is told mirroring stopped whatever the image type was; a RemoteException
            // from a dead client is caught and printed.
            if (mUsbServiceCalback != null)
                mUsbServiceCalback.mirrorStop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 压缩图像后再解码，返回新的位图
     */
    private static Bitmap codec(Bitmap bmp, Bitmap.CompressFormat format, int quality)
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        bmp.compress(format, quality, byteArrayOutputStream);

        byte [] byteArray = byteArrayOutputStream.toByteArray();

        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }

    /**
     * JPEG压缩，返回相应的比特流
     */
    private static byte[] codecArray(Bitmap bmp, Bitmap.CompressFormat format, int quality)
    {
        // Compresses the bitmap with the given format and quality and returns the bytes. The JPEG
        // path calls it with JPEG_QUALITY 100, the highest setting, which gives the largest
        // output.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        bmp.compress(format, quality, byteArrayOutputStream);

        byte [] byteArray = byteArrayOutputStream.toByteArray();

        return byteArray;
    }

    /**
     * Runs on mHandler for each new frame. It crops the RGBA image to the capture size, encodes it
     * as RGB565 or JPEG, and sends it if USB can be written. The finally block always closes the
     * Image and recycles the working bitmap.
     */
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener
    {
        @Override
        public void onImageAvailable(ImageReader reader)
        {
            Image image = null;
            byte [] jpegBytes = null;
            Bitmap bitmap = null;
            try
            {
                // Set before acquiring, so any callback at all counts as a sign of life for the
                // image watchdog.
                mbGetMirrorImage = true;

                // acquireLatestImage drops older queued frames and keeps the newest, so a slow USB
                // link skips frames instead of falling behind.
                image = mImageReader.acquireLatestImage();

                if (image != null)
                {
                    if (mbTestFps) {
                        mNumFrames++;
                        long now = System.currentTimeMillis();

                        if (mLastTimestamp == Long.MIN_VALUE) {
                            mLastTimestamp = now;
                        }

                        if (now - mLastTimestamp >= 1000) {
                            float fps = mNumFrames * 1000f / (now - mLastTimestamp);
                            mNumFrames = 0;
                            mLastTimestamp = now;
                            if (mbShowFloatDebug) {
                                if (mDebuger != null) {
                                    mDebuger.addText(" fps="+fps);
                                }
                            }
                        }
                    }
                    // RGBA_8888 has a single plane with 4 bytes per pixel.
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();

                    int pixelStride = planes[0].getPixelStride();
                    // Rows may be padded past the visible width. Example: width 800, pixel stride
                    // 4 and row stride 3328 give padding 3328 - 3200 = 128 bytes, so bWidth = 800
                    // + 128 / 4 = 832 pixels.
                    int rowPadding = planes[0].getRowStride() - pixelStride * mShowWidth;
                    int bWidth = mShowWidth + rowPadding / pixelStride;
                    int bHeight = mShowHeight;

                    // The bitmap is made as wide as a padded row so copyPixelsFromBuffer reads the
                    // buffer row by row with matching layout.
                    bitmap = Bitmap.createBitmap(bWidth, bHeight, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    if (rowPadding > 0) {
                        // Crops off the padding columns and resets bWidth and bHeight, so the
                        // sizes sent with the frame match the real pixels.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, mShowWidth, mShowHeight);
                        bWidth = mShowWidth;
                        bHeight = mShowHeight;
                    }
                    // JPEG is encoded from the full ARGB bitmap before the RGB565 copy is made, so
                    // it keeps 8-bit color.
                    if (mShowImageType == CommandConst.MIRROR_IMAGE_JPEG)
                    {
                        jpegBytes = codecArray(bitmap, Bitmap.CompressFormat.JPEG, JPEG_QUALITY);
                    }

                    ByteBuffer buf;
                    Bitmap newBmp;
                    // RGB565 uses 2 bytes per pixel. An 800x480 frame becomes 768,000 bytes
                    // instead of 1,536,000 in ARGB. This copy is made for both image types.
                    newBmp = bitmap.copy(Bitmap.Config.RGB_565, false);
                    buf = ByteBuffer.allocateDirect(newBmp.getByteCount());
                    newBmp.copyPixelsToBuffer(buf);

                    sendImageCount();
                    // 处理逻辑
                    if (mUSB.canBeWrite())
                    {
                        if (mShowImageType == CommandConst.MIRROR_IMAGE_BMP)
                        {
                            // copyPixelsToBuffer leaves the position at the end, so it is rewound
                            // before reading the pixels back into an array.
                            buf.position(0);
                            byte [] array = new byte[buf.remaining()];
                            buf.get(array, 0, array.length);
                            mUSB.sendBMP(array, bWidth, bHeight);
                        }
                        else if (mShowImageType == CommandConst.MIRROR_IMAGE_JPEG)
                        {
                            // JPEG bytes exist only when the JPEG branch above ran; the null check
                            // guards against a failed compress.
                            if (jpegBytes != null) {
                                mUSB.sendJpeg(jpegBytes, bWidth, bHeight);
                            }
                        }
                    }

                    // The RGB565 copy is recycled here; the working bitmap is recycled in finally.
                    if (newBmp != null) {
                        newBmp.recycle();
                    }

                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                // Closing the Image returns its slot to the reader. The reader holds at most 4,
                // and acquire fails once all are held and unclosed.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (image != null)
                {
                    image.close();
                }
            }
        }
    }


    //=============================================================================
    // 回调
    //=============================================================================
    public void sendTestInfo(String info)
    {
        // Debug text for the client. Skipped when bDebug is false or no client is registered; a
        // RemoteException from a dead client is printed and ignored.
        if (bDebug)
        {
            try {
                if (mUsbServiceCalback != null)
                    mUsbServiceCalback.sendTestInfo(info);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reports an open attempt's return code to the client, but only when bDebug is on.
     */
    public void sendOpenUsbCB(int ret)
    {
        if (mUsbServiceCalback != null)
        {
            if (bDebug) {
                try {
                    mUsbServiceCalback.usbDeviceOpen(ret);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Reports a close to the client under the same bDebug and registration conditions as
     * sendOpenUsbCB; every caller in this class passes 1.
     */
    public  void sendCloseUsbCB(int ret)
    {
        if (mUsbServiceCalback != null) {
            if (bDebug) {
                try {
                    mUsbServiceCalback.usbDeviceClose(ret);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    /**
     * Binder handed to clients. It holds the service through a WeakReference, so the binder object
     * does not keep the service instance reachable; every method dereferences mService.get()
     * directly.
     */
    static class IUsbServiceBinderStub extends IUsbServiceBinder.Stub
    {
        WeakReference<UsbService> mService;

        IUsbServiceBinderStub(UsbService service)
        {
            mService = new WeakReference<UsbService>(service);
        }

        /**
         * Only one client callback is kept; a later registration replaces the earlier one.
         */
        @Override
        public void registerCallback(IUsbServiceCallback callback) throws RemoteException
        {
            mService.get().registerCallback(callback);
        }

        @Override
        public void unregisterCallback(IUsbServiceCallback callback) throws RemoteException
        {
            mService.get().unregisterCallback(callback);
        }

        /**
         * Reads the shared mbMirror flag without going through the handler.
         */
        @Override
        public boolean IsMirror() throws RemoteException
        {
            return mService.get().mbMirror;
        }

        /**
         * Hands the visibility change to mMSGHandler so it runs on the handler's looper; always
         * returns true, whether or not the overlay exists.
         */
        @Override
        public boolean orientationScreen(boolean bOrient) throws RemoteException
        {

            UsbService mRemoteService = mService.get();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putBoolean("bOrientation", bOrient);
            msg.setData(data);
            msg.what = MSG_ORIENTATION_SCREEN;
            mRemoteService.mMSGHandler.sendMessage(msg);


            return true;
        }

        /**
         * imageWidth and imageHeight set the capture size, showW and showH the resolution reported
         * to the head unit, and resultCode with data come from the screen-capture permission
         * result. Returns false only when a session is already running; encoder creation failure
         * throws instead.
         */
        @Override
        public boolean startMirror(int imageType, int densityDpi,int imageWidth, int imageHeight, int showW, int showH,
                                   int resultCode, Intent data)
                throws RemoteException
        {
            UsbService mRemoteService = mService.get();
            mRemoteService.sendTestInfo("service app start mirror");
            // Prevents a second projection from replacing the live one and leaving the first
            // session's resources in place.
            if (mRemoteService.mbMirror)
            {
                Log.w(TAG, "can not mirror beause it is mirror now ");
                return false;
            }

            // Fields are stored before sendUsbImageInfo, because that method reads them to build
            // the header.
            mRemoteService.mScreenDensity = densityDpi;
            mRemoteService. mShowImageType = imageType;
            mRemoteService.mShowWidth = imageWidth;
            mRemoteService.mShowHeight = imageHeight;
            mRemoteService.mResWidth = showW;
            mRemoteService.mResHeight = showH;

            if (mRemoteService.mShowImageType == CommandConst.MIRROR_IMAGE_BMP ||
                    mRemoteService.mShowImageType == CommandConst.MIRROR_IMAGE_JPEG) {
                // The image header is sent now only if the link is up; otherwise
                // processSetMirrorMode sends it when the head unit sets a mode.
                if (mRemoteService.mbUSBConnect)
                    mRemoteService.sendUsbImageInfo();
                MEDIA_PROJECTION = mRemoteService.mProjectionManager.getMediaProjection(resultCode, data);
                // Four buffered images let the listener fall a little behind without the virtual
                // display stalling; acquireLatestImage then skips the stale ones.
                mRemoteService.mImageReader = ImageReader.newInstance(
                        mRemoteService.mShowWidth, mRemoteService.mShowHeight, PixelFormat.RGBA_8888, 4);

                // The virtual display renders into the reader's surface, and its callbacks are
                // delivered on mHandler.
                MEDIA_PROJECTION.createVirtualDisplay("screencap",
                        mRemoteService.mShowWidth,mRemoteService.mShowHeight,
                        mRemoteService.mScreenDensity,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY |
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                                mRemoteService.mImageReader.getSurface(),
                        null,
                                mRemoteService.mHandler);
                // The listener runs on mHandler, so bitmap conversion and USB writes stay off the
                // main thread.
                mRemoteService.mImageReader.setOnImageAvailableListener(mRemoteService.new ImageAvailableListener(), mRemoteService.mHandler);

            } else if (mRemoteService.mShowImageType == CommandConst.MIRROR_IMAGE_H264) {

                if (mRemoteService.mbUSBConnect)
                    mRemoteService.sendUsbImageInfo();

                MEDIA_PROJECTION = mRemoteService.mProjectionManager.getMediaProjection(resultCode, data);
                // Encoder input comes from a Surface (COLOR_FormatSurface), at BIT_RATE,
                // FRAME_RATE and I_FRAME_INTERVAL.
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mRemoteService.mShowWidth, mRemoteService.mShowHeight);

                // color format should be surface
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

                // bitrate
                format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);

                // i-frame-interval
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

                // If no AVC encoder can be created, the RuntimeException aborts startMirror before
                // mbMirror is set.
                try
                {
                    mRemoteService.mCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                }
                catch (IOException e)
                {
                    Log.i(TAG, "failed to create video/avc encoder" + e);
                    throw new RuntimeException("failed to create video/avc encoder", e);
                }

                // MediaCodec order: configure, then createInputSurface (allowed only between
                // configure and start), then start.
                mRemoteService.mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                // surface
                mRemoteService.mSurface = mRemoteService.mCodec.createInputSurface();
                Log.i(TAG, "codec.start();");
                mRemoteService.mCodec.start();

                // AUTO_MIRROR lets this display show the screen content; it renders into the
                // encoder surface, so frames reach MediaCodec directly.
                mRemoteService.mVirtualDisplay = MEDIA_PROJECTION.createVirtualDisplay("JxDisplay",
                        mRemoteService.mShowWidth, mRemoteService.mShowHeight,
                        mRemoteService.mScreenDensity,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mRemoteService.mSurface, null, null);

                // 启动线程
                mRemoteService.mVirtualDisplayThread =
                        mRemoteService.new VirtualDisplayThread(
                                mRemoteService.mShowWidth, mRemoteService.mShowHeight, mRemoteService.mScreenDensity);

                mRemoteService.mVirtualDisplayThread.start();
            }
            mRemoteService.mbMirror = true;
            // Car mode is handled only when the UI is not already in car mode and the head unit is
            // connected.
            UiModeManager uiMode = (UiModeManager)mRemoteService.getSystemService(UI_MODE_SERVICE);

            if(uiMode.getCurrentModeType() != Configuration.UI_MODE_TYPE_CAR &&
                    mRemoteService.mbUSBConnect) {
                String launcherPackage = mRemoteService.findLauncherPackageName();

                String appPackage = mRemoteService.getApplicationContext().getPackageName();
                // resolveActivity returns the system chooser, whose package is "android", when
                // several car-dock apps exist and none is default. ENABLE_CAR_MODE_GO_CAR_HOME
                // then starts the car home.
                if (launcherPackage == null || launcherPackage.equals("android")) {
                    // no default launcher . enabele CarMode directly
                    mRemoteService.mCheckCarDockModeState = CHECK_CDM_STATE_NONE;
                    uiMode.enableCarMode(UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME);
                } else {
                    // This app is the car-dock default: car mode is enabled with flags 0, so no
                    // car home is launched.
                    if (launcherPackage.equals(appPackage)) {
                        mRemoteService.mCheckCarDockModeState = CHECK_CDM_STATE_NONE;
                        uiMode.enableCarMode(0);
                    } else {
                        // Another app holds the car-dock default. The state becomes REMOVE_DEFAULT
                        // and the package name is handed through mMSGHandler to the client's
                        // runCheckCarDockMode.
                        mRemoteService.mCheckCarDockModeState = CHECK_CDM_STATE_REMOVE_DEFAULT;
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("packageName", launcherPackage);
                        msg.setData(bundle);
                        msg.what = MSG_CLEAN_CARDOCK_CHECK;
                        mRemoteService.mMSGHandler.sendMessage(msg);
                    }
                }
            }

            // After any successful start, asks the head unit to check ADB, provided ADB is enabled
            // on the phone.
            mRemoteService.mMSGHandler.sendEmptyMessage(MSG_CHECK_PHONE_ADB);
            return true;
        }

        @Override
        public boolean stopMirror() throws RemoteException
        {
            UsbService mRemoteService = mService.get();
            mRemoteService.stopMirror();
            return true;
        }

        /**
         * Sends the current app tray to the head unit directly on the binder thread.
         */
        @Override
        public void cmdTest() throws RemoteException
        {
            UsbService mRemoteService = mService.get();
            mRemoteService.getAppTray();
        }

        /**
         * Runs the full stop sequence in stopServiceSelf, including telling the client
         * needStopService.
         */
        @Override
        public void stopService() throws RemoteException
        {
            mService.get().stopServiceSelf();
        }

        /**
         * Always returns 0 immediately; the real open happens later on mMSGHandler, and its return
         * value is not reported there.
         */
        @Override
        public int openDevice() throws RemoteException{
            mService.get().mMSGHandler.sendEmptyMessage(MSG_UI_CMD_OPEN_USB_DEVICE);
            return 0;
        }

        /**
         * Closes the accessory on the handler's looper; the service itself keeps running.
         */
        @Override
        public void closeDevice() throws RemoteException {
            mService.get().mMSGHandler.sendEmptyMessage(MSG_UI_CMD_CLOSE_USB_DEVICE);
        }

        @Override
        public void TestMTouch(boolean on) throws RemoteException {
        }

        /**
         * Forwards a GPS test request straight to USBConnect.
         */
        @Override
        public void TestFakeGps(boolean on, boolean useGps, double lat, double lon) throws RemoteException {
            UsbService mRemoteService = mService.get();
            mRemoteService.mUSB.sendTestGps(on, useGps, lat, lon);
        }

        /**
         * Posts a request that opens this app's MainActivity in MIRROR_MODE_APPS without asking it
         * to acknowledge the mirror mode.
         */
        @Override
        public void startAsusApp() throws RemoteException {
            UsbService mRemoteService = mService.get();
            mRemoteService.mMSGHandler.sendEmptyMessage(MSG_START_ASUS_APP);
        }

        @Override
        public void startAsusMainMode() throws RemoteException {
            UsbService mRemoteService = mService.get();
            mRemoteService.mMSGHandler.sendEmptyMessage(MSG_START_ASUS_MAINMODE);

        }

        /**
         * Lets the client acknowledge a mirror-mode change once its activity is ready; the ack is
         * sent from mMSGHandler.
         */
        @Override
        public void ackMirrorModeOk() throws RemoteException {
            UsbService mRemoteService = mService.get();
            mRemoteService.mMSGHandler.sendEmptyMessage(MSG_SEND_ACK_MIRROR_MODE_OK);
        }

        /**
         * Opens a 1000 ms window in which mbDeviceMainPageSelfClose is true, then tells the head
         * unit to return to its main page.
         */
        @Override
        public void backDeviceMainPage() throws RemoteException {
            UsbService mRemoteService = mService.get();
            mRemoteService.mMSGHandler.sendEmptyMessage(MSG_RCMD_BACK_DEVICE_MAINPAGE);
        }

        /**
         * Shows or hides the floating debug view; fps and GPS debug text is only added while it is
         * shown.
         */
        @Override
        public void floatDebug(boolean on) throws RemoteException {
            UsbService mRemoteService = mService.get();
            if (on) {
                mRemoteService.startShowDebug();
            } else {
                mRemoteService.stopShowDebug();
            }
        }

        @Override
        public boolean bRunFakeGps() throws RemoteException{
            UsbService mRemoteService = mService.get();
            return mRemoteService.mbFakeGpsRun;
        }

        /**
         * Acts only when the requested state differs from mbFakeGpsRun, so repeated calls do not
         * recreate or shut down managers.
         */
        @Override
        public void setRunFakeGps(boolean on) throws  RemoteException {
            UsbService mRemoteService = mService.get();
            if (mRemoteService.mbFakeGpsRun != on) {
                if (on) {
                    mRemoteService.startFakeGpsManager();
                } else {
                    mRemoteService.stopFakeGpsManager();
                }
            }
        }

        /**
         * When true, sendGPSData also pushes each head-unit fix into the network mock provider,
         * not only the GPS one.
         */
        @Override
        public boolean isWifiGpsSend() throws RemoteException {
            UsbService mRemoteService = mService.get();
            return mRemoteService.mbSendWifiFakeGps;
        }

        @Override
        public void wifiGpsSend(boolean send) throws RemoteException{
            UsbService mRemoteService = mService.get();
            mRemoteService.mbSendWifiFakeGps = send;
        }

        /**
         * True while phone GPS fixes are being sent to the head unit instead of the head unit
         * feeding the phone.
         */
        @Override
        public boolean isSendGpsByPhone() throws RemoteException{
            UsbService mRemoteService = mService.get();
            return mRemoteService.mbGpsByPhone;
        }

        @Override
        public void sendGpsByPhone(boolean send) throws  RemoteException {
            UsbService mRemoteService = mService.get();

            // first send information to car machine
            // then start phone gps
            mRemoteService.sendPhoneGpsToDevice(send);

        }

        /**
         * Exposes the car-dock state set by startMirror so the client can continue after
         * runCheckCarDockMode.
         */
        @Override
        public int getCheckCarDockModeState() throws RemoteException {
            UsbService mRemoteService = mService.get();
            return mRemoteService.mCheckCarDockModeState;
        }

        /**
         * Lets the client move the car-dock state on, for example back to NONE once it has handled
         * the default launcher.
         */
        @Override
        public void setCheckCarDockModeState(int checkCarDockModeState)  throws RemoteException {
            UsbService mRemoteService = mService.get();
            mRemoteService.mCheckCarDockModeState = checkCarDockModeState ;
        }

        /**
         * Starts real GPS updates every 1000 ms; the listener feeds the debug view and, when
         * enabled, the head unit.
         */
        @Override
        public void startGpsDebug() throws RemoteException{
            UsbService mRemoteService = mService.get();
            mRemoteService.startGpsDebug();
        }

        @Override
        public void stopGpsDebug() throws RemoteException{
            UsbService mRemoteService = mService.get();
            mRemoteService.stopGpsDebug();
        }

        /**
         * Asks the head unit to show its own frame rate; the phone-side counter is showPhoneFps.
         */
        @Override
        public void showFps(boolean mbTestShowFps) throws RemoteException {
            UsbService mRemoteService = mService.get();
            mRemoteService.mUSB.sendTestShowFps(mbTestShowFps);
        }

        /**
         * Enables the phone-side fps counter in both capture paths; the number only appears while
         * the floating debug view is shown.
         */
        @Override
        public void showPhoneFps(boolean test) throws RemoteException {
            UsbService mRemoteService = mService.get();
            mRemoteService.mbTestFps = test;
        }

        /**
         * True during the 1000 ms after a main-page command or mode change, so the client can tell
         * a self-close from a user action.
         */
        @Override
        public boolean isDeviceMainPageSelfClose() throws RemoteException {
            UsbService mRemoteService = mService.get();
            return mRemoteService.mbDeviceMainPageSelfClose;
        }

        /**
         * Restarts the 1000 ms timer; removeMessages first prevents an earlier pending reset from
         * clearing the flag too soon.
         */
        @Override
        public void resetDeviceMainPageSelfClose() throws RemoteException {
            UsbService mRemoteService = mService.get();
            mRemoteService.mMSGHandler.removeMessages(MSG_RESET_DEVICEMAINPAGE);
            mRemoteService.mMSGHandler.sendEmptyMessageDelayed(MSG_RESET_DEVICEMAINPAGE, mRemoteService.mDeviceMainPageResetTime);
        }

        /**
         * Set by checkSkipDeviceMainPageSelfClose for listed navigation packages and cleared at
         * the start of each processSetMirrorMode.
         */
        @Override
        public boolean isSkipCheckDeviceMainPageSelfColse() throws RemoteException {
            UsbService mRemoteService = mService.get();
            return mRemoteService.mbSkipCheckDeviceMainPageSelfClose;
        }

        /**
         * Returns null when there is no single default car-dock app or when this app is the
         * default; otherwise returns the other package's name, the same decision startMirror
         * makes.
         */
        @Override
        public String getCarmodeLauncherPackageName() throws RemoteException {
            UsbService mRemoteService = mService.get();
            String launcherPackage = mRemoteService.findLauncherPackageName();

            String appPackage = mRemoteService.getApplicationContext().getPackageName();
            if (launcherPackage == null || launcherPackage.equals("android")) {
                // no default launcher
                return null;
            }
            if (launcherPackage.equals(appPackage)) {
                return null;
            }
            return launcherPackage;
        }

        /**
         * Fields are passed through as given, without range checks, and sent from mMSGHandler.
         */
        @Override
        public void setDeviceTime(int year, int mon, int day, int hour, int min, int sec) throws RemoteException {
            UsbService mRemoteService = mService.get();
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("year", year);
            bundle.putInt("mon", mon);
            bundle.putInt("day", day);
            bundle.putInt("hour", hour);
            bundle.putInt("min", min);
            bundle.putInt("sec", sec);
            msg.setData(bundle);
            msg.what = MSG_SET_DEVICE_TIME;
            mRemoteService.mMSGHandler.sendMessage(msg);
        }

        /**
         * The zone name is forwarded unchanged to the head unit.
         */
        @Override
        public void setDeviceTimeZone(String tzName) throws RemoteException {
            UsbService mRemoteService = mService.get();
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("tzName", tzName);
            msg.setData(bundle);
            msg.what = MSG_SET_DEVICE_TIME_ZONE;
            mRemoteService.mMSGHandler.sendMessage(msg);
        }

        /**
         * The language/region code is forwarded unchanged to the head unit.
         */
        @Override
        public void setDeviceLanguage(String langRegCode) throws RemoteException {
            UsbService mRemoteService = mService.get();
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("langRegCode", langRegCode);
            msg.setData(bundle);
            msg.what = MSG_SET_DEVICE_LANGUAGE;
            mRemoteService.mMSGHandler.sendMessage(msg);
        }

        /**
         * Unlike the handler path, this runs checkPhoneAdb directly on the binder thread.
         */
        @Override
        public void tesADb() throws RemoteException {
            UsbService mRemoteService = mService.get();
            mRemoteService.checkPhoneAdb();
        }

        /**
         * Starts the sequence in stopOrientAndCheckAdb: hide the overlay, ask for an ADB check
         * after 500 ms, show the overlay again after 5000 ms.
         */
        @Override
        public void stopOrientAndCheckAdb()  throws RemoteException {
            UsbService mRemoteService = mService.get();
            mRemoteService.mMSGHandler.sendEmptyMessage(MSG_STOP_ORIENT_AND_CHECK_ADB);
        }

        /**
         * Android 9 Bluetooth address confirmation flag; the service only stores it, and onCreate
         * resets it to false.
         */
        @Override
        public boolean getConfirmAndroid9BTMacSate()  throws RemoteException {
            UsbService mRemoteService = mService.get();
            return mRemoteService.mComfirmAndroid9BTMacState;
        }

        @Override
        public void setConfirmAndroid9BTMacState(boolean state)  throws RemoteException {
            UsbService mRemoteService = mService.get();
            mRemoteService.mComfirmAndroid9BTMacState = state;
        }

        /**
         * true attaches the landscape overlay if it is not up, false removes it if it is; both run
         * on the calling binder thread.
         */
        @Override
        public void toOrientation(boolean toBootLoader)  throws RemoteException {
            UsbService mRemoteService = mService.get();
            if (toBootLoader) {
                if (!mRemoteService.bOrientation) {
                    mRemoteService.startOrientation();
                }
            } else {
                if (mRemoteService.bOrientation) {
                    mRemoteService.stopOrientationScreen();
                }
            }
        }

        /**
         * Reports mbUSBConnect, which is true only after UsbConnectOk and before any error or
         * stop.
         */
        @Override
        public boolean isDeviceConnect()  throws RemoteException {
            UsbService mRemoteService = mService.get();
            return mRemoteService.mbUSBConnect;
        }

        /**
         * The service clears this flag on USB open and on I/O errors; otherwise only the client
         * sets and reads it.
         */
        @Override
        public boolean isInitCommuncationData()  throws RemoteException {
            UsbService mRemoteService = mService.get();
            return mRemoteService.bInitCommuncationData;
        }

        @Override
        public void setInitCommuncationData(boolean init)  throws RemoteException {
            UsbService mRemoteService = mService.get();
            mRemoteService.bInitCommuncationData = init;
        }

        /**
         * Replaces the whole tray and sends it to the head unit at once; see updateAppTray for a
         * null array.
         */
        @Override
        public void updateAppTray(ResolveInfo[] appTrays) throws RemoteException{
            UsbService mRemoteService = mService.get();
            mRemoteService.updateAppTray(appTrays);
        }

        /**
         * Stores the unread count and forwards it to the head unit; send errors are printed and
         * ignored.
         */
        @Override
        public void updateUnReadNotificationCount(int count) throws RemoteException{
            UsbService mRemoteService = mService.get();
            mRemoteService.updatePhoneUnReadNotification(count);
        }

        /**
         * Only stored; the navigation launch uses MyApplication.defaultNavigationPackage.
         */
        @Override
        public void setNaviApp(String packageName) throws RemoteException{
            UsbService mRemoteService = mService.get();
            mRemoteService.mNaviPackageName = packageName;
        }


        /**
         * subtype travels in the bundle under the key "reserve" and reaches sendCmdDeviceDoBeep as
         * its second argument.
         */
        @Override
        public void doBeep(int type, int subtype) throws RemoteException{
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("type", type);
            data.putInt("reserve", subtype);
            msg.setData(data);
            msg.what = MSG_SEND_DO_BEEP;
            mService.get().mMSGHandler.sendMessage(msg);
        }

        /**
         * The five values are packed under fixed bundle keys that the MSG_SEND_HUDNAVIDATA case
         * reads back one by one.
         */
        @Override
        public void sendHudNaviData(int direct, int drvDistance, int spd, int spdLimit, int CamType) throws RemoteException{
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("direction", direct);
            data.putInt("drvDistance", drvDistance);
            data.putInt("drvSpeed", spd);
            data.putInt("speedLimit", spdLimit);
            data.putInt("speedCamera", CamType);
            msg.setData(data);
            msg.what = MSG_SEND_HUDNAVIDATA;
            mService.get().mMSGHandler.sendMessage(msg);
        }

        /**
         * Text-based variant: turn direction, distance and a road description string for the head
         * unit.
         */
        @Override
        public void sendHudNaviData2(int direction, int drvDistance, String roadInfo) throws RemoteException{
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("direction", direction);
            data.putInt("drvDistance", drvDistance);
            data.putString("roadInfo", roadInfo);
            msg.setData(data);
            msg.what = MSG_SEND_HUDNAVIDATA2;
            mService.get().mMSGHandler.sendMessage(msg);
        }


        /**
         * The OBD methods from here on call USBConnect directly on the binder thread, skipping the
         * handler, and do nothing when mUSB is null.
         */
        @Override
        public void sendOBDSpeed(float speed) throws RemoteException{
            UsbService mRemoteService = mService.get();
            if (mRemoteService.mUSB != null) {
                mRemoteService.mUSB.sendOBDSpeed(speed);
            }
        }

        @Override
        public void sendOBDEngineRPM(float rpm) throws RemoteException{
            UsbService mRemoteService = mService.get();
            if (mRemoteService.mUSB != null) {
                mRemoteService.mUSB.sendOBDEngineRPM(rpm);
            }
        }

        @Override
        public void sendOBDCoolantTemp(float temperature) throws RemoteException{
            UsbService mRemoteService = mService.get();
            if (mRemoteService.mUSB != null) {
                mRemoteService.mUSB.sendOBDCoolantTemp(temperature);
            }
        }

        @Override
        public void sendOBDAbsoluteThrottle(float throttle) throws RemoteException{
            UsbService mRemoteService = mService.get();
            if (mRemoteService.mUSB != null) {
                mRemoteService.mUSB.sendOBDAbsoluteThrottle(throttle);
            }
        }

        @Override
        public void sendOBDAbsolutePressure(int pressure) throws RemoteException{
            UsbService mRemoteService = mService.get();
            if (mRemoteService.mUSB != null) {
                mRemoteService.mUSB.sendOBDAbsolutePressure(pressure);
            }
        }

        /**
         * The error-code array is passed through unchanged.
         */
        @Override
        public void sendOBDErrorCodes(String[] ErrorCodes) throws RemoteException{
            UsbService mRemoteService = mService.get();
            if (mRemoteService.mUSB != null) {
                mRemoteService.mUSB.sendOBDErrorCodes(ErrorCodes);
            }

        }

        @Override
        public void sendOBDBatteryVoltage(float voltage) throws RemoteException{
            UsbService mRemoteService = mService.get();
            if (mRemoteService.mUSB != null) {
                mRemoteService.mUSB.sendOBDBatteryVoltage(voltage);
            }
        }


    }

    /**
     * A null callback is ignored, so a stray null registration cannot drop the current client.
     */
    public void registerCallback(IUsbServiceCallback callback)
    {
        if (callback != null)
        {
            this.mUsbServiceCalback = callback;

        }
    }

    /**
     * Clears only if the same object is registered; unregistering a stale callback leaves the
     * current client in place.
     */
    public void unregisterCallback(IUsbServiceCallback callback)
    {
        if (mUsbServiceCalback == callback)
        {
            mUsbServiceCalback = null;
        }
    }

    // USB accessory attached / detached
    private final BroadcastReceiver mCmdReceiver = new BroadcastReceiver() {


        // Runs on the main thread and handles both accessory actions registered in onCreate.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On detach of the matching accessory, the pending reopen is cancelled, the device
            // closed, the client told stopApp, and the whole service stopped.
            if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                Log.i(TAG, "usb accessory detached ");
                UsbAccessory acc = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                // Only the accessory whose model equals AoaConst.DEV_MODEL triggers teardown;
                // other accessories are ignored.
                if(acc.getModel().equals(AoaConst.DEV_MODEL)) {
                    mMSGHandler.removeMessages(MSG_OPEN_DEVICE);
                    mUSB.closeUsbDevice();
                    sendCloseUsbCB(1);
                    sendTestInfo("close usb 2");
                    sendTestInfo("detached usb device");
                    try {
                        if(mUsbServiceCalback != null)
                            mUsbServiceCalback.stopApp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    stopServiceSelf();
                }
            }
            else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                if (bDebug) {
                    Log.i(TAG, "usb accessory attached ");
                }
                sendTestInfo("attached usb device");
                mMSGHandler.removeMessages(MSG_OPEN_DEVICE);
                mMSGHandler.sendEmptyMessageDelayed(MSG_OPEN_DEVICE, 200);
            }
        }
    };

    /**
     * Commands arriving from the head unit. Most store a value and post to mMSGHandler, so the
     * work runs on the main looper whatever thread USBConnect calls from.
     */
    private USBConnect.IUSBAoaCallback mUSBCallback = new USBConnect.IUSBAoaCallback() {
        @Override
        public void UsbCmdStartMirror() {
            sendTestInfo("cmd start mirror");
        }

        @Override
        public void UsbCmdStopMirror() {
            sendTestInfo("cmd stop mirror");
        }

        // The mode is stored before posting, so processSetMirrorMode reads the requested value
        // when the message runs.
        @Override
        public void UsbCmdSetMirrorMode(int mirrorMode) {
            mMirrorMode = mirrorMode;
            mMSGHandler.sendEmptyMessage(MSG_SET_MIRROR_MODE);

            sendTestInfo("cmd set mirror mode m=" + mMirrorMode);
        }

        @Override
        public void UsbCmdStartSendImage() {

        }

        // Resets the stored mode only; any running capture continues until stopMirror.
        @Override
        public void UsbCmdStopSendImage() {
            mMirrorMode = CommandConst.MIRROR_MODE_NONE;
            sendTestInfo("cmd stop send image");
        }

        // Stores the head unit's address; MSG_BT_CONNECT then calls connectBTMac(true), so a later
        // bond also leads to an A2DP connect.
        @Override
        public void UsbCmdBTConnect(String macAddr) {
            mRemoteBTMac = new String(macAddr);
            mMSGHandler.sendEmptyMessage(MSG_BT_CONNECT);

            sendTestInfo("cmd bt connect");
        }

        // Old-style fix without motion data: bearing, speed and accuracy are sent as 0 to the mock
        // providers.
        @Override
        public void UsbGetGPSData(double latitude, double longitude, double altitude) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putDouble("lat", latitude);
            data.putDouble("lon", longitude);
            data.putDouble("alt", altitude);
            data.putFloat("bearing", 0);
            data.putFloat("speed", 0);
            data.putFloat("accuracy", 0);
            msg.setData(data);
            msg.what = MSG_SEND_GPS;
            mMSGHandler.sendMessage(msg);

        }

        // Full fix; both variants end in MSG_SEND_GPS, so the handler treats them alike.
        @Override
        public void UsbGetGPSData2(double latitude, double longitude, double altitude, float speed, float bearing, float accuracy) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putDouble("lat", latitude);
            data.putDouble("lon", longitude);
            data.putDouble("alt", altitude);
            data.putFloat("bearing", bearing);
            data.putFloat("speed", speed);
            data.putFloat("accuracy", accuracy);
            msg.setData(data);
            msg.what = MSG_SEND_GPS;
            mMSGHandler.sendMessage(msg);
        }

        @Override
        public void UsbGetGPSNmeaData(String s) {

        }

        // Flags are cleared immediately so other paths see the link as down; the teardown itself
        // runs 200 ms later on mMSGHandler.
        @Override
        public void UsbIOError(int errorCode) {
            mbUSBConnect = false;
            bInitCommuncationData = false;
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("error", errorCode);

            msg.setData(data);
            msg.what = MSG_USB_ERROR_PROCESS;

            // MSG_USB_ERROR_PROCESS closes the device and then stops the service.
            mMSGHandler.sendMessageDelayed(msg,200);

        }

        // The accessory opened but the protocol handshake has not happened, so the connected flags
        // stay false and the handler starts the connect retry loop.
        @Override
        public void UsbOpenOk() {
            mbUSBConnect = false;
            bInitCommuncationData = false;
            mMSGHandler.sendEmptyMessage(MSG_USB_DEVICE_OPEN);
        }

        @Override
        public void UsbCmdStartAsusApp() {
            sendTestInfo("cmd start asus app");
            mMSGHandler.sendEmptyMessage(MSG_START_ASUS_APP);
        }

        @Override
        public void UsbCmdGetAppTray() {
            sendTestInfo("cmd get app tray");
            mMSGHandler.sendEmptyMessage(MSG_GET_APP_TRAY);
        }

        // Queued to MSG_GTE_APP_TRAY_BMP, which calls getAppTrayBmp with the package name.
        @Override
        public void UsbCmdGetAppBmp(String packageName) {
            sendTestInfo("cmd get app tray bmp package=" + packageName);
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("package", packageName);
            msg.setData(data);
            msg.what = MSG_GTE_APP_TRAY_BMP;
            mMSGHandler.sendMessage(msg);
        }

        @Override
        public void UsbCmdStartApp(String packageName) {
            sendTestInfo("cmd start app package="+packageName);
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("package", packageName);
            msg.setData(data);
            msg.what = MSG_START_APP;
            mMSGHandler.sendMessage(msg);
        }

        // Answers straight away from the touch fields gathered so far; the ack reports why when
        // the touch socket is not ready.
        @Override
        public void UsbCmdGetMTouchInfo() {
            sendTestInfo("cmdGetMTouchInfo");
            sendAckMTouchInfo();
        }
        // Handshake complete. The handler stops the retries, adds the orientation overlay, asks
        // for GPS and the head unit's Bluetooth address, and notifies the client.
        @Override
        public void UsbConnectOk() {
            mbUSBConnect = true;
            mMSGHandler.sendEmptyMessage(MSG_USB_DEVICE_CONNECT);
        }

        // Raw touch, key and touch-command data go straight to the socket streamer without the
        // handler, keeping input latency low.
        @Override
        public void UsbGetMTouchRawData(byte[] data, int maxSize) {
            mMTouchSocketStreamer.sendCmdTouch(data, maxSize);
        }

        @Override
        public void UsbGetTKeyRawData(byte[] data, int maxSize) {
            mMTouchSocketStreamer.sendCmdTKey(data, maxSize);
        }

        @Override
        public void UsbGetTouchCmdData(int cmdType) {
            mMTouchSocketStreamer.sendTouchCmd(cmdType);
        }

        @Override
        public void UsbCmdPhoneReadNotification() {
            mMSGHandler.sendEmptyMessage(MSG_CMD_PHONE_READ_NOTIFICATION);
        }

        @Override
        public void UsbCmdPhoneReadAllNotifications() {
            mMSGHandler.sendEmptyMessage(MSG_CMD_PHONE_READ_ALL_NOTIFICATION);
        }

        @Override
        public void UsbCmdCheckKeyboard() {
            mMSGHandler.sendEmptyMessage(MSG_CMD_CHECK_KEYBOARD);
        }

        @Override
        public void UsbCmdPhoneBackMainPage() {
            mMSGHandler.sendEmptyMessage(MSG_CMD_PHONE_BACK_MAINPAGE);
        }

        @Override
        public void UsbGetGoogleGAScreenName(String screenName) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("screenName", screenName);
            msg.setData(data);
            msg.what = MSG_GET_GOOGLE_GA_SCREENNAME;
            mMSGHandler.sendMessage(msg);
        }

        @Override
        public void UsbGetGoogleGAEvent(String category, String action) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("category", category);
            data.putString("action", action);
            msg.setData(data);
            msg.what = MSG_GET_GOOGLE_GA_EVENT;
            mMSGHandler.sendMessage(msg);

        }

        // Null or empty means the head unit did not give an address, stored as "".
        // MSG_RUN_BT_CONNECT then runs either way.
        @Override
        public void UsbGetAckAskRemoteBtMac(String BtMac) {
            if (BtMac != null && (BtMac.length() > 0)) {
                mRemoteBTMac = new String(BtMac);
            } else {
                mRemoteBTMac = "";
            }
            mMSGHandler.sendEmptyMessage(MSG_RUN_BT_CONNECT);
        }
    };


    /**
     * Returns false only when no head unit address is known or the address is rejected. Example: a
     * not-yet-bonded device with forceConnect true starts bonding and sets mbForceConnect; once
     * bonded, mBTReceiver calls connectBTMac(false), which takes the bonded branch and connects
     * A2DP.
     */
    public boolean connectBTMac(boolean forceConnect)
    {
        if (mRemoteBTMac == null || (mRemoteBTMac.length() == 0))
            return false;
        // Cleared on every call, so the force flag never survives past one bond attempt.
        mbForceConnect = false;
        BluetoothAdapter mBluetoothAdapter
                = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice remoteDevice  = null;
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; that case
            // returns false.
            remoteDevice = mBluetoothAdapter.getRemoteDevice(mRemoteBTMac);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        // Returns true whether the device was connected or only asked to bond; the result says
        // only that an attempt began.
        if (remoteDevice != null) {
            if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                connectUsingBluetoothA2dp(this, remoteDevice);
            } else {
                pairDevice(remoteDevice);
                mbForceConnect = forceConnect;
            }
        }

        return true;
    }


    /**
     * Starts bonding by calling BluetoothDevice.createBond through reflection; failures are
     * printed and ignored, so the caller cannot tell a refused bond.
     */
    private void pairDevice(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects A2DP to the given device by two routes, both through hidden APIs: the system
     * "bluetooth_a2dp" binder when ServiceManager returns one, otherwise a profile proxy whose
     * hidden connect method is invoked by reflection. Every exception is caught and printed.
     */
    public void connectUsingBluetoothA2dp(final Context context, final BluetoothDevice deviceToConnect) {
        try {
            Class clazz = Class.forName("android.os.ServiceManager");
            Method getService = clazz.getDeclaredMethod("getService", String.class);
            // ServiceManager is not public API, so both the class and getService are reached
            // through reflection.
            IBinder binder = (IBinder) getService.invoke(clazz.newInstance(), "bluetooth_a2dp");
            if (binder == null) {
                BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceDisconnected(int profile) {
                    }

                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        BluetoothA2dp a2dp = (BluetoothA2dp) proxy;
                        try {
                            Method connect = a2dp.getClass().getMethod("connect", BluetoothDevice.class);
                            connect.invoke(a2dp, deviceToConnect);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }, BluetoothProfile.A2DP);
            } else {
                Class stubClass = Class.forName("android.bluetooth.IBluetoothA2dp");
                // Takes the first nested class of IBluetoothA2dp and calls its static asInterface
                // to wrap the binder.
                Class proxyClass = stubClass.getDeclaredClasses()[0];
                Method asInterface = proxyClass.getDeclaredMethod("asInterface", IBinder.class);
                asInterface.setAccessible(true);
                IBluetoothA2dp service = (IBluetoothA2dp) asInterface.invoke(null, binder);
                service.connect(deviceToConnect);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Profile proxies kept so onDestroy can close them through stopBtServiceListener.
     */
    BluetoothProfile mHeadSetService = null;
    BluetoothProfile mA2dpService = null;

    /**
     * Disconnects every connected headset-profile device except the one at strMac. It returns
     * early once mbDestroy is set, including when the proxy arrives after onDestroy.
     */
    public void disconnectHeadset(final Context context, String strMac)
    {
        if (mbDestroy)
            return;
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // The proxy is stored before the destroy check so stopBtServiceListener can still
                // close it.
                if (profile == BluetoothProfile.HEADSET) {
                    mHeadSetService = proxy;
                    if (mbDestroy) {
                        return;
                    }

                    BluetoothHeadset headset = (BluetoothHeadset) proxy;
                    List<BluetoothDevice> mDevices = headset.getConnectedDevices();
                    if (mDevices != null && mDevices.size() > 0) {
                        for (int i = 0; i < mDevices.size(); i++) {
                            if (mbDestroy) {
                                break;
                            }

                            try {
                                BluetoothDevice device = mDevices.get(i);
                                if (device != null) {
                                    // Address comparison is case-sensitive, so strMac must use the
                                    // adapter's own uppercase form to be kept.
                                    if (device.getAddress().equals(strMac))  {
                                        continue;
                                    }
                                    Log.d("test", "Disconnect headset coonect :" + device.getAddress());
                                    Method connect = headset.getClass().getMethod("disconnect", BluetoothDevice.class);
                                    connect.invoke(headset, device);
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }
                }
            }
        }, BluetoothProfile.HEADSET);
    }

    /**
     * Disconnects every A2DP device except strMac. The disconnect logic sits in the branch where
     * the ServiceManager lookup yields no binder; then a profile proxy is requested.
     */
    public void disconnectUsingBluetoothA2dp(final Context context, String strMac) {
        if (mbDestroy)
            return;
        try {
            Class clazz = Class.forName("android.os.ServiceManager");
            Method getService = clazz.getDeclaredMethod("getService", String.class);
            IBinder binder = (IBinder) getService.invoke(clazz.newInstance(), "bluetooth_a2dp");
            if (binder == null) {
                BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceDisconnected(int profile) {

                    }

                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        // As in the headset case, the proxy is recorded first so it can be closed
                        // on destroy.
                        if (profile == BluetoothProfile.A2DP) {
                            mA2dpService =  proxy;
                            if (mbDestroy) {
                                return;
                            }
                            BluetoothA2dp a2dp = (BluetoothA2dp) proxy;
                            List<BluetoothDevice> mDevices = a2dp.getConnectedDevices();
                            if (mDevices != null && mDevices.size() > 0) {
                                for (int i = 0; i < mDevices.size(); i++) {
                                    if (mbDestroy) {
                                        return;
                                    }
                                    BluetoothDevice device = mDevices.get(i);
                                    if (device != null) {
                                        Log.d("test", "disconnect a2dp connect:" + device.getAddress());
                                        if (device.getAddress().equals(strMac)) {
                                           continue;
                                        }
                                        try {
                                            Method connect = a2dp.getClass().getMethod("disconnect", BluetoothDevice.class);
                                            connect.invoke(a2dp, device);
                                        } catch (Exception exception) {
                                            exception.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }, BluetoothProfile.A2DP);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes whichever profile proxies were obtained; exceptions are caught so onDestroy
     * continues.
     */
    private void stopBtServiceListener(final Context context) {
        try {
            if (mHeadSetService != null) {
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET,mHeadSetService);
            }

            if (mA2dpService != null) {
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP,mA2dpService);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only when MyApplication.mbConnectBTByHu is set: drops headset and A2DP links to every device
     * except connectBt.
     */
    private void disconnectAllBTDevice(String connectBt) {
        if (MyApplication.mbConnectBTByHu) {
            disconnectHeadset(mContext,  connectBt);
            disconnectUsingBluetoothA2dp(mContext ,  connectBt);
        }
    }


    /**
     * Turns Bluetooth on without user interaction if it is off; exceptions, such as no adapter,
     * are printed and ignored.
     */
    void enableBT()
    {
        try {
            BluetoothAdapter mBluetoothAdapter
                    = BluetoothAdapter.getDefaultAdapter();
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Bond changes drive the force-connect follow-up, and pairing requests drive
     * auto-confirmation.
     */
    void registerBTBrodcast()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);  //绑定状态
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);  //配对请求
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);  //已连接
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(mBTReceiver, filter);
    }

    void unregisterBTBrodcast()
    {
        unregisterReceiver(mBTReceiver);
    }

    /**
     * Sets the music stream to its maximum; flags 0 means no volume UI is shown.
     */
    void setMaxMusicVolume()
    {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
    }

    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
            {
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                if(bondState == BluetoothDevice.BOND_BONDED&&state == BluetoothDevice.BOND_BONDING) {
                    if (mbForceConnect) {
                        connectBTMac(false);
                    }
                }
            }

        }
    };
    /**
     * Registered from onCreate to onDestroy. It handles bond completion for a pending
     * force-connect, and confirms pairing for the head unit's own address.
     */
    private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
            {
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                // Only a BONDING to BONDED transition counts; a re-bond or failed bond does not
                // trigger a connect.
                if(bondState == BluetoothDevice.BOND_BONDED&&state == BluetoothDevice.BOND_BONDING) {
                    if (mbForceConnect) {
                        connectBTMac(false);
                    }
                }
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                Log.i(TAG, "BluetoothDevice ACTION_PAIRING_REQUEST!!");
                intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
                try {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // An empty or unknown head unit address means no request is auto-confirmed;
                    // setPairingConfirmation failures are caught and printed.
                    if (device != null && mRemoteBTMac != null && mRemoteBTMac.length() > 0
                            && mRemoteBTMac.equalsIgnoreCase(device.getAddress())) {
                        device.setPairingConfirmation(true);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Created lazily by startGetGPS; stopGetGPS is a no-op until then.
     */
    private LocationManager  mLocationManager = null;

    /**
     * Receives real phone fixes. It logs them to the debug view when shown, and sends them to the
     * head unit only while mbGpsByPhone is true.
     */
    LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location == null)
                return;

            if (mbShowFloatDebug) {
                if (mDebuger != null) {
                    mDebuger.addText("gps f="+location.isFromMockProvider()+" lat="+location.getLatitude()+" lon="+location.getLongitude()+
                            " alt" +location.getAltitude() + " b="+location.getBearing() + " s="+location.getSpeed());
                }
            }
            // This is the phone-to-head-unit direction; sendGPSData handles the reverse direction
            // into mock providers.
            if (mbGpsByPhone) {
                if (mUSB != null) {
                    mUSB.sendGPSData2(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getSpeed(), location.getBearing(), location.getAccuracy());
                }
            }
        }

        public void onProviderDisabled( String provider) {

        }

        public void onProviderEnabled( String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };



    /**
     * Requests GPS-provider updates every 1000 ms with a minimum distance of 0, so fixes arrive
     * even when stationary.
     */
    public void startGetGPS() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        }

        if (mLocationManager == null)
            return;

        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
    }

    /**
     * Safe to call before startGetGPS; an unset manager makes it return early.
     */
    public void stopGetGPS()
    {
        if (mLocationManager == null) {
            return;
        }
        mLocationManager.removeUpdates(mLocationListener);
    }

    /**
     * Handles head-unit fixes. The first call starts the mock managers, the GPS mock always
     * receives the fix, and the network mock receives it only when mbSendWifiFakeGps is set.
     */
    public void sendGPSData(double lat, double lon, double alt,float bearing, float speed,float accuracy) {
        // Automatic start happens only once; if setRunFakeGps(false) stops the managers later,
        // later fixes are dropped until they are started again.
        if (mbFirstSetFakeGpsManager) {
            mbFirstSetFakeGpsManager = false;
            startFakeGpsManager();
        }
        if (mGPSLocation != null) {
            if (mbShowFloatDebug) {
                if (mDebuger != null) {
                    mDebuger.addText("fakegps: lat="+lat+" lon="+lon+" alt" +alt + " b="+bearing + " s="+speed + " a=" + accuracy);
                }
            }
            // send
            mGPSLocation.pushLocation(lat, lon, alt, bearing, speed, accuracy);
            // Network mock pushes depend on mbSendWifiFakeGps, which only the client toggles.
            if (mbSendWifiFakeGps) {
                if (mNetworkLocation != null) {
                    mNetworkLocation.pushLocation(lat,lon,alt, bearing, speed, accuracy);
                }
            }
        }

    }

    /**
     * Creates only missing managers, so repeated calls keep existing ones.
     */
    void startFakeGpsManager()
    {
        if (mGPSLocation == null) {
            mGPSLocation = new GpsMockManager(this, LocationManager.GPS_PROVIDER);
        }

        if (mNetworkLocation == null) {
            mNetworkLocation = new GpsMockManager(this, LocationManager.NETWORK_PROVIDER);
        }

        mbFakeGpsRun = true;
    }

    /**
     * Shuts down and drops both managers; the next start creates fresh instances.
     */
    void stopFakeGpsManager() {
        if (mGPSLocation != null) {
            mGPSLocation.shutdown();
            mGPSLocation = null;
        }

        if (mNetworkLocation != null) {
            mNetworkLocation.shutdown();
            mNetworkLocation = null;
        }

        mbFakeGpsRun = false;
    }

    /**
     * Header telling the head unit the image type, capture size and reported resolution; it must
     * go before frames for the same session.
     */
    public void sendUsbImageInfo() {

        mUSB.sendAcKMirror(this.mShowImageType, mShowWidth, mShowHeight, mResWidth, mResHeight);
    }


    /**
     * Runs when the head unit picks a mode. It resends the image header and opens the 1000 ms
     * self-close window, then acks now or leaves the ack to the launched activity. Example: APPS
     * while mirroring starts the 5000 ms watchdog and opens MainActivity with NeedAckMirrorMode
     * true; not mirroring acks at once.
     */
    public void processSetMirrorMode()
    {
        Log.d(TAG,"process Set MirrorMode bMirror=" + mbMirror + " mirrormode=" + mMirrorMode);
        sendUsbImageInfo();
        // Any mode change counts as a device main-page transition for the next 1000 ms.
        mbDeviceMainPageSelfClose = true;
        mMSGHandler.removeMessages(MSG_RESET_DEVICEMAINPAGE);
        mMSGHandler.sendEmptyMessageDelayed(MSG_RESET_DEVICEMAINPAGE, mDeviceMainPageResetTime);
        // Reset here so only a navigation launch in this same call can set it again.
        mbSkipCheckDeviceMainPageSelfClose = false;
        // Desktop mode sends the phone to its home screen and acks straight away.
        if (mbMirror && (mMirrorMode == CommandConst.MIRROR_MODE_DESKTOP)) {
            onBackPressed();
            sendUsbAckMirrorModeOk();
        } else if (mbMirror &&
                (mMirrorMode == CommandConst.MIRROR_MODE_APPS ||
                mMirrorMode == CommandConst.MIRROR_MODE_APPS_LAUNCH ||
                mMirrorMode == CommandConst.MIRROR_MODE_APPS_BTPHONECALL)) {
            // The phone-call variant is stored as plain APPS and acked without launching anything
            // or starting the watchdog.
            if (mMirrorMode == CommandConst.MIRROR_MODE_APPS_BTPHONECALL) {
                mMirrorMode = CommandConst.MIRROR_MODE_APPS;
                sendUsbAckMirrorModeOk();
                return;
            }
            startCheckMirrorImage();
            startAsusApp(mMirrorMode, true);
        } else if (mbMirror && (mMirrorMode == CommandConst.MIRROR_MODE_NOTIFICATION ||
                mMirrorMode == CommandConst.MIRROR_MODE_NOTIFICATION_READALL ||
                mMirrorMode == CommandConst.MIRROR_MODE_NOTIFICATION_READ)) {
            startAsusApp(mMirrorMode, true);
        } else if (mbMirror && (mMirrorMode == CommandConst.MIRROR_MODE_NAV)) {
            // With a default navigation app set, that app is launched and the ack follows 300 ms
            // later; without one, MainActivity handles navigation mode and is asked to ack.
            startCheckMirrorImage();
            if (MyApplication.defaultNavigationPackage != null) {
                startNaviApp();
                // The delay gives the navigation activity time to start before the head unit is
                // told the mode is ready.
                mMSGHandler.sendEmptyMessageDelayed(MSG_ACK_MIRROR_MODE, 300);
            } else {
                startAsusApp(mMirrorMode, true);
            }
        } else {
            sendUsbAckMirrorModeOk();
        }
    }

    /**
     * Tells the head unit the requested mirror mode is in place; skipped if mUSB is null.
     */
    public void sendUsbAckMirrorModeOk() {
        Log.d(TAG,"----------send usb ack mirrormodeok--------");
        if (mUSB != null)
            mUSB.sendAckMirrorModeOk();
    }

    /**
     * Despite the name, this starts the home screen, not a back action; NEW_TASK is required when
     * starting an activity from a service.
     */
    public void onBackPressed()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Requires MyApplication.defaultNavigationPackage to be non-null; processSetMirrorMode checks
     * it before calling. If the package has no launch intent, nothing starts and the skip flag
     * stays unset.
     */
    public void startNaviApp() {
        MainActivity.googlemapCardockModeDisable(this);
        Intent intent = null;
        PackageManager manager = getPackageManager();
        if (manager != null) {
            intent = manager.getLaunchIntentForPackage(MyApplication.defaultNavigationPackage.activityInfo.packageName);
        }

        if (intent != null )
        {
            checkSkipDeviceMainPageSelfClose(MyApplication.defaultNavigationPackage.activityInfo.packageName);
            startActivity(intent);
        }
    }

    /**
     * Sets mbSkipCheckDeviceMainPageSelfClose when packageName is in the skip list; it never
     * clears the flag, which processSetMirrorMode resets first.
     */
    public void checkSkipDeviceMainPageSelfClose(String packageName) {
        int count = MyApplication.NAVIGATION_PACKAGE_SKIP_CHECK_DEVICEMAINPAGE_LIST.length;
        for (int i = 0; i < count; i++){
            if (packageName.equals(MyApplication.NAVIGATION_PACKAGE_SKIP_CHECK_DEVICEMAINPAGE_LIST[i])) {
                mbSkipCheckDeviceMainPageSelfClose = true;
                return;
            }
        }
    }

    /**
     * Opens this app's MainActivity with extras "MirrorMode" and "NeedAckMirrorMode"; when the
     * latter is true, the activity is expected to send the mirror-mode ack.
     */
    public void startAsusApp(int mirrorMode, boolean needAckMirrorMode)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String pckName = getApplicationContext().getPackageName();
        String activityName = "com.teltario.aoausbconnect.MainActivity";

        intent.setClassName(pckName, activityName);
        // NEW_TASK is needed because the start comes from a service context with no activity task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle extras = new Bundle();
        extras.putInt("MirrorMode",mirrorMode);
        extras.putBoolean("NeedAckMirrorMode", needAckMirrorMode);
        intent.putExtras(extras);
        startActivity(intent);
    }

    public void startAsusAppByGoogleMapInformation(String title, String text, String bigText)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String pckName = getApplicationContext().getPackageName();
        String activityName = "com.teltario.aoausbconnect.MainActivity";

        intent.setClassName(pckName, activityName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle extras = new Bundle();
        extras.putInt("MirrorMode", CommandConst.MIRROR_MODE_NAV_NOTIFICATION);
        extras.putString("title", title);
        extras.putString("text", text);
        extras.putString("bigtext", bigText);

        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Leaves car mode, stops mock GPS and mirroring, and asks the client to stop. Client
     * exceptions are caught, so stopForeground and stopSelf always run.
     */
    public void stopServiceSelf()
    {
        try {
            mbUSBConnect = false;
            stopOrientationScreen();
            UiModeManager uiMode = (UiModeManager)getSystemService(UI_MODE_SERVICE);
            if(uiMode.getCurrentModeType()== Configuration.UI_MODE_TYPE_CAR){
                uiMode.disableCarMode(UiModeManager.DISABLE_CAR_MODE_GO_HOME);
            }
            stopFakeGpsManager();
            // Stopped before the client is told to stop, so no frames are sent to a client being
            // shut down.
            stopMirror();
            if(mUsbServiceCalback != null)
            {
                mUsbServiceCalback.needStopService();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Drops the foreground state before stopSelf; onDestroy then runs the rest of the
        // teardown.
        stopForeground(true);
        Log.d(TAG, "call service stop self");
        stopSelf();
    }

    /**
     * Sends the tray the client supplied last; it does not query installed apps.
     */
    public void getAppTray() {
        transAppTray();
    }

    private List<ApplicationInfo> checkForLaunchIntent(PackageManager pm,
                                                       List<ApplicationInfo> list) {
        ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo info : list) {
            try {
                if ( null != pm.getLaunchIntentForPackage(info.packageName) ) {
                    applist.add(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return applist;
    }

    /**
     * Replaces mAppInfos with the non-null entries of appInfos and sends the result. A null array
     * clears the list and returns before anything is sent to the head unit.
     */
    void updateAppTray(ResolveInfo[] appInfos) {
        mAppInfos.clear();
        // Returning here means the head unit keeps its previous tray even though the local list is
        // now empty.
        if (appInfos == null)
            return;
        int count = appInfos.length;
        for (int i=0; i<count; i++) {
            ResolveInfo appInfo = appInfos[i];
            if (appInfo != null ) {
                mAppInfos.add(appInfo);
            }
        }
        transAppTray();
    }

    /**
     * Serialises the tray as {"num":N,"app":[{"name":label,"package":pkg},...]} and sends it.
     * Example: two apps give num 2 and a two-item array; JSON or label failures are printed and
     * nothing is sent.
     */
    void transAppTray() {
        if (mPackageManager == null)
            mPackageManager = getPackageManager();
        int count = mAppInfos.size();
        try {
            JSONObject object = new JSONObject();
            // num is the list size; updateAppTray drops nulls, so it matches the number of array
            // items.
            object.put("num", count);

            JSONArray array = new JSONArray();
            for (int i = 0; i < count; i++) {
                ResolveInfo appInfo = mAppInfos.get(i);
                if (appInfo != null) {
                    JSONObject obj = new JSONObject();
                    String appName = appInfo.loadLabel(mPackageManager).toString();
                    obj.put("name", appName);
                    obj.put("package", appInfo.activityInfo.packageName);
                    array.put(obj);
                }
            }
            object.put("app", array);
            String appListData = object.toString();
            if (mUSB != null) {
                mUSB.sendAckAppTrayData(appListData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void getAppTrayBmp(String packageNme)
    {
    }

    /**
     * Launches a tray package by name (case-insensitive) through its launch intent. Empty names,
     * an empty tray or unknown packages do nothing, and only the first match is tried.
     */
    void startApp(String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return;
        }
        if (mAppInfos == null || mAppInfos.size() == 0) {
            return;
        }


        if (mPackageManager == null)
            mPackageManager = getPackageManager();
        int count = mAppInfos.size();

        for (int i=0; i<count; i++) {
            ResolveInfo appInfo = mAppInfos.get(i);
            if (appInfo != null ) {
                // Only packages the client placed in the tray can be launched from the head unit.
                if (packageName.equalsIgnoreCase(appInfo.activityInfo.packageName)) {
                    try {
                        Intent intent = mPackageManager.getLaunchIntentForPackage(appInfo.activityInfo.packageName);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Stops at the first match even if its launch failed.
                    break;
                 }
            }
        }
    }

    /**
     * Keeps the count locally and forwards it to the head unit; send errors are printed and
     * ignored.
     */
    void updatePhoneUnReadNotification( int count)
    {
        mUnReadNotifiactionCount = count;

        try {
            if (mUSB != null) {
                mUSB.sendInfoPhoneUnReadNotification(count);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the receiver on each call, so it should run only once, as onCreate does.
     */
    void registerNotificationServiceBrodcast()
    {
        mNotifiBroadcast = new NotificationBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(mNotifiBroadcastAction);
        registerReceiver(mNotifiBroadcast, filter);
    }

    void unregisterNotificationServiceBrodcast()
    {
        unregisterReceiver(mNotifiBroadcast);
    }

    /**
     * Forces landscape and keeps the screen on by adding a zero-size, transparent, non-touchable
     * overlay with a landscape orientation request, then lowers brightness. It does nothing
     * without overlay permission on Android M and later, or when the overlay is already up.
     */
    public void startOrientation()
    {
        // Without overlay permission the method quietly returns, leaving bOrientation false and
        // the brightness unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(mContext)) {
                return;
            }
        }
        // The guard keeps one overlay at a time; adding a second view would require two removals.
        if (!bOrientation) {
            mOrientationChanger1 = new LinearLayout(this);

            // TYPE_APPLICATION_OVERLAY is the overlay type allowed from Android O on; older
            // releases use TYPE_SYSTEM_OVERLAY.
            int windowLayout = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                windowLayout = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }


            mOrientationLayout1 = new WindowManager.LayoutParams(
                    windowLayout | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    0, PixelFormat.RGBA_8888);
            mOrientationLayout1.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            mOrientationLayout2 = new WindowManager.LayoutParams();

            // 系统级别的窗口
            int winType;
            // mOrientationLayout2 picks TYPE_TOAST up to N, TYPE_PHONE on O, and
            // TYPE_APPLICATION_OVERLAY after O.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                winType = Build.VERSION.SDK_INT > Build.VERSION_CODES.N ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_TOAST;
            } else {
                winType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            mOrientationLayout2.type = winType;

            mOrientationLayout2.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            mOrientationLayout1.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            // Zero size and zero alpha keep the overlay invisible; its screenOrientation still
            // makes the window manager rotate the display.
            mOrientationLayout2.width = 0;
            mOrientationLayout2.height =  0;
            mOrientationLayout1.width = 0;
            mOrientationLayout1.height = 0;

            mOrientationLayout2.format = PixelFormat.TRANSPARENT;
            //  1.0完全不透明,0.0完全透明
            mOrientationLayout2.alpha = 0;

            mOrientationLayout1.format = PixelFormat.TRANSPARENT;
            //  1.0完全不透明,0.0完全透明

            mOrientationLayout1.alpha = 0;
            mOrientationLayout2.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            mOrientationLayout1.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

            // Keep-screen-on on the overlay view holds the display awake as long as the view stays
            // attached.
            mOrientationChanger1.setKeepScreenOn(true);

            wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            wm.addView(mOrientationChanger1, mOrientationLayout1);
            mOrientationChanger1.setVisibility(View.VISIBLE);

            // The flag is raised before the brightness change, so stopOrientationScreen knows to
            // restore brightness.
            bOrientation = true;
            setSavePoserBrightness();
        }
    }

    /**
     * Removes the overlay views and restores brightness, only if the overlay was up; bOrientation
     * ends false in every case.
     */
    public void stopOrientationScreen()
    {
        if (bOrientation) {
            if (mOrientationChanger1 != null) {
                mOrientationChanger1.setKeepScreenOn(false);
                mOrientationChanger1.setVisibility(View.INVISIBLE);
                wm.removeView(mOrientationChanger1);
            }

            if (mOrientationChanger2 != null) {
                mOrientationChanger2.setKeepScreenOn(false);
                wm.removeView(mOrientationChanger2);
            }
            // Restores what setSavePoserBrightness saved; when nothing was saved, only the
            // brightness mode is restored.
            restoreBrightness();
        }
        // Cleared even when nothing was attached, so the next startOrientation can add the
        // overlay.
        bOrientation = false;
    }

    /**
     * Reports touch capability to the head unit with one of four statuses: OK, socket up but no
     * events parsed, ADB disabled, or socket not connected. Every status carries the touch fields
     * as they stand.
     */
    public void sendAckMTouchInfo()
    {
        // With no touch socket, the ADB setting decides between the development-not-enabled and
        // not-connected errors.
        if (bMTouchSocketConnect) {
            if (mbGetInputEvents) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                // Rotation is sampled only for the OK ack, so the head unit can map touches to the
                // current orientation.
                mOrientation = wm.getDefaultDisplay().getRotation();
                mUSB.sendAckMTouchInfo(CommandConst.MTS_INFO_OK,
                        mMToucNumber,
                        mOrientation,
                        mMTTouchRect,
                        mTKeyFlag);
                sendTestInfo("send mtouchinfo info_ok");
            } else {
                mUSB.sendAckMTouchInfo(CommandConst.MTS_INFO_ERROR_NOTGETEVENT,
                        mMToucNumber,
                        mOrientation,
                        mMTTouchRect,
                        mTKeyFlag);
                sendTestInfo("send mtouchinfo info_notevent");
            }
        } else {
            // The ADB setting is read through Settings.Secure with the Global key name; a missing
            // value defaults to 0, which counts as disabled.
            int enableAdb = Settings.Secure.getInt(mContext.getContentResolver(),  Settings.Global.ADB_ENABLED, 0);
            if (enableAdb == 0) {
                mUSB.sendAckMTouchInfo(CommandConst.MTS_INFO_ERROR_DEVELOPMENT_NOT_ENABLE,
                        mMToucNumber,
                        mOrientation,
                        mMTTouchRect,
                        mTKeyFlag);
                sendTestInfo("send mtouchinfo info_developenable");
            } else {
                mUSB.sendAckMTouchInfo(CommandConst.MTS_INFO_ERROR_NOTCONNECT,
                        mMToucNumber,
                        mOrientation,
                        mMTTouchRect,
                        mTKeyFlag);
                sendTestInfo("send mtouchinfo info_errorConnect");
            }
        }
    }

    /**
     * Socket events from the touch helper: connect asks for device info through mMSGHandler,
     * disconnect clears the flag, and an input-event ack rebuilds the touch description and
     * answers the head unit.
     */
    MyMTSocketStream.ISocketCallback mTouchSocketCallback
            = new MyMTSocketStream.ISocketCallback() {
        @Override
        public void SockConnectOk() {
            bMTouchSocketConnect = true;
            mMSGHandler.sendEmptyMessage(MSG_MTOUCH_CONNECT_OK);
            sendTestInfo("MTouch socket connect ");
        }

        @Override
        public void SockDisconnect() {
            // Reports a disconnect only on the transition from connected, so repeated disconnect
            // events stay quiet.
            if (bMTouchSocketConnect) {
                sendTestInfo("MTouch socket disconnect ");
            }
            bMTouchSocketConnect = false;
        }

        @Override
        public void SockGetAck(int nDataType, byte[] byteData, int nDataCount) {
            // input device config (JSON)
            if (nDataType == CommandConst.ACK_TOUCHSCREEN_INPUTEVENT && byteData != null && nDataCount > 0) {
                // Expected JSON:
                // {"version":n,"ABS":[{"event":e,"min":a,"max":b},...],"KEY":[{"event":k},...]}. A
                // parse error keeps the items added before it, so a partial list is still used.
                mInputEvents.clear();
                String str = new String(byteData);
                try {
                    JSONObject object = new JSONObject(str);
                    // version must be present as a number or parsing stops here, before any ABS
                    // item is added.
                    object.getDouble("version");
                    JSONArray absArray = object.getJSONArray("ABS");
                    int absCount = absArray.length();
                    for (int i = 0;i < absCount;i++) {
                        JSONObject item  = absArray.getJSONObject(i);
                        InputEventItem eventItem = new InputEventItem();
                        eventItem.mEvent = item.getInt("event");
                        eventItem.mMin = item.getInt("min");
                        eventItem.mMax = item.getInt("max");
                        eventItem.mType = InputEventItem.TYPE_ABS;
                        mInputEvents.add(eventItem);
                    }
                    JSONArray keyArray = object.getJSONArray("KEY");
                    int keyCount = keyArray.length();
                    for (int i = 0; i < keyCount; i++) {
                        JSONObject item = keyArray.getJSONObject(i);
                        InputEventItem eventItem = new InputEventItem();
                        eventItem.mEvent = item.getInt("event");
                        eventItem.mMin = 0;
                        eventItem.mMax = 1;
                        eventItem.mType = InputEventItem.TYPE_KEY;
                        mInputEvents.add(eventItem);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The touch summary is rebuilt from scratch on each packet; events missing from
                // this packet leave the earlier rect and slot values in place.
                int l = 0;
                int t = 0;
                int r = 0;
                int b = 0;
                mTKeyFlag = InputEventItem.KEY_FLAG_NONE;
                // Any parsed item, ABS or KEY, marks the events as received.
                mbGetInputEvents = false;
                if (mInputEvents.size() > 0) {
                    mbGetInputEvents = true;
                }
                int count = mInputEvents.size();
                for (int i = 0; i < count; i++) {
                    InputEventItem eventItem = mInputEvents.get(i);
                    if (eventItem.mType == InputEventItem.TYPE_ABS) {
                        if (eventItem.mEvent == InputEventItem.ABS_MT_SLOT) {
                            // Example: slot range 0 to 9 gives 9 - 0 + 1 = 10 touches.
                            mMToucNumber = eventItem.mMax - eventItem.mMin + 1;
                        } else if (eventItem.mEvent == InputEventItem.ABS_MT_POSITION_X) {
                            // Example: X range 0 to 1079 and Y range 0 to 2339 give the rect (0,
                            // 0, 1079, 2339).
                            l = eventItem.mMin;
                            r = eventItem.mMax;
                            mMTTouchRect.left = l;
                            mMTTouchRect.right = r;
                        } else if (eventItem.mEvent == InputEventItem.ABS_MT_POSITION_Y) {
                            t = eventItem.mMin;
                            b = eventItem.mMax;
                            mMTTouchRect.top = t;
                            mMTTouchRect.bottom = b;
                        }
                    } else if (eventItem.mType == InputEventItem.TYPE_KEY) {
                        // Home and back keys set their own bits, so a device with both reports
                        // KEY_FLAG_HOME | KEY_FLAG_BACK.
                        if (eventItem.mEvent == InputEventItem.KEY_HOME) {
                            mTKeyFlag |= InputEventItem.KEY_FLAG_HOME;
                        } else if (eventItem.mEvent == InputEventItem.KEY_BACK) {
                            mTKeyFlag |= InputEventItem.KEY_FLAG_BACK;
                        }
                    }
                }
                sendTestInfo("socket get GetMTouchInfo");
                sendAckMTouchInfo();
            }
        }
    };

    /**
     * Asks the head unit to check ADB only when the phone's ADB setting is exactly 1.
     */
    void checkPhoneAdb()
    {
        int enableAdb = Settings.Secure.getInt(mContext.getContentResolver(),  Settings.Global.ADB_ENABLED, 0);
        if (enableAdb == 1) {
            if (mUSB != null) {
                mUSB.sendCmdCheckADB();
            }
        }
    }

    // package of the default car dock activity, or null
    private String findLauncherPackageName(){
        // Resolves the default activity for MAIN plus CATEGORY_CAR_DOCK; with no default chosen,
        // the resolver chooser comes back, and callers detect it by the package "android".
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_CAR_DOCK);
        // Flags 0 means the default resolution rules apply, with no extra match filtering.
        ResolveInfo resolver = getPackageManager().resolveActivity(intent, 0);
        if (resolver == null) {
            return null;
        }
        if (resolver.activityInfo == null) {
            return null;
        }
        return resolver.activityInfo.packageName;
    }

    /**
     * Created when the service object is built, so messages are handled on the service's main
     * looper, one at a time, in the order sent.
     */
    Handler mMSGHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {

            // Each case handles one what code; unknown codes fall through to super.handleMessage.
            switch (msg.what)
            {
                // Beep type and reserve value go straight to USBConnect; send errors are printed.
                case MSG_SEND_DO_BEEP: {
                    Bundle data = msg.getData();
                    int type = data.getInt("type");
                    int subType = data.getInt("reserve");
                    try {
                        mUSB.sendCmdDeviceDoBeep(type, subType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                // Hands the other default car-dock package to the client so it can continue the
                // check that startMirror began.
                case MSG_CLEAN_CARDOCK_CHECK: {
                    String packageNmae = msg.getData().getString("packageName");
                    try {
                        if (mUsbServiceCalback != null) {
                            mUsbServiceCalback.runCheckCarDockMode(packageNmae);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;

                // Fires 1000 ms after the latest main-page event and ends the self-close window.
                case MSG_RESET_DEVICEMAINPAGE: {
                    mbDeviceMainPageSelfClose = false;
                }
                break;

                // Direct navigation data from a bound client, sent unchanged to the head unit.
                case MSG_SEND_HUDNAVIDATA: {
                    Bundle data = msg.getData();
                    int direct = data.getInt("direction");
                    int drvDistance = data.getInt("drvDistance");
                    int spd = data.getInt("drvSpeed");
                    int spdLimit = data.getInt("speedLimit");
                    int CamType = data.getInt("speedCamera");

                    try {
                        mUSB.sendHudNaviData(direct, drvDistance, spd, spdLimit,CamType);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                break;

                case MSG_SEND_HUDNAVIDATA2: {
                    Bundle data = msg.getData();
                    int direction = data.getInt("direction");
                    int drvDistance = data.getInt("drvDistance");
                    String roadInfo = data.getString("roadInfo");
                    try {
                        mUSB.sendHudNaviData2(direction, drvDistance, roadInfo);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                break;

                // Turns a navigation broadcast into HUD data. Example: turnType 5, turnDis 250,
                // speed 60 sends Right, 250, 60, with speed limit 0 and the camera indicator off;
                // turnType 0 keeps the direction cleared and replaces the distance with the clear
                // value.
                case MSG_OSMAND_NAVI: {
                    Bundle data = msg.getData();
                    int turnType = data.getInt("turnType");
                    int turnDis = data.getInt("turnDis");
                    int speed = data.getInt("speed");
                    try {
                        // map the OsmAnd turn type to a HUD direction
                        int direction = HudNaviConst.HUD_Direction_Clear;
                        // A speed of 0 or less becomes the HUD clear value, so the head unit shows
                        // no speed.
                        int drvSpeed = speed > 0 ? speed : HudNaviConst.HUD_Drv_Speed_Clear;
                        // Codes 2 to 4 are left turns, 5 to 7 right turns, 0 clears, and any other
                        // value means straight ahead.
                        switch (turnType) {
                            case 0:
                                turnDis = HudNaviConst.HUD_Drv_Distance_Clear;
                                break;
                            case 2:
                                direction = HudNaviConst.HUD_Direction_Left;
                                break;
                            case 3:
                                direction = HudNaviConst.HUD_Direction_UpLeft;
                                break;
                            case 4:
                                direction = HudNaviConst.HUD_Direction_U_Left;
                                break;
                            case 5:
                                direction = HudNaviConst.HUD_Direction_Right;
                                break;
                            case 6:
                                direction = HudNaviConst.HUD_Direction_UpRight;
                                break;
                            case 7:
                                direction = HudNaviConst.HUD_Direction_U_Right;
                                break;
                            default:
                                direction = HudNaviConst.HUD_Direction_GoStraight;
                                break;
                        }
                        // Speed limit is always 0 here because the broadcast does not carry one.
                        mUSB.sendHudNaviData(direction, turnDis, drvSpeed, 0,
                                HudNaviConst.HUD_SpeedCamera_IndicatorOff);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                // Navigation data from the map info receiver, sent in the road-text format.
                case MSG_GOOGLEMAP_NAVI: {
                    Bundle data = msg.getData();
                    int direction = data.getInt("direction");
                    int drvDistance = data.getInt("drvDistance");
                    String roadInfo = data.getString("roadInfo");
                    try {
                        if (mUSB != null) {
                            mUSB.sendHudNaviData2(direction, drvDistance, roadInfo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

                // Delayed reopen after an accessory attach; the result goes to the client under
                // the bDebug rule.
                case MSG_OPEN_DEVICE: {
                    int openRet = mUSB.openUsbDevice();
                    sendOpenUsbCB(openRet);
                }
                break;
                case MSG_ACK_MIRROR_MODE: {
                    sendUsbAckMirrorModeOk();
                }
                break;
                // Head-unit request: connect to its address, and force the connect after pairing
                // completes.
                case MSG_BT_CONNECT:
                    connectBTMac(true);
                    break;
                // If the phone's own address is known, other Bluetooth links are dropped (keeping
                // the head unit) and the head unit is asked to connect to the phone, when
                // MyApplication.mbConnectBTByHu allows it. Otherwise the head unit is left to
                // connect by itself.
                case MSG_RUN_BT_CONNECT:
                    String phoneBT = getPhoneMacAddress();
                    if (phoneBT != null && phoneBT.length() != 0) {
                        disconnectAllBTDevice(mRemoteBTMac);
                    }
                    // The adapter check only gates the request; nothing is sent on a phone without
                    // Bluetooth.
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter != null) {
                        Log.d(TAG, "get phone bt= " + phoneBT);
                        if (phoneBT != null && phoneBT.length() != 0) {
                            if (MyApplication.mbConnectBTByHu) {
                               mUSB.sendConnectBt(phoneBT);
                            }
                        } else {
                            Log.d(TAG, "ask connect by device");
                        }

                    }

                    break;
                // Shows or hides the existing overlay view; hiding it does not remove it from the
                // window manager.
                case MSG_ORIENTATION_SCREEN: {
                    boolean bOrient = msg.getData().getBoolean("bOrientation");
                        if (mOrientationChanger1 != null) {
                            if (bOrient) {
                                mOrientationChanger1.setVisibility(View.VISIBLE);
                            } else {
                                mOrientationChanger1.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    break;
                // The client gets latitude, longitude and altitude, then the full fix goes into
                // the mock providers.
                case MSG_SEND_GPS:
                {
                    Bundle data = msg.getData();
                    double lat = data.getDouble("lat");
                    double lon = data.getDouble("lon");
                    double alt = data.getDouble("alt");
                    float bearing = data.getFloat("bearing");
                    float speed = data.getFloat("speed");
                    float accuracy = data.getFloat("accuracy");
                    try {
                        // A dead client does not block the mock update, because the exception is
                        // caught before sendGPSData.
                        if (mUsbServiceCalback != null) {
                            mUsbServiceCalback.getGPSData(lat, lon, alt);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // sendGPSData may start the mock managers the first time it runs.
                    sendGPSData(lat, lon, alt, bearing, speed, accuracy);

                }

                break;
                // Main mode and apps mode both open MainActivity without an ack request; the
                // mirror-mode ack path goes through processSetMirrorMode.
                case MSG_START_ASUS_MAINMODE:
                    startAsusApp(CommandConst.MIRROR_MODE_MAIN, false);
                    break;

                case MSG_START_ASUS_APP:
                    startAsusApp(CommandConst.MIRROR_MODE_APPS, false);
                    break;

                case MSG_GET_APP_TRAY:
                    getAppTray();
                    break;
                case MSG_GTE_APP_TRAY_BMP: {
                    Bundle data = msg.getData();
                    String  packageName = data.getString("package");
                    getAppTrayBmp(packageName);
                }
                break;
                case MSG_START_APP: {
                    Bundle data = msg.getData();
                    String  packageName = data.getString("package");
                    startApp(packageName);
                }
                break;

                // Starts sending connect commands every 2000 ms until UsbConnectOk arrives or six
                // have been sent.
                case MSG_USB_DEVICE_OPEN:
                    startUsbConnectTry();
                    sendTestInfo("open usb ok");
                    break;
                    // Handshake finished: the retry loop is stopped first so no further connect
                    // commands go out on the live link.
                    case MSG_USB_DEVICE_CONNECT: {
                        sendTestInfo(" usb connect ok");
                        stopUsbConnectTry();
                        // Overlay and lowered brightness apply while the head unit is connected.
                        startOrientation();
                        // start gps
                        mUSB.sendCmdStartGPS();

                        enableBT();

                        // The reply comes back as UsbGetAckAskRemoteBtMac, which triggers
                        // MSG_RUN_BT_CONNECT.
                        mUSB.sendAskRemoteBtMac();

                        if (mUsbServiceCalback != null) {
                            try {
                                mUsbServiceCalback.usbDeviceConnect();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    break;
                case MSG_CMD_PHONE_READ_NOTIFICATION:
                    try {
                    if (mUsbServiceCalback != null) {
                        mUsbServiceCalback.cmdReadNewNotification();
                    }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_CMD_PHONE_READ_ALL_NOTIFICATION:
                    try {
                        if (mUsbServiceCalback != null) {
                            mUsbServiceCalback.cmdReadAllNotification();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // When a hardware keyboard is attached and visible, the system input-method picker
                // is shown so the user can choose how it types.
                case MSG_CMD_CHECK_KEYBOARD: {
                    Log.d(TAG,"check hardwarde keybard ");
                    Configuration config = getResources().getConfiguration();
                    if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showInputMethodPicker();
                    }
                }
                break;
                // The phone returns to its main page: the self-close window opens, the client is
                // told, and MainActivity opens in main mode.
                case MSG_CMD_PHONE_BACK_MAINPAGE: {
                    mbDeviceMainPageSelfClose = true;
                    mMSGHandler.removeMessages(MSG_RESET_DEVICEMAINPAGE);
                    mMSGHandler.sendEmptyMessageDelayed(MSG_RESET_DEVICEMAINPAGE, mDeviceMainPageResetTime);

                    try {
                        if (mUsbServiceCalback != null) {
                            mUsbServiceCalback.phoneBackMainPage();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startAsusApp(CommandConst.MIRROR_MODE_MAIN, false);
                }
                break;
                // After the touch socket connects, device info is requested; the reply lands in
                // SockGetAck, which answers the head unit.
                case MSG_MTOUCH_CONNECT_OK: {
                    if (mMTouchSocketStreamer != null) {
                        Log.d(TAG,"mtouch socket cmd get touchinfo");
                        sendTestInfo("mtouch socket cmd get touchinfo");
                        mMTouchSocketStreamer.sendCmdGetTouchScreenInfo();
                    }
                }
                break;
                case MSG_CHECK_PHONE_ADB:{
                    checkPhoneAdb();
                }
                break;
                // Full teardown after an I/O error: flags cleared, overlay removed, close
                // broadcast sent, client told stopApp, device closed, and the service stopped.
                case MSG_USB_ERROR_PROCESS:{
                    Log.i(TAG, "usb error process");
                    mbUSBConnect = false;
                    bInitCommuncationData = false;
                    int error = msg.getData().getInt("error");
                    sendTestInfo("io error =" + error);
                    stopOrientationScreen();
                    // Other components listening for this action learn that the link closed.
                    sendBroadcast(new Intent("com.teltario.aoausbconnect.close.action"));
                    try {
                        if(mUsbServiceCalback != null) {
                            mUsbServiceCalback.stopApp();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Sleeps 100 ms on the main looper, giving the client a moment after stopApp
                    // before the device closes.
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Closed before stopServiceSelf so no mirror frames are written to a failed
                    // link.
                    mUSB.closeUsbDevice();
                    sendCloseUsbCB(1);
                    sendTestInfo("close usb 3");
                    stopServiceSelf();
                }
                break;
                // Image watchdog: MSG_CHECK_GET_IMAGE is posted 5000 ms after
                // startCheckMirrorImage.
                case MSG_CHECK_GET_IMAGE: {
                    checkMirrorImage();
                }
                 break;
                // Runs the hide, check, show sequence only when ADB is enabled.
                case MSG_STOP_ORIENT_AND_CHECK_ADB: {
                    stopOrientAndCheckAdb();
                }
                 break;
                case MSG_SEND_CHECK_ADB:{
                    if (mUSB != null) {
                        mUSB.sendCmdCheckADB();
                    }
                }
                break;
                // Head-unit main page request from the client: opens the self-close window and
                // forwards the command.
                case MSG_RCMD_BACK_DEVICE_MAINPAGE:{
                    Log.d(TAG,"back to device main page");
                    mbDeviceMainPageSelfClose = true;
                    mMSGHandler.removeMessages(MSG_RESET_DEVICEMAINPAGE);
                    mMSGHandler.sendEmptyMessageDelayed(MSG_RESET_DEVICEMAINPAGE, mDeviceMainPageResetTime);

                    if (mUSB != null) {
                        mUSB.sendCmdDeviceBackMainPage();
                    }
                }
                break;
                case MSG_SEND_ACK_MIRROR_MODE_OK: {
                    sendUsbAckMirrorModeOk();
                }
                break;
                // USBConnect's mode command ends here, on the main looper, so launching activities
                // and acking happen in order.
                case  MSG_SET_MIRROR_MODE:
                    processSetMirrorMode();
                    break;
                // Screen names and events from the head unit go to the client, which records them.
                case MSG_GET_GOOGLE_GA_SCREENNAME: {
                    String screenName = msg.getData().getString("screenName");
                    try {
                        if (mUsbServiceCalback != null) {
                            mUsbServiceCalback.sendGAScreenName(screenName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case MSG_GET_GOOGLE_GA_EVENT: {
                    Bundle data = msg.getData();
                    String category = data.getString("category");
                    String action = data.getString("action");
                    try {
                        if (mUsbServiceCalback != null) {
                            mUsbServiceCalback.sendGAEvent(category, action);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                // The six date and time fields are read back under the same keys setDeviceTime
                // used.
                case MSG_SET_DEVICE_TIME: {
                    Bundle data = msg.getData();
                    int year = data.getInt("year");
                    int mon = data.getInt("mon");
                    int day = data.getInt("day");
                    int hour = data.getInt("hour");
                    int min = data.getInt("min");
                    int sec = data.getInt("sec");
                    if (mUSB != null) {
                        mUSB.sendSettingSetTime(year, mon, day, hour, min, sec);
                    }
                }
                break;
                case MSG_SET_DEVICE_TIME_ZONE: {
                    String timezone = msg.getData().getString("tzName");
                    if (mUSB != null) {
                        mUSB.sendSettingSetTimeZone(timezone);
                    }
                }
                break;
                case MSG_SET_DEVICE_LANGUAGE: {
                    String langRegCode = msg.getData().getString("langRegCode");
                    if (mUSB != null) {
                        mUSB.sendSettingSetLanguage(langRegCode);
                    }
                }
                break;
                // UI-driven open; unlike MSG_OPEN_DEVICE, the return value is not reported to the
                // client.
                case MSG_UI_CMD_OPEN_USB_DEVICE: {
                    mUSB.openUsbDevice();
                    break;
                }
                // Closes the link but leaves the service and mirroring running.
                case MSG_UI_CMD_CLOSE_USB_DEVICE: {
                    mUSB.closeUsbDevice();
                    sendTestInfo("close usb 5");
                    break;
                }
                // Combined OBD sample of speed, rpm, coolant temperature and battery voltage,
                // forwarded as one message.
                case MSG_OBD_DATA_ALL: {
                    Bundle data = msg.getData();
                    float speed = data.getFloat("speed");
                    float rpm = data.getFloat("rpm");
                    float coolantTemp = data.getFloat("coolantTemp");
                    float batteryVoltage = data.getFloat("batteryVoltage");
                    if (mUSB != null) {
                        mUSB.sendOBDAllData(speed, rpm, coolantTemp, batteryVoltage);
                    }
                    break;
                }
                case  MSG_OBD_DATA_ERRORCODES: {
                    String[] errorCodes = msg.getData().getStringArray("errors");
                    if (mUSB != null) {
                        mUSB.sendOBDErrorCodes(errorCodes);
                    }
                    break;
                }
                // Watch fatigue counts (current and total) forwarded unchanged.
                case MSG_SMARTWATCH_FATIGUE: {
                    Bundle data = msg.getData();
                    int doze_current = data.getInt("doze_current");
                    int doze_total = data.getInt("doze_total");
                    if (mUSB != null) {
                        mUSB.sendSmartWatchFatigue(doze_current, doze_total);
                    }
                }
                break;
            }
            // Called for every message, after the switch has handled it.
            super.handleMessage(msg);
        }

    };

    /**
     * One retry step, posted to mMSGHandler: it sends a connect command and reschedules itself
     * every 2000 ms while not connected and still trying, and stops after the fifth retry.
     */
    Runnable mTryUsbConnectRun    = new Runnable() {
        @Override
        public void run() {
            // Once connected it stops rescheduling, even if stopUsbConnectTry has not run yet.
            if (!mbUSBConnect) {
                if (mbUsbConnectTry) {
                    mReTryUsbConnectIndex++;
                    // The counter starts at 0, so retries 1 through 5 send and the sixth run stops
                    // the loop.
                    if (mReTryUsbConnectIndex > mReTryUsbConnectMaxIndex) {
                        Log.d(TAG, "try to connect usb connect  too much time ,stop send");
                        stopUsbConnectTry();
                    } else {
                        mUSB.sendCmdUsbConnect();
                        mMSGHandler.postDelayed(this, mReTryUsbConnectTime);
                        sendTestInfo("send cmd usb connect check again");
                    }
                }
            }
        }
    };

    /**
     * The guard prevents two retry chains from running at once; the first command goes out
     * immediately.
     */
    void startUsbConnectTry() {
        if (!mbUsbConnectTry) {
            mbUsbConnectTry = true;
            mReTryUsbConnectIndex = 0;
            mUSB.sendCmdUsbConnect();
            mMSGHandler.postDelayed(mTryUsbConnectRun, mReTryUsbConnectTime);
        }
    }

    /**
     * Only clears the flag; an already posted run sees it false and ends the chain without
     * sending.
     */
    void stopUsbConnectTry() {
        mbUsbConnectTry = false;
    }

    /**
     * Copies turn type, distance and speed from the navigation broadcast into a message, so the
     * mapping runs on mMSGHandler.
     */
    BroadcastReceiver mOsmandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BC_SEND_NAVI_INFO.equals(action)){
                // Missing extras default to 0; turnType 0 then clears the HUD distance.
                int turnType = intent.getIntExtra("turnType", 0);
                int turnDis = intent.getIntExtra("turnDis", 0);
                int speed = intent.getIntExtra("speed", 0);
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt("turnType", turnType);
                data.putInt("turnDis", turnDis);
                data.putInt("speed", speed);
                msg.setData(data);
                msg.what = MSG_OSMAND_NAVI;
                mMSGHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy; registering twice would need two
     * unregisters.
     */
    void registerOsmandBrodcast()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BC_SEND_NAVI_INFO);
        registerReceiver(mOsmandReceiver, filter);
    }

    void unregisterOsmandBrodcast()
    {
        unregisterReceiver(mOsmandReceiver);
    }



    /**
     * True while the floating debug view is shown; fps and GPS text is only added while it is
     * true.
     */
    private boolean mbShowFloatDebug = false;
    /**
     * Created on first show and discarded on stop, so each show after a stop uses a fresh
     * instance.
     */
    public FloatingDebug2 mDebuger = null;

    /**
     * Idempotent: a second call while shown does nothing.
     */
    void startShowDebug()
    {
        if (!mbShowFloatDebug) {
            if (mDebuger == null) {
                mDebuger = new FloatingDebug2(this);
            }

            mDebuger.startShow();
            mbShowFloatDebug = true;
        }
    }

    /**
     * Stops and drops the view, and clears the flag even when no view existed.
     */
    void stopShowDebug()
    {
        if (mDebuger != null) {
            mDebuger.stopShow();
            mDebuger = null;
        }
        mbShowFloatDebug = false;
    }

    /**
     * GPS debug is simply the phone location listener; the debug view prints fixes only while
     * shown.
     */
    void startGpsDebug()
    {
        startGetGPS();
    }

    void stopGpsDebug()
    {
        stopGetGPS();
    }

    /**
     * Starts the external OBD data service by explicit action and package; if it is missing, the
     * exception is printed and onCreate continues.
     */
    public void startOBDDataService()
    {
        try {
            Intent tStartOBDService = new Intent();
            tStartOBDService.setAction("tw.com.baoruh.telcom.BaoruhService.START_SERVICE");
            tStartOBDService.setPackage("tw.com.baoruh.telcom");
            startService(tStartOBDService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * stopService uses the same action and package as the start intent.
     */
    public void stopOBDDataService()
    {
        try {
            Intent tStopOBDService = new Intent();
            tStopOBDService.setAction("tw.com.baoruh.telcom.BaoruhService.START_SERVICE");
            tStopOBDService.setPackage("tw.com.baoruh.telcom");
            stopService(tStopOBDService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Off by default; the client enables it to feed the network mock provider too.
     */
    boolean mbSendWifiFakeGps = false;
    /**
     * Off by default; sendPhoneGpsToDevice sets it, and the location listener checks it on every
     * fix.
     */
    boolean mbGpsByPhone = false;

    /**
     * Order: raise or clear the flag, tell the head unit which side provides GPS, then start or
     * stop phone location updates.
     */
    public void sendPhoneGpsToDevice(boolean sendGps) {
        mbGpsByPhone = sendGps;
        if (mUSB != null) {
            mUSB.SendCmdSendGpsByPhone(sendGps);
        }
        if (sendGps) {
            startGpsDebug();
        } else {
            stopGpsDebug();
        }

    }

    public void sendImageCount()
    {

    }

    public void startOrientationServer()
    {
    }


    /**
     * Saves the brightness mode, switches to manual, and lowers brightness to SAVEPOWER_BRIGHTNESS
     * if it is higher. Example: 180 is saved and set to 100; 80 is left as is, mSystemBrightness
     * stays -1, and restore later only resets the mode.
     */
    public void setSavePoserBrightness(){
        mSystemBrightness = -1;
        ContentResolver resolver = getContentResolver();
        if (resolver == null) {
            return;
        }

        // Without WRITE_SETTINGS permission on M and later, nothing is read or changed, and
        // restore later finds nothing to restore.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                Log.d(TAG,"not get the persion to write");
                return;
            }
        }
        // -1 means unread, so a failed read skips the lowering step.
        int brightness = -1;
        try {
            // The mode is saved before being forced to manual, so restoreBrightness can switch
            // automatic brightness back on.
            mSystemBrightnessMode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings
                    .System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            brightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
        }
        catch (Settings.SettingNotFoundException e)
        {
            Log.e("Error", "Cannot access system brightness");
            e.printStackTrace();
        }
        // Only brightness above the power-saving level is lowered and remembered.
        if (brightness != -1 && brightness > SAVEPOWER_BRIGHTNESS ) {
            mSystemBrightness = brightness;
            try {
                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, SAVEPOWER_BRIGHTNESS);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Puts back the saved brightness and mode; -1 in either field skips that part.
     */
    public void restoreBrightness() {
        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                Log.d(TAG,"not get the persion to write");
                return;
            }
        }
        // A saved value exists only if setSavePoserBrightness lowered it.
        if (mSystemBrightness != -1) {
            if (null == resolver)
                return;

            try {
                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, mSystemBrightness);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The mode is restored on its own, so automatic brightness returns even when the level was
        // never changed.
        if (mSystemBrightnessMode != -1 && resolver != null) {
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mSystemBrightnessMode);
        }
    }

    /**
     * Finds the phone's Bluetooth address. From Android M the public getAddress returns a fixed
     * placeholder for apps, so reflection comes first, then the bluetooth_address secure setting.
     * Null means no adapter or nothing found.
     */
    String getPhoneMacAddress() {
        String mac = null;
        // 获取默认的bluetoothAdapter对象
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter != null)  {
            // Before M the public getAddress is used directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mac = getBtAddressViaReflection();
                if (mac == null) {
                    mac = Settings.Secure.getString(mContext.getContentResolver(), "bluetooth_address");
                }
            } else {
                mac = mBtAdapter.getAddress().toString(); // 获取蓝牙的mac地址
            }
            Log.d(TAG,"get phone bt= " + mac);
        }
        return  mac;
    }

    /**
     * Uses the Mirror reflection DSL to read the adapter's private mService field and call
     * getAddress on it. Returns null when the field is null, the result is not a String, or
     * anything throws.
     */
    public static String getBtAddressViaReflection() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // The field is private in BluetoothAdapter, so this works only where that field
            // exists.
            Object bluetoothManagerService = new Mirror().on(bluetoothAdapter).get().field("mService");
            if (bluetoothManagerService == null) {
                Log.w("test", "couldn't find bluetoothManagerService");
                return null;
            }
            // A non-String result, including null, is reported as no address.
            Object address = new Mirror().on(bluetoothManagerService).invoke().method("getAddress").withoutArgs();
            if (address instanceof String) {
                Log.w("test", "using reflection to get the BT MAC address: " + address);
                return (String) address;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * On the 0 to 255 system brightness scale, 100 is about 39 percent.
     */
    static final int SAVEPOWER_BRIGHTNESS = 100;
    /**
     * mSystemBrightness and mSystemBrightnessMode are -1 when nothing is saved.
     */
    int mSystemBrightness = -1 ;
    int mSystemBrightnessMode = -1;
    /**
     * Cleared by the service on USB open and on I/O errors; otherwise set and read only by the
     * client.
     */
    boolean bInitCommuncationData = false;
    /**
     * Hides the overlay now, asks for the ADB check 500 ms later, and shows the overlay again at
     * 5000 ms, so the check can run without the forced orientation.
     */
    void stopOrientAndCheckAdb() {
        int enableAdb = Settings.Secure.getInt(mContext.getContentResolver(),  Settings.Global.ADB_ENABLED, 0);
        if (enableAdb == 1) {
            if (mUSB != null) {
                // Pending visibility changes are cancelled first, so an older show or hide cannot
                // land inside the window.
                mMSGHandler.removeMessages(MSG_ORIENTATION_SCREEN);
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putBoolean("bOrientation", false);
                msg.setData(data);
                msg.what = MSG_ORIENTATION_SCREEN;
                mMSGHandler.sendMessage(msg);
                // The check is sent halfway through, after the hide has taken effect.
                mMSGHandler.sendEmptyMessageDelayed(MSG_SEND_CHECK_ADB, 500);

                Message msg1 = new Message();
                Bundle data1 = new Bundle();
                data1.putBoolean("bOrientation", true);
                msg1.setData(data1);
                msg1.what = MSG_ORIENTATION_SCREEN;
                // The overlay returns after 5000 ms whatever the check's outcome.
                mMSGHandler.sendMessageDelayed(msg1, 5000);
            }
        }
    }

    /**
     * True for 1000 ms after a main-page event or mode change; the delayed
     * MSG_RESET_DEVICEMAINPAGE clears it.
     */
    boolean mbDeviceMainPageSelfClose = false;
    /**
     * Set when the launched navigation app is on the skip list; processSetMirrorMode clears it.
     */
    boolean mbSkipCheckDeviceMainPageSelfClose = false;
    /**
     * Length in milliseconds of the self-close window.
     */
    final int mDeviceMainPageResetTime  = 1000;


    /**
     * Created in onCreate and closed in onDestroy.
     */
    GoogleMapNaviInfoReceiver mGoogleMapNaviReciver = null;


    /**
     * Posts map navigation data to mMSGHandler so it reaches USBConnect on the main looper.
     */
    GoogleMapNaviInfoReceiver.GoogleMapNaviInfoCallback mGoogleMapNaviReceiverInterface = new GoogleMapNaviInfoReceiver.GoogleMapNaviInfoCallback() {
        @Override
        public void  getNaviInfo(int direction, int drvDistance, String roadInfo) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("direction", direction);
            data.putInt("drvDistance", drvDistance);
            data.putString("roadInfo", roadInfo);
            msg.setData(data);
            msg.what = MSG_GOOGLEMAP_NAVI;
            mMSGHandler.sendMessage(msg);
        }
    };

    /**
     * Created in onCreate and closed in onDestroy.
     */
    OBDBroadcastReceiver mOBDReceiver = null;

    /**
     * Only error codes and the combined sample are forwarded; the single-value callbacks are left
     * empty.
     */
    private OBDBroadcastReceiver.OBDDataReceiverInterface mOBDReceiverCallback =
            new OBDBroadcastReceiver.OBDDataReceiverInterface() {
        @Override
        public void getSpeed(float speed) {
        }

        @Override
        public void getEngineRPM(float engineRPM) {
        }

        @Override
        public void getCoolantTemp(float coolantTemp) {
        }

        @Override
        public void getAbsoluteThrottle(float absoluteThrottle) {
        }

        @Override
        public void getBatteryVoltage(float batteryVoltage) {
        }

        @Override
        public void getAbsolutePressure(int absolutePressure) {
        }

        // The code array rides in the bundle under "errors" and is read back under the same key.
        @Override
        public void getErrorCodes(String[] ErrorCodes) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putStringArray("errors", ErrorCodes);
            msg.setData(data);
            msg.what = MSG_OBD_DATA_ERRORCODES;
            mMSGHandler.sendMessage(msg);
        }

        @Override
        public void getAllData(float speed, float rpm, float coolantTemp, float batteryVoltage) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putFloat("speed", speed);
            data.putFloat("rpm", rpm);
            data.putFloat("coolantTemp", coolantTemp);
            data.putFloat("batteryVoltage", batteryVoltage);
            msg.setData(data);
            msg.what = MSG_OBD_DATA_ALL;
            mMSGHandler.sendMessage(msg);
        }
    };

    /**
     * Listens for OBD service state changes; its callback advances the service step by step.
     */
    OBDServiceUIBroadcastReceiver mOBDServiceReceiver = null;

    /**
     * Service started: ask it to connect over Bluetooth. Connected: ask it to start sending data.
     * Other states are ignored.
     */
    private OBDServiceUIBroadcastReceiver.OBDDataUICallback mODBServiceCallback = new OBDServiceUIBroadcastReceiver.OBDDataUICallback() {
        @Override
        public void getServiceState(int state) {
            if (state == OBDServiceUIBroadcastReceiver.TU_STATE_SERVICE_START) {
                OBDServiceUIBroadcastReceiver.sendServiceCmd(mContext, OBDServiceUIBroadcastReceiver.TS_CMD_START_BT_CONNECT);
            } else if (state == OBDServiceUIBroadcastReceiver.TU_STATE_CONNECT_OK) {
                OBDServiceUIBroadcastReceiver.sendServiceCmd(mContext, OBDServiceUIBroadcastReceiver.TS_CMD_START_GET_OBD_DATA);
            }
        }
    };



    /**
     * mSartWatchReceiver is closed in onDestroy, and mSmartWatchServiceHelper is started in
     * onCreate and stopped in onDestroy.
     */
    SmartWatchInfoReceiver mSartWatchReceiver = null;
    SmartWatchServiceHelper mSmartWatchServiceHelper = null;


    /**
     * Posts fatigue counts to mMSGHandler so the USB send happens on the main looper.
     */
    private SmartWatchInfoReceiver.SmartWatchInfoCallback mSmartWatchCallback =
            new SmartWatchInfoReceiver.SmartWatchInfoCallback() {
                @Override
                public void getFatigueInfo(int doze_current, int doze_total) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putInt("doze_current", doze_current);
                    data.putInt("doze_total", doze_total);
                    msg.setData(data);
                    msg.what = MSG_SMARTWATCH_FATIGUE;
                    mMSGHandler.sendMessage(msg);
                }
            };


    /**
     * Runs when the 5000 ms watchdog fires. If no frame arrived, it shows a toast, stops
     * mirroring, and asks the client to restart it; with no client, it opens MainActivity in main
     * mode instead.
     */
    void checkMirrorImage() {
        if (!mbGetMirrorImage) {
            try {
                // The toast is posted to the main looper so it works whichever thread calls this
                // method.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext,"restart Mirror Image", Toast.LENGTH_SHORT).show();
                    }
                });

                // Stopping first clears mbMirror so the client's restart can call startMirror
                // again.
                stopMirror();
                try {
                    if (mUsbServiceCalback != null) {
                        mUsbServiceCalback.restartMirror();
                    } else {
                        startAsusApp(CommandConst.MIRROR_MODE_MAIN, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the frame flag and restarts the 5000 ms timer; removing the pending check first means
     * only the latest start counts.
     */
    void startCheckMirrorImage() {
        mbGetMirrorImage = false;
        mMSGHandler.removeMessages(MSG_CHECK_GET_IMAGE);
        mMSGHandler.sendEmptyMessageDelayed(MSG_CHECK_GET_IMAGE, CHECK_MIRROR_IMAGE_TIME);
    }

    /**
     * Stored and reported through the binder, reset to false in onCreate, and not otherwise used
     * by the service.
     */
    public boolean mComfirmAndroid9BTMacState = false;
}
