/*
 * Robolectric tests for saving a measured PD. Before each test, a local HTTP server starts on the
 * port of the upload URL, and the camera screen is brought to its result fragment: a front camera
 * is added, a photo is measured, the result is confirmed and the dialog is answered with its
 * negative button. Each test then clicks save. One test checks what DataManager stores, the toast
 * and the JSON body the server received. The other checks that without a network nothing is sent,
 * and that with an empty token the server answers 401 and the screen stays open.
 */
package com.pelvolix.visioncheck.pdcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvolix.visioncheck.R;
import com.pelvolix.visioncheck.global.Constants;
import com.pelvolix.visioncheck.pdcheck.utils.ResultUtils;

import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PdResultServer;

/** Saving a measured PD, against the stand-in result server on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp")
public class UploadTest {
    /**
     * Appends each request from its own handler thread, so tests poll or sleep before reading its
     * list.
     */
    private PdResultServer server;
    private CameraActivity activity;
    private CalculatorFragment fragment;

    @Before
    public void setUp() throws Exception {
        // The port comes from the app's own upload URL, so the app's request reaches this server.
        server = new PdResultServer(new URL(Constants.UrluploadPdResult).getPort());
        PdScreen.addFrontCamera();
        activity = PdScreen.start().get();
        fragment = PdScreen.measure(activity, PdScreen.photo(true, true));
        // Every test starts from here: the confirm click opens a dialog, and its negative button
        // is clicked to dismiss it.
        fragment.getView().findViewById(R.id.confirmBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeBtn).performClick();
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port for the next test's server.
        server.stop();
    }

    private void save() {
        // The upload runs in the background, so callers wait on the server or the activity
        // afterwards.
        fragment.getView().findViewById(R.id.saveBtn).performClick();
    }

    @Test
    public void saveStoresAndUploadsTheResult() throws Exception {
        DataManager data = DataManager.getInstance();
        // Whatever token is set before saving arrives as the bearer token, which the server
        // records as "t0k".
        data.setToken("t0k");
        save();
        // The activity finishes only after a successful save, so this is the point where both the
        // stored values and the upload can be checked.
        PdScreen.waitFor(() -> activity.isFinishing());

        // A delta of 0 requires each measured value to be stored exactly.
        assertEquals(data.distance_pd, data.getSinglePD(), 0);
        assertEquals(data.left_pd, data.getDualLeftPD(), 0);
        assertEquals(data.right_pd, data.getDualRightPD(), 0);
        assertEquals(data.reading_pd, data.getNearPD(), 0);
        assertFalse(data.getLastTestTime().isEmpty());
        assertEquals("Save successfully", ShadowToast.getTextOfLatestToast());

        assertEquals(1, server.received.size());
        PdResultServer.Upload upload = server.received.get(0);
        assertEquals("t0k", upload.token);
        assertTrue(upload.contentType.startsWith("application/json"));
        JSONObject json = new JSONObject(upload.body);
        // The upload carries rounded values (nearest half, per ResultUtils). rightPd is checked as
        // rounded pd minus rounded left, not as rounded right: pd 63.0 and left 31.5 give 31.5.
        float pd = ResultUtils.roundResult(data.getSinglePD());
        float left = ResultUtils.roundResult(data.getDualLeftPD());
        assertEquals(pd, json.getDouble("pd"), 0.001);
        assertEquals(left, json.getDouble("leftPd"), 0.001);
        assertEquals(pd - left, json.getDouble("rightPd"), 0.001);
        assertEquals(ResultUtils.roundResult(data.getNearPD()), json.getDouble("nearPd"), 0.001);
        // 1 equals Camera.CameraInfo.CAMERA_FACING_FRONT.
        assertEquals(1, json.getInt("cameraFacing"));
        // faceDist is sent as the distance truncated to an int, so 41.9 would be sent as 41.
        assertEquals((int) data.face_distance, json.getInt("faceDist"));
        assertEquals(data.markerPosAuto, json.getString("markerPosAuto"));
        assertEquals(fragment.getMarkerPos(), json.getString("markerPosManual"));
    }

    @Test
    public void withoutNetworkOrTokenTheScreenStays() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored for the second half of the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        save();
        // With no request to wait for, the test sleeps and then runs the main looper, so any
        // background work has had its chance before checking that nothing arrived.
        Thread.sleep(500);
        PdScreen.idle();
        assertTrue(server.received.isEmpty());
        assertFalse(activity.isFinishing());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With an empty token, the server records "" and answers 401.
        DataManager.getInstance().setToken("");
        save();
        PdScreen.waitFor(() -> !server.received.isEmpty());
        // The sleep and idle let the app handle the 401 on the main thread before the test checks
        // that the screen stayed open.
        Thread.sleep(500);
        PdScreen.idle();
        assertEquals(401, server.received.get(0).status);
        assertFalse(activity.isFinishing());
    }
}
