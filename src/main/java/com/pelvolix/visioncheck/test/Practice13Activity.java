/*
 * Runs a practice screen that draws a movable line pattern for one eye, plays spoken instructions
 * and a demonstration video, and moves the line when a Bluetooth LE device reports button presses.
 * onCreate sets up the window, picks a distance range from the deviceId extra, starts the pattern
 * animation and the audio, then attaches mGattCallback to the shared GATT connection in
 * SingletonDataHolder, opening one if none exists. Notifications from the device reach
 * onCharacteristicChanged and pass through broadcastUpdate, which posts moveLineCloserByPixel or
 * moveLineFartherByPixel to the UI thread; these keep the pattern distance between minVal and
 * minVal + maxVal. writeCharacteristic sends a setup value to the device from onCreate and again
 * after service discovery. The continue button is enabled when the video completes and hands over
 * to Practice11Activity.
 */
package com.pelvolix.visioncheck.test;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelvolix.visioncheck.R;
import com.pelvolix.visioncheck.global.Constants;
import com.pelvolix.visioncheck.global.SingletonDataHolder;
import com.pelvolix.visioncheck.pattern.AccormAnimation;
import com.pelvolix.visioncheck.pattern.Pattern;
import com.pelvolix.visioncheck.pattern.PatternView;

import java.io.IOException;
import java.util.UUID;

/**
 * The distance range, pattern and media player live in static fields, so a new instance of this
 * activity overwrites the values an earlier one set.
 */
public class Practice13Activity extends Activity {
    /**
     * Taken from patternView in onCreate; every line move reads and changes the distance through
     * this reference and then asks patternView to redraw.
     */
    private static Pattern pattern;
    private PatternView patternView;
    private RelativeLayout background;
    /**
     * After each move that happens, holds the distance before that move as an offset above minVal,
     * e.g. 325 - 270 = 55 in the default range.
     */
    private int prevStopValue = maxVal;
    private boolean closerOrFurther = true;
    private boolean toggleEye = true;
    private Button doneButton;
    private Button contButton;
    private static int brightColor = Color.rgb(255, 255, 255);
    private static int darkColor = Color.rgb(0x60, 0x60, 0x60);
    private static boolean doneButtonOn = false;
    private String tempStr;
    private VideoView videoView;
    private static int longPressStep = 1;
    private boolean inLongPressMode = false;

    private final long REPEAT_DELAY = 50;
    private Handler repeatUpdateHandler = new Handler();
    private boolean onOff = true;

    /////////////////////////////////////////////////////////////////////////
    // Bluetooth Variables/Service:
    // Actions from broadcast update:
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_RSSI = "com.example.bluetooth.le.ACTION_GATT_RSSI";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * Set in onCreate from deviceId and read by both move methods; a closer move never takes the
     * distance below minVal.
     */
    private static int minVal;
    /**
     * For device 3 this is maxDistance - minDistance, so the ceiling minVal + maxVal lands back on
     * SingletonDataHolder.maxDistance.
     */
    private static int maxVal;
    /**
     * One player shared by every instance; onCreate, the video touch, the continue button and
     * onStop each stop it if it is playing, so the instructions end when the video starts or the
     * screen goes away.
     */
    private static final MediaPlayer mp = new MediaPlayer();
    private static boolean showPower = true;

    private TextView eyeLeftText;
    private TextView eyeRightText;
    private TextView sphLeftTv;
    private TextView sphRightTv;
    private TextView leftEyeTv;
    private ImageView eyeImageView;

    private static final String TAG = Practice13Activity.class.getSimpleName();

    private static int deviceId;
    private int totalNumOfTest;
    private static int subjectId;
    private static int serverId;

    /**
     * Current time in milliseconds at onCreate, handed to the animation as both its duration and
     * its seconds value.
     */
    private static long seconds;

    //////////////////////////////////////////////////////////
    // Method for flushing system Navigation bar and title bar.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window w = getWindow();
        w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        setContentView(R.layout.activity_practice13);

