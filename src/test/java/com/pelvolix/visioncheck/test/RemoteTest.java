/*
 * Robolectric tests of the practice screens' Bluetooth LE link to a remote. setUp builds a primary
 * service with the first service UUID and a characteristic that supports notify and write.
 * connect() answers the screen's LE scan with the remote, offers that service, allows
 * notifications and reports the connection. press() sets bytes on the characteristic and delivers
 * them as a change notification. The tests check scanning, the connection state held in
 * SingletonDataHolder, the bytes the screens write, how incoming values move the pattern distance
 * and that a later screen reuses the connection. The main looper is idled after each event so the
 * screens' posted work has run.
 */
package com.pelvolix.visioncheck.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.pelvolix.visioncheck.global.Constants;
import com.pelvolix.visioncheck.global.SingletonDataHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** The Bluetooth LE remote, whose part the test plays through Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    private BluetoothAdapter adapter;
    private BluetoothDevice remote;
    private BluetoothGattCharacteristic char1;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        SingletonDataHolder.mBluetoothGatt = null;
        // The state is reset to disconnected so the first screen has no connection to reuse and
        // scans.
        SingletonDataHolder.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        PracticeScreensTest.registerClips();
        adapter = BluetoothAdapter.getDefaultAdapter();
        remote = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothGattService service = new BluetoothGattService(SingletonDataHolder.serviceUuid[0],
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The characteristic supports both notify and write, because the screens subscribe to it
        // and write to it.
        char1 = new BluetoothGattCharacteristic(Constants.char1Uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Adding the characteristic links it to the service, so char1.getService() in connect()
        // returns this service.
        service.addCharacteristic(char1);
    }

    /** The remote answers the scan and accepts the connection. */
    private BluetoothGatt connect() {
        // This answers the one scan the screen started, at signal strength -40 with no advertising
        // data.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(remote, -40, new byte[0]);
        // The screen's connect call leaves a GATT on the device; the first one is taken.
        BluetoothGatt gatt = shadowOf(remote).getBluetoothGatts().get(0);
        // The service is offered before the connection is reported, so the discovery that follows
        // finds it.
        shadowOf(gatt).addDiscoverableService(char1.getService());
        shadowOf(gatt).allowCharacteristicNotification(char1);
        shadowOf(gatt).notifyConnection(remote.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    private void press(BluetoothGatt gatt, int... value) {
        // Values are passed as ints so 0xa1 needs no cast at each call. The byte cast keeps the
        // low 8 bits.
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            bytes[i] = (byte) value[i];
        }
        char1.setValue(bytes);
        // The bytes reach the screen through its own GATT callback, and idling then runs what it
        // posts.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, char1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstScreenScansConnectsAndEnablesNotifications() throws Exception {
        PracticeScreensTest.start(Practice13Activity.class, 4);
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        BluetoothGatt gatt = connect();
        assertTrue("the scan stops when the remote is found", shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertSame(gatt, SingletonDataHolder.mBluetoothGatt);
        assertEquals(BluetoothProfile.STATE_CONNECTED, SingletonDataHolder.mConnectionState);
        assertSame(char1, gatt.getService(SingletonDataHolder.serviceUuid[0]).getCharacteristic(Constants.char1Uuid));
        // The screen writes 0xa2, 1, 2 after service discovery.
        assertArrayEquals("written once the services are found", new byte[]{(byte) 0xa2, 1, 2},
                shadowOf(gatt).getLatestWrittenBytes());

        // Discovery is run again with a spy so the test can verify that the callback enables
        // notifications on char1.
        BluetoothGatt watched = spy(gatt);
        shadowOf(gatt).getGattCallback().onServicesDiscovered(watched, BluetoothGatt.GATT_SUCCESS);
        verify(watched).setCharacteristicNotification(char1, true);

        shadowOf(gatt).notifyDisconnection(remote.getAddress());
        // After a disconnect, the state goes back to disconnected and no new scan starts.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, SingletonDataHolder.mConnectionState);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void buttonsMoveTheLinesWithinTheDeviceRange() {
        Activity screen = PracticeScreensTest.start(Practice13Activity.class, 4);
        BluetoothGatt gatt = connect();
        assertEquals(140, PracticeScreensTest.distance(screen));
        // Values 2 and 18 at the start of 140 leave the distance at 140.
        press(gatt, 0xa1, 1, 2);
        press(gatt, 0xa1, 1, 18);
        assertEquals("the far end holds", 140, PracticeScreensTest.distance(screen));
        // Value 1 followed by 17 takes the distance from 140 to 138.
        press(gatt, 0xa1, 1, 1);
        press(gatt, 0xa1, 1, 17);
        assertEquals(138, PracticeScreensTest.distance(screen));
        // A two-byte value changes nothing.
        press(gatt, 0xa1, 1);
        assertEquals("short values are ignored", 138, PracticeScreensTest.distance(screen));
        // Twenty presses of 1 from 138 would go past the near end, but the distance stops at 130.
        for (int i = 0; i < 20; i++) {
            press(gatt, 0xa1, 1, 1);
        }
        assertEquals("the near end holds", 130, PracticeScreensTest.distance(screen));
    }

    @Test
    public void nextScreenReusesTheConnectionAndButton19MovesOn() {
        PracticeScreensTest.start(Practice13Activity.class, 4);
        BluetoothGatt gatt = connect();

        // The connection kept in SingletonDataHolder is reused: no scan starts, and the latest
        // written bytes are still 0xa2, 1, 2.
        Practice31Activity screen = PracticeScreensTest.start(Practice31Activity.class, 4);
        assertTrue("no new scan", shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertArrayEquals(new byte[]{(byte) 0xa2, 1, 2}, shadowOf(gatt).getLatestWrittenBytes());
        press(gatt, 0xa1, 1, 1);
        press(gatt, 0xa1, 1, 1);
        assertEquals(138, PracticeScreensTest.distance(screen));

        // Value 19 makes the screen write 0xa2, 1, 1, 40, start Practice32 and finish.
        press(gatt, 0xa1, 1, 19);
        assertArrayEquals(new byte[]{(byte) 0xa2, 1, 1, 40}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(Practice32Activity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
