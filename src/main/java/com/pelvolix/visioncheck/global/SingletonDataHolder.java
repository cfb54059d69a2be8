package com.pelvolix.visioncheck.global;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

/**
 * Process-wide state shared by the practice screens: the Bluetooth LE remote's connection, the
 * distance range of device 3 and the goal eye. The fields are static and are read both directly
 * and through getInstance().
 */
public class SingletonDataHolder {
    private static SingletonDataHolder sInstance;

    public static BluetoothAdapter mBluetoothAdapter;
    public static BluetoothGatt mBluetoothGatt;
    public static int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /** [0] is the remote's service, which holds Constants.char1Uuid. */
    public static UUID[] serviceUuid = {UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")};
    /** Distance range of device 3, in pixels between the lines. */
    public static int minDistance = 270;
    public static int maxDistance = 330;
    public static boolean goalOnRightEye;

    /** The screen whose callback receives the connection's events. */
    private static BluetoothGattCallback mCallback;

    /**
     * A GATT connection keeps the callback it was opened with, so the connection gets this one,
     * which hands every event on to the registered screen.
     */
    private static final BluetoothGattCallback mForwardingCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mCallback.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallback.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mCallback.onReadRemoteRssi(gatt, rssi, status);
        }
    };

    public static synchronized SingletonDataHolder getInstance() {
        if (sInstance == null) {
            sInstance = new SingletonDataHolder();
        }
        return sInstance;
    }

    /**
     * Scans for the remote's service and connects to the first remote found. Its events go to the
     * given callback.
     */
    public void connectWithCallback(final Context context, BluetoothGattCallback callback) {
        registerCallback(callback);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.startLeScan(serviceUuid, new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                mBluetoothAdapter.stopLeScan(this);
                device.connectGatt(context, false, mForwardingCallback);
            }
        });
    }

    /**
     * The existing connection's events go to this callback from now on.
     */
    public void registerCallback(BluetoothGattCallback callback) {
        mCallback = callback;
    }
}
