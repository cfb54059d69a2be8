/*
 * Tests the camera screen. On start it shows Camera2BasicFragment at full window brightness and
 * loads the two cascades into MarkerDetection. Once the texture surface is available, a capture
 * click sends a capture request on the session. A delivered still is saved to pic.jpg and handed
 * to a CalculatorFragment with its size, and the camera closes. Without a camera added first, the
 * surface becoming available asks for the camera permission.
 */
package com.pelvolix.visioncheck.pdcheck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.support.v4.app.Fragment;
import android.view.TextureView;

import com.pelvolix.visioncheck.R;
import com.pelvolix.visioncheck.imageProcessing.MarkerDetection;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.bytedeco.opencv.opencv_objdetect.CascadeClassifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's runtime class, so the field has to be
        // declared there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The TextureView becomes available: the device's part, which Robolectric never does. */
    private static void surfaceAvailable(CameraActivity activity) {
        Fragment camera = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        TextureView texture = camera.getView().findViewById(R.id.texture);
        // The listener is called directly with a 640x480 surface, which starts opening the camera.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        // Draining the main looper lets the camera device and capture session finish opening.
        PdScreen.idle();
    }

    @Test
    public void startShowsTheCameraAtFullBrightnessAndLoadsTheModels() throws Exception {
        PdScreen.addFrontCamera();
        CameraActivity activity = PdScreen.start().get();

        // A screenBrightness of 1 is the window's full brightness.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(fragment instanceof Camera2BasicFragment);
        assertEquals(CameraActivity.FRAGMENT_TAG_CAMERA, fragment.getTag());
        for (String model : new String[]{"faceCascade", "eyeCascade"}) {
            CascadeClassifier cascade = (CascadeClassifier) field(MarkerDetection.getsInstance(), model);
            // A cascade that failed to load would report empty.
            assertFalse(model, cascade.empty());
        }
    }

    @Test
    public void capturesAPhotoAndHandsItToTheCalculator() throws Exception {
        PdScreen.addFrontCamera();
        CameraActivity activity = PdScreen.start().get();
        surfaceAvailable(activity);
        Camera2BasicFragment camera = (Camera2BasicFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CameraActivity.FRAGMENT_TAG_CAMERA);
        assertNotNull(field(camera, "cameraDevice"));
        // The spy wraps the real session and is written back into the fragment, so the click's
        // capture goes through it and can be verified.
        CameraCaptureSession session = spy((CameraCaptureSession) field(camera, "captureSession"));
        Field sessionField = Camera2BasicFragment.class.getDeclaredField("captureSession");
        sessionField.setAccessible(true);
        sessionField.set(camera, session);

        camera.getView().findViewById(R.id.capture).performClick();
        // The capture request goes out with no capture callback.
        verify(session).capture(any(), isNull(), any());

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The still is a black 320x240 JPEG, delivered with that same size.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        PdScreen.deliverPhoto(activity, jpeg.toByteArray(), 320, 240);

        File pic = new File(activity.getExternalFilesDir(null), "pic.jpg");
        // The bytes are written unchanged into pic.jpg under the app's external files directory.
        assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(pic.toPath()));
        Fragment calculator = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(calculator instanceof CalculatorFragment);
        assertEquals(CameraActivity.FRAGMENT_TAG_CALCULATOR, calculator.getTag());
        // The calculator gets the image size from the delivered Image through its arguments.
        assertEquals(320, calculator.getArguments().getInt("imageWidth"));
        assertEquals(240, calculator.getArguments().getInt("imageHeight"));
        // Handing over the photo closes the camera and clears the device field.
        assertNull("the camera is closed", field(camera, "cameraDevice"));
        // The screen's width in pixels and in millimetres is recorded on the way.
        assertTrue(DataManager.getInstance().mWidthPixels > 0 && DataManager.getInstance().mWidthMM > 0);
    }

    @Test
    public void asksForTheCameraPermission() {
        // No front camera is added here, so the permission has not been granted and must be
        // requested.
        CameraActivity activity = PdScreen.start().get();
        surfaceAvailable(activity);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
