/*
 * Tests DataManager's storage in the "com.pelvolix.pd.result" preferences. setUp drops the
 * singleton by reflection, so the next getInstance(context) builds a new one from whatever the
 * preferences hold. That is how the tests check a reload.
 */
package com.pelvolix.visioncheck.pdcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // A new process: the singleton of an earlier test belongs to another application.
        Field instance = DataManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The field is static, so the owner passed is null.
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("com.pelvolix.pd.result", Context.MODE_PRIVATE);
    }

    @Test
    public void profileIsStoredReloadedAndCleared() throws Exception {
        DataManager data = DataManager.getInstance(context);
        data.setFirstName("Ann");
        data.setLastName("Lee");
        data.setEmailAddress("ann@example.com");
        data.setToken("t0k");
        data.setCustomerID(42);
        data.setSN("SN1");
        assertEquals("t0k", prefs.getString("token", ""));
        assertEquals(42, prefs.getInt("customerID", -1));

        // The singleton goes but the preferences stay, so reloaded has only what was written to
        // storage.
        setUp();
        DataManager reloaded = DataManager.getInstance(context);
        assertEquals("Ann", reloaded.getFirstName());
        assertEquals("Lee", reloaded.getLastName());
        assertEquals("ann@example.com", reloaded.getEmailAddress());
        assertEquals("t0k", reloaded.getToken());
        assertEquals(42, reloaded.getCustomerID());
        assertEquals("SN1", reloaded.getSN());

        reloaded.distance_pd = 63;
        // clear empties the stored preferences, puts the token back to "" and the customer ID back
        // to -1, and zeroes the measurement held in memory.
        assertTrue(reloaded.clear());
        assertTrue(prefs.getAll().isEmpty());
        assertEquals("", reloaded.getToken());
        assertEquals(-1, reloaded.getCustomerID());
        assertEquals(0, reloaded.distance_pd, 0);
    }

    @Test
    public void saveResultStoresOnlyAMeasuredPd() {
        DataManager data = DataManager.getInstance(context);
        // A new instance has no measured distance PD, so nothing is saved.
        assertFalse(data.saveResult());
        assertFalse(prefs.contains(DataManager.KEY_SINGLE_PD));

        data.distance_pd = 63.2f;
        data.left_pd = 31.1f;
        data.right_pd = 32.1f;
        data.reading_pd = 60.5f;
        assertTrue(data.saveResult());
        assertEquals(63.2f, prefs.getFloat(DataManager.KEY_SINGLE_PD, 0), 0);
        assertEquals(31.1f, data.getDualLeftPD(), 0);
        assertEquals(32.1f, data.getDualRightPD(), 0);
        assertEquals(60.5f, data.getNearPD(), 0);
        // Saving also stamps the time of the last test.
        assertFalse(prefs.getString(DataManager.KEY_LAST_TEST_TIME, "").isEmpty());

        data.resetTestData();
        assertEquals(0, data.distance_pd, 0);
        // resetTestData zeroes only the fields in memory. getSinglePD still returns the stored
        // 63.2.
        assertEquals(63.2f, data.getSinglePD(), 0);
    }
}