        Window mywindow = this.getWindow();
        WindowManager.LayoutParams layoutpars = mywindow.getAttributes();
        // Full brightness, applied to this window only.
        layoutpars.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        mywindow.setAttributes(layoutpars);

        background = findViewById(R.id.practice13Activity);

        // A missing extra reads as 0, which sends deviceId to the default branch of the switch
        // below.
        subjectId = getIntent().getIntExtra("subjectId", 0);
        deviceId = getIntent().getIntExtra("deviceId", 0);
        serverId = getIntent().getIntExtra("serverId", 0);

        // Chooses the distance floor and span for the device type; any id other than 2, 3 or 4,
        // including a missing one, takes the default.
        switch (deviceId) {
            case 2:
                minVal = 117 + 110;
                maxVal = 183;
                break;
            case 3:
                minVal = SingletonDataHolder.minDistance;
                maxVal = SingletonDataHolder.maxDistance - SingletonDataHolder.minDistance;
                break;
            case 4:
                minVal = 130;
                maxVal = 10;
                break;
            default:
                minVal = 110 + 160;
                maxVal = 60;
                break;
        }

        patternView = findViewById(R.id.drawView);
        patternView.setDeviceId(deviceId);
        // pattern is fetched after start() and shared with the move methods, which change it and
        // then call reDraw on this view.
        patternView.start();
        pattern = patternView.getPatternInstance();

        // The same shared flag also chooses which of the two videos is loaded below.
        pattern.setWhichEye(SingletonDataHolder.goalOnRightEye);

        AccormAnimation pracAnim = new AccormAnimation(patternView);
        seconds = System.currentTimeMillis();
        pracAnim.setDuration(seconds);
        pracAnim.setSeconds(seconds);
        // The animation repeats until the view clears it.
        pracAnim.setRepeatCount(Animation.INFINITE);
        patternView.startAnimation(pracAnim);

