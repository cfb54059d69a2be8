/*
 * Runs a practice step in which the user moves a pair of drawn lines for one eye with buttons on a
 * Bluetooth LE device. onCreate sets a full-screen, full-brightness view, picks movement limits
 * from the device id, highlights the tested eye, starts the pattern animation, the instruction
 * audio and a tap-to-play video, and attaches mGattCallback to the GATT connection kept in
 * SingletonDataHolder. Button notifications reach onCharacteristicChanged, are decoded in
 * broadcastUpdate and run on the UI thread as moveLineFartherByPixel, moveLineCloserByPixel or
 * moveToNextPosition. Those three share the static pattern and limits plus moveAction and
 * prevStopValue, and moveToNextPosition needs a prior move before it writes to the device and
 * opens Practice32Activity.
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
import android.widget.Toast;
import android.widget.VideoView;

import com.pelvolix.visioncheck.R;
import com.pelvolix.visioncheck.global.Constants;
import com.pelvolix.visioncheck.global.SingletonDataHolder;
import com.pelvolix.visioncheck.pattern.AccormAnimation;
import com.pelvolix.visioncheck.pattern.Pattern;
import com.pelvolix.visioncheck.pattern.PatternView;

import java.io.IOException;

public class Practice31Activity extends Activity{

    /* Global Variable */
    private RelativeLayout background;	// background of this activity
    /**
     * Lower bound of the pattern distance and the span above it, so the lines may move from minVal
     * up to minVal + maxVal. Being static, both values outlive this instance and are shared with
     * any other instance of the activity.
     */
    private static int minVal, maxVal;	// used for line movement limit
    /**
     * Offset from minVal of the distance before the last move; moveToNextPosition keeps the user
     * here while it equals maxVal. It is set from the static maxVal as it stands when the instance
     * is built, before onCreate assigns the limits for the current device.
     */
    private int prevStopValue = maxVal; // the position where the lines stop last time
    private static int subjectId, deviceId, serverId;
    private int totalNumOfTest;
    private String tempStr;
    private boolean closerOrFurther = true;
    private boolean toggleEye = true;
    private boolean inLongPressMode = false;
    private final long REPEAT_DELAY = 50;
    private boolean onOff = true;
    private Button doneButton, contButton;
    private static int brightColor = Color.rgb(255, 255, 255);
    private static int darkColor = Color.rgb(96, 96, 96);
    private TextView eyeLeftText, eyeRightText, sphLeftTv, sphRightTv, leftEyeTv;
    private ImageView eyeImageView;
    private static boolean doneButtonOn = false;
    private PatternView patternView;
    private static Pattern pattern;
    /**
     * A single player shared by every instance, so onCreate, the video touch handler,
     * moveToNextPosition and onStop all stop the same instruction audio.
     */
    private static final MediaPlayer mp = new MediaPlayer();
    private static long seconds;

    private static int longPressStep = 1;
    private static boolean showPower = true;

    private VideoView videoView;



    /* Tags */
    private static final String TAG = Practice31Activity.class.getSimpleName();



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Set this activity to be full screen */
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        /* Make status bar opaque and draw the system bar backgrounds */
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        setContentView(R.layout.activity_practice31);

        /* Set brightness to high */
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Forces maximum brightness for this window only, not for the whole system.
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        window.setAttributes(params);

        /* Get background */
        background 	= findViewById(R.id.practice31Activity);

        /* Get index of current subject */
        Intent incomeIntent = getIntent();
        // Missing extras fall back to 0, which sends deviceId to the default limits below.
        subjectId	= incomeIntent.getIntExtra("subjectId", 0);

        /* Get id indicating which device we are working on */
        deviceId = incomeIntent.getIntExtra("deviceId", 0);

        /* Get experiment id on server */
        serverId	= incomeIntent.getIntExtra("serverId", 0);


        /* Limit movement of the line */
        switch(deviceId){
            // Every case sets a lower bound and a span. Example: the default 270 and 60 let the
            // distance run from 270 to 330, case 4 gives 130 to 140 and case 2 gives 227 to 410.
            case 2:
                minVal = 227;
                maxVal = 183;
                break;
            case 3:
                // The holder's minimum and maximum distances become a lower bound and a span, so
                // the upper bound works out to maxDistance itself.
                minVal = SingletonDataHolder.getInstance().minDistance;
                maxVal = SingletonDataHolder.getInstance().maxDistance - SingletonDataHolder.getInstance().minDistance;
                break;
            case 4:
                minVal = 130;
                maxVal = 10;
                break;
            // default
            default:
                minVal = 270;
                maxVal = 60;
                break;
        }


        /* Prepare objects to display which eye is tested */
        eyeLeftText = findViewById(R.id.eyeLeftText);
        eyeRightText = findViewById(R.id.eyeRightText);
        eyeImageView = findViewById(R.id.eyeImage);
        // The eye under test gets the white label and the other label is dimmed to gray, with the
        // eye image chosen to match.
        if(SingletonDataHolder.goalOnRightEye){
            eyeRightText.setTextColor(brightColor);
            eyeLeftText.setTextColor(darkColor);
            eyeImageView.setImageResource(R.drawable.eye_right1);
        }
        else {
            eyeRightText.setTextColor(darkColor);
            eyeLeftText.setTextColor(brightColor);
            eyeImageView.setImageResource(R.drawable.eye_left1);
        }


        /* Set up the pattern and play instructions */
        patternView = findViewById(R.id.drawView);
        patternView.setDeviceId(deviceId);
        // Cleared so the user has to move the lines on this screen before moveToNextPosition lets
        // them continue.
        moveAction = false;

        pattern = patternView.getPatternInstance();
        pattern.setWhichEye(SingletonDataHolder.goalOnRightEye);
        pattern.setWhichEye(SingletonDataHolder.goalOnRightEye);


        AccormAnimation animation = new AccormAnimation(patternView);
        seconds = System.currentTimeMillis();
        animation.setDuration(seconds);
        animation.setSeconds(seconds);

        // The animation repeats until it is cleared.
        animation.setRepeatCount(Animation.INFINITE);
        patternView.startAnimation(animation);

        // Stopping and then resetting returns the shared player to its idle state, which
        // setDataSource requires, even when audio from an earlier screen is still playing.
        if(mp.isPlaying()){
            mp.stop();
        }
        try {
            mp.reset();
            if (SingletonDataHolder.goalOnRightEye) {
                mp.setDataSource(getApplicationContext(), Uri.parse("android.resource://com.pelvolix.visioncheck/" + R.raw.practice31_right_eye));
            }
            else {
                mp.setDataSource(getApplicationContext(), Uri.parse("android.resource://com.pelvolix.visioncheck/" + R.raw.practice31_left_eye));
            }
            // prepare runs synchronously; if it or setDataSource fails, the error is only printed
            // and the screen carries on without audio.
            mp.prepare();
            mp.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        /**
         * The following is for setting up the video view
         */
        videoView = findViewById(R.id.video);
        String fileName = "rotation";
        String path = "android.resource://" + getPackageName() + "/raw/" + fileName;
        videoView.setVideoURI(Uri.parse(path));

        videoView.setBackgroundResource(R.drawable.eye_wiggle_thumbnail);



        // The first touch while the video is idle starts it, removes the thumbnail background and
        // silences the instruction audio; returning false leaves the event unconsumed.
        videoView.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent e) {
                if(!videoView.isPlaying()){
                    videoView.start();
                    videoView.setBackground(null);
                    if(mp.isPlaying()){
                        mp.stop();
                    }
                }
                return false;
            }
        });

        // Opens a new GATT connection when none is stored, otherwise attaches this screen's
        // callback to the existing one.
        if(SingletonDataHolder.getInstance().mBluetoothGatt == null){
            SingletonDataHolder.getInstance().connectWithCallback(this, mGattCallback);
        }else{
            SingletonDataHolder.getInstance().registerCallback(mGattCallback);
        }

        // With no connection yet this returns false, so the same value is written again once
        // services are discovered.
        writeCharacteristic(0);
    }

    /***
     * Move the lines closer and redraw
     */
    void moveLineCloserByPixel(int pixel){
        int distance = pattern.getDistance();
        // Set before the bound check, so a press at the limit still counts as a move for
        // moveToNextPosition.
        moveAction = true;
        // Steps closer by one only while the distance is above minVal. Example with minVal 270:
        // distance 271 moves and records prevStopValue 1, while distance 270 does nothing. The
        // recorded offset is taken from the distance before the move.
        if (distance >= minVal + 1) {
            pattern.moveCloser(1);
            prevStopValue = distance - minVal;
            patternView.reDraw();
        }
    }

    /***
     * Move the lines farther and redraw
     */
    void moveLineFartherByPixel(int pixel){
        int distance = pattern.getDistance();
        moveAction = true;
        // The step is clipped so the distance never passes minVal + maxVal. Example with limits
        // 270 and 60: distance 325 and pixel 10 move by min(10, 5) = 5 and record prevStopValue
        // 55; at 330 nothing moves.
        if (distance <= minVal + maxVal - 1) {
            pattern.moveFurther(Math.min(pixel, minVal + maxVal - distance));
            prevStopValue = distance - minVal;
            patternView.reDraw();
        }
    }

    private boolean moveAction = false;

    /***
     * Proceed to the next position
     */
    void moveToNextPosition() {
        int pattenIndex = patternView.getPatternInstance().getPattenIndex();

        // if none of move or turn action occur
        if (!moveAction) {
            Toast.makeText(this, "Please move the lines before continue", Toast.LENGTH_LONG).show();
            return;
        }

        // writeCharacteristic only tests for zero, so an index of 8 wraps to 0 and sends the
        // three-byte value, while any other index sends the four-byte one.
        writeCharacteristic((pattenIndex + 1) % 9);

        /**
         * Stop the song
         */
        if(mp.isPlaying()){
            mp.stop();
        }

        // Only a closer move that starts exactly at the upper bound records an offset equal to
        // maxVal, since the farther move never runs from that point; in that case the user stays
        // on this screen.
        if (prevStopValue == maxVal){
            return;
        }

        // The next screen gets fixed ids rather than the ones this screen received; finish removes
        // this screen from the back stack.
        Intent intent = new Intent(getBaseContext(), Practice32Activity.class);
        intent.putExtra("subjectId", 21);
        intent.putExtra("deviceId", 3);
        intent.putExtra("serverId", 1);

        Practice31Activity.this.startActivity(intent);
        Practice31Activity.this.finish();
    }



    /**
     * Action names for the intents sent by broadcastUpdate; EXTRA_DATA carries either the RSSI as
     * text or the raw characteristic bytes.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GATT_RSSI = "com.example.bluetooth.le.ACTION_GATT_RSSI";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Sends the signal strength as a string extra so receivers need not know the int type.
     */
    private void broadcastUpdate(final String action, final int rssi) {
        Log.d(TAG, "broadcastUpdate - rssi");
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, String.valueOf(rssi));
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "broadcastUpdate - characteristic: " + characteristic.getUuid());
        final Intent intent = new Intent(action);

        // this is for the Bluetooth device to notify
        if(characteristic.getUuid().equals(Constants.char1Uuid)){
            final byte rx[] = characteristic.getValue();
            if(rx.length < 3)
                return;
            Log.d(TAG, "rx[0] = " + rx[2]);
            intent.putExtra(EXTRA_DATA, rx);
            // GATT callbacks arrive off the main thread, so pattern and view changes are posted to
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // third byte carries the button code
                    switch(rx[2]) {
                        // Codes 2 and 18 move farther by up to 10, codes 1 and 17 move closer,
                        // code 19 continues, and any other code is ignored.
                        case 2:
                        case 18:
                            moveLineFartherByPixel(10);
                            break;
                        case 1:
                        case 17:
                            moveLineCloserByPixel(1);
                            break;
                        case 19:
                            moveToNextPosition();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        sendBroadcast(intent);
    }

    private Handler repeatUpdateHandler = new Handler();
    /**
     * Only logs each scanned device name on the UI thread; it is the callback passed to stopLeScan
     * when the connection drops.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback(){
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    Log.d("onLeScan", "onLeScan " + device.getName());
                }
            });
        }
    };
    /**
     * Receives connection, discovery and data events for the shared GATT and hands button
     * notifications to broadcastUpdate.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Stored in the shared holder so writeCharacteristic and later screens use this
                // connection; service discovery starts right after.
                SingletonDataHolder.getInstance().mBluetoothGatt = gatt;
                SingletonDataHolder.getInstance().mConnectionState = BluetoothProfile.STATE_CONNECTED;
                intentAction = ACTION_GATT_CONNECTED;
                broadcastUpdate(intentAction);

                Log.i(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.i(TAG, "Attempting to start service discovery:" +
                        SingletonDataHolder.getInstance().mBluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = ACTION_GATT_DISCONNECTED;
                // The stored GATT object is kept on disconnect, so writeCharacteristic will still
                // find it and try to use it.
                SingletonDataHolder.getInstance().mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server 2.");
                broadcastUpdate(intentAction);
                SingletonDataHolder.getInstance().mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                String alertMessage = "";
                for(BluetoothGattService s : gatt.getServices()){
                    // Only the first UUID in serviceUuid is searched for char1, and notifications
                    // are enabled there so button presses reach onCharacteristicChanged.
                    if(s.getUuid().equals(SingletonDataHolder.getInstance().serviceUuid[0])) {
                        for (BluetoothGattCharacteristic bgc : s.getCharacteristics()) {
                            if (bgc.getUuid().equals(Constants.char1Uuid)) {
                                Log.d(TAG, "Found Characteristic for button press");
                                gatt.setCharacteristicNotification(bgc, true);
                            }
                        }
                    }
                    // Builds a newline-separated list of every service UUID, used only for the log
                    // below.
                    if(!alertMessage.isEmpty())
                        alertMessage += "\n";
                    alertMessage += s.getUuid().toString();
                }
                final String finalAlertMessage = alertMessage;
                runOnUiThread(new Runnable(){
                    public void run(){
                        Log.d(TAG, "onServicesDiscovered:\n" + finalAlertMessage);
                    }
                });
                // The write from onCreate found no connection when this one was new.
                writeCharacteristic(0);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Read values take the same decoding path as notifications, so a read can also
                // move the lines.
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
                Log.d(TAG, "read " + new String(characteristic.getValue()));
            } else {
                Log.w(TAG, "onCharacteristicRead: " + status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.d(TAG, "onReadRemoteRssi");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_RSSI, rssi);
            } else {
                Log.w(TAG, "onReadRemoteRssi received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every notification goes through broadcastUpdate, which decodes button codes before
            // broadcasting.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    public boolean writeCharacteristic(int mode){
        // Each missing piece (connection, service or characteristic) is logged and returns false
        // without writing.
        if(SingletonDataHolder.getInstance().mBluetoothGatt == null){
            Log.e(TAG, "lost connection");
            return false;
        }
        BluetoothGattService ser = SingletonDataHolder.getInstance().mBluetoothGatt.getService(SingletonDataHolder.getInstance().serviceUuid[0]);
        if(ser == null){
            Log.i(TAG, "service not found!");
            return false;
        }
        BluetoothGattCharacteristic ch = ser.getCharacteristic(Constants.char1Uuid);
        if(ch == null){
            Log.i(TAG, "char1 not found!");
            return false;
        }
        // mode only selects one of two fixed values; any nonzero mode writes the same four bytes.
        if(mode != 0){
            byte bytes[] = {-94, 1, 1, 40};
            ch.setValue(bytes);
        }else{
            byte bytes[] = {-94, 1, 2};
            ch.setValue(bytes);
        }


        Log.i(TAG, "writing values to char");
        // The result says whether the write was started, not whether the device accepted it.
        return SingletonDataHolder.getInstance().mBluetoothGatt.writeCharacteristic(ch);
    }

    /**
     * Stops the shared instruction audio once the screen is no longer visible; the player is not
     * released, so later screens reuse it.
     */
    protected void onStop() {
        super.onStop();

        /* Stop the previous audio */
        if(mp.isPlaying()){
            mp.stop();
        }


    }



}