        // The static player may still be playing or hold a source from an earlier instance; reset
        // returns it to the idle state, without which setDataSource would throw
        // IllegalStateException.
        if (mp.isPlaying())
            mp.stop();
        try {
            mp.reset();
            mp.setDataSource(this.getApplicationContext(), Uri.parse("android.resource://com.pelvolix.visioncheck/" + R.raw.practice13_instruction));
            // prepare() is synchronous, so start() can follow at once; on either exception the
            // stack trace is printed and the screen runs without the audio.
            mp.prepare();
            mp.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //display video
        videoView = findViewById(R.id.video);
        String uriPath;
        if (SingletonDataHolder.goalOnRightEye){
            uriPath = "android.resource://" + getPackageName() + "/raw/wiggle_right";
        }else {
            uriPath = "android.resource://" + getPackageName() + "/raw/wiggle_left";
        }
        Uri uri = Uri.parse(uriPath);

        videoView.setVideoURI(uri);
        videoView.setBackgroundResource(R.drawable.eye_wiggle_thumbnail);

        // A touch while the video is idle starts it, drops the thumbnail background and silences
        // the instructions; returning false leaves the touch unconsumed.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!videoView.isPlaying()) {
                    videoView.start();
                    videoView.setBackground(null);
                    if (mp.isPlaying()){
                        mp.stop();
                    }
                }
                return false;
            }
        });

        // Restores the thumbnail and makes the continue button usable at full opacity; contButton
        // is assigned further down, but the video can only start from a touch after onCreate has
        // finished.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoView.setBackgroundResource(R.drawable.eye_wiggle_thumbnail);
                contButton.setEnabled(true);
                contButton.setAlpha(1.0f);
            }
        });

        contButton = findViewById(R.id.contButton);
        // Always launches Practice11Activity with fixed subject, device and server ids rather than
        // the ones this screen received, and finishes so this screen leaves the back stack.
        contButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mp.isPlaying())
                    mp.stop();
                Intent intent = new Intent(getBaseContext(), Practice11Activity.class);
                intent.putExtra("subjectId", 21);
                intent.putExtra("deviceId", 3);
                intent.putExtra("serverId", 1);
                startActivity(intent);
                finish();
            }
        });

        // For bluetooth service:
        // An existing connection is reused and this activity's callback is attached to it.
        // Otherwise a new connection is opened with this callback.
        if(SingletonDataHolder.mBluetoothGatt == null){
            SingletonDataHolder.getInstance().connectWithCallback(this, mGattCallback);
        }else{
            SingletonDataHolder.getInstance().registerCallback(mGattCallback);
        }

        // Succeeds only when the shared connection already has the service and characteristic;
        // otherwise it logs and returns false, and the result is not checked here.
        writeCharacteristic(0);

    }

    @Override
    protected void onStop(){
        // The player is only stopped, not released, because the next instance reuses it through
        // reset.
        super.onStop();
        if (mp.isPlaying())
            mp.stop();
    }


    /////////////////////////////////////////////////////////////////////////////////////
    // Bluetooth Functionality and Related Functions:
    //////////////////////////////////////////////////////////
    // For bluetooth service:

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("onLeScan", "onLeScan " + device.getName());
                }
            });
        }
    };

    /**
     * Sends the action with no extras.
     */
    private void broadcastUpdate(final String action) {
        final Intent mIntent = new Intent(action);
        sendBroadcast(mIntent);
    }

    private void broadcastUpdate(final String action,
                                 final int rssi) {
        Log.d(TAG, "broadcastUpdate - rssi");

        final Intent intent = new Intent(action);
        // The signal strength travels as a decimal string, e.g. -60 becomes "-60".
        intent.putExtra(EXTRA_DATA, String.valueOf(rssi));
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        // For the button characteristic the raw value goes into EXTRA_DATA and its third byte
        // picks a line move; any other characteristic is broadcast with no extra.
        Log.d(TAG, "broadcastUpdate - characteristic: "
                + characteristic.getUuid());

        Intent intent = new Intent(action);

        if (characteristic.getUuid().equals(Constants.char1Uuid)) {
            final byte[] rx = characteristic.getValue();
            // Values shorter than three bytes are dropped with no broadcast at all, since rx[2]
            // must exist for the switch.
            if (rx.length < 3)
                return;

            Log.d(TAG, "rx[0] = " + rx[2]);
            intent.putExtra(EXTRA_DATA, rx);

            // GATT callbacks arrive off the main thread, so the move and redraw are posted to the
            // UI thread; rx is final, so the Runnable reads the same bytes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 0x01 and 0x11 both move one step closer; 0x02 and 0x12 both ask for ten
                    // steps farther; any other value leaves the line where it is, though the
                    // broadcast still goes out.
                    switch (rx[2]) {
                        case 0x01:
                            moveLineCloserByPixel(1);
                            break;
                        case 0x02:
                            moveLineFartherByPixel(10);
                            break;
                        case 0x11:
                            moveLineCloserByPixel(1);
                            break;
                        case 0x12:
                            moveLineFartherByPixel(10);
                            break;
                    }
                }
            });
        }

        sendBroadcast(intent);
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;
                // The gatt that reported the connection becomes the shared one, so
                // writeCharacteristic and later screens use it.
                SingletonDataHolder.mBluetoothGatt = gatt;
                SingletonDataHolder.mConnectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastUpdate(intentAction);
                Log.i(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.i(TAG, "Attempting to start service discovery:" +
                        SingletonDataHolder.mBluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // On disconnect only the state changes; the shared gatt reference is kept, and any
                // LE scan using this activity's scan callback is stopped.
                intentAction = ACTION_GATT_DISCONNECTED;
                SingletonDataHolder.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server 2.");
                broadcastUpdate(intentAction);
                SingletonDataHolder.mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }

        @Override
        // Result of a remote RSSI read operation
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.d(TAG, "onReadRemoteRssi");
            // Only a successful read is broadcast; a failure is logged with its status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_RSSI, rssi);
            } else {
                Log.w(TAG, "onReadRemoteRssi received: " + status);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);

                final StringBuilder stringBuilder = new StringBuilder();
                for (BluetoothGattService service : gatt.getServices()) {

                    UUID cur = service.getUuid();
                    // Only the service matching the first entry of SingletonDataHolder.serviceUuid
                    // is searched for the button characteristic.
                    if (cur.equals(SingletonDataHolder.serviceUuid[0])) {
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            if (characteristic.getUuid().equals(Constants.char1Uuid)) {
                                Log.d(TAG, "Found Characteristic for button press");
                                // Enables notifications for this characteristic on the local side,
                                // which routes its value changes to onCharacteristicChanged.
                                gatt.setCharacteristicNotification(characteristic, true);
                            }
                        }
                    }
                    // Builds a newline-separated list of every service UUID for the log, with no
                    // leading newline.
                    if (stringBuilder.length() > 0)
                        stringBuilder.append("\n");
                    stringBuilder.append(service.getUuid().toString());
                }
                final String alertMessage = stringBuilder.toString();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onServicesDiscovered:\n" + alertMessage);
                    }
                });
                // The write from onCreate found no connection when this one was new.
                writeCharacteristic(0);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A read of the button characteristic takes the same path as a notification, so it
                // can also move the line.
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);

                Log.d(TAG, "read " + new String(characteristic.getValue()));
            } else {
                Log.w(TAG, "onCharacteristicRead: " + status);
            }

        }

        // Characteristic notification
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Each notification is dispatched through the characteristic overload of
            // broadcastUpdate.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    /**
     * Looks up the button characteristic on the shared connection and writes a fixed byte
     * sequence: three bytes for mode 0, four for any other mode. A missing connection, service or
     * characteristic logs and returns false; otherwise the result says whether the write was
     * started, not whether the device accepted it.
     */
    public boolean writeCharacteristic(int mode){
        if(SingletonDataHolder.mBluetoothGatt == null){
            Log.e(TAG, "lost connection");
            return false;
        }
        BluetoothGattService service = SingletonDataHolder.mBluetoothGatt.
                getService(SingletonDataHolder.serviceUuid[0]);
        if (service == null) {
            Log.i(TAG, "service not found!");
            return false;
        }
        BluetoothGattCharacteristic characteristic =
                service.getCharacteristic(Constants.char1Uuid);
        if (characteristic == null) {
            Log.i(TAG, "char1 not found!");
            return false;
        }

        if(mode == 0){
            characteristic.setValue(new byte[]{(byte)(0xa2), 0x01, 0x02});
        }
        else{
            characteristic.setValue(new byte[]{(byte)(0xa2), 0x01, 0x01, (byte)40});
        }
        Log.i(TAG, "writing values to char");
        return SingletonDataHolder.mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Moves exactly one step closer whatever pixels asks for. With the default range, at 271 the
     * check 271 >= 271 passes and the line goes to 270; at 270 nothing moves and prevStopValue
     * keeps its last value, though moveAction is still set.
     */
    void moveLineCloserByPixel(int pixels) {
        int curVal = pattern.getDistance();
        moveAction = true;
        if (curVal >= (minVal + 1)) {
            pattern.moveCloser(1);
            prevStopValue = curVal - minVal;
            patternView.reDraw();
        }
    }

    /**
     * Set by every move call, including calls stopped at a limit.
     */
    private boolean moveAction = false;
    void moveLineFartherByPixel(int pixels) {
        int curVal = pattern.getDistance();
        moveAction = true;
        // maxVal is a span above minVal, not an absolute limit, so the ceiling is minVal + maxVal.
        // Device 4 gives 130..140, the default gives 270..330 and device 2 gives 227..410. The
        // step is cut short at the ceiling.
        if (curVal <= (minVal + maxVal - 1)) {
            // With the default range at 325 and pixels 10, the step is min(10, 330 - 325) = 5,
            // ending exactly at 330; a later call at 330 fails the check and the line stays.
            pattern.moveFurther(Math.min(pixels, minVal + maxVal - curVal));
            prevStopValue = curVal - minVal;
            patternView.reDraw();
        }
    }
}
