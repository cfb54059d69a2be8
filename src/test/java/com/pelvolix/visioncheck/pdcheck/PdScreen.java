/*
 * Test fixture shared by the pdcheck tests. It registers a front camera with fixed characteristics
 * in Robolectric's CameraManager, starts CameraActivity and drains the main looper, and feeds a
 * still through mocked Image, Plane and ImageReader objects into the camera fragment's
 * onImageAvailable. measure() then polls until the calculator's progress bar is gone. The calls go
 * in order: addFrontCamera, then start, then deliverPhoto or measure on the started activity.
 * photo() draws the test image in memory.
 */
package com.pelvolix.visioncheck.pdcheck;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;
import android.util.SizeF;
import android.view.View;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The host's part of the PD check: the front camera the phone has, the photo its camera takes,
 * and waiting for the app's background work.
 */
public class PdScreen {
    /**
     * The path is relative to the working directory, and photo() reads it only when a face is
     * asked for.
     */
    public static final File SOURCE = new File("target/test-photo/astronaut.png");

    /** Adds the phone's front camera and grants the camera permission. */
    public static void addFrontCamera() {
        Application app = RuntimeEnvironment.getApplication();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // These values give 640 px over 4.8 mm and 480 px over 3.6 mm, about 133.3 px per mm on
        // both axes.
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{3.0f});
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(4.8f, 3.6f));
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        shadow.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(640, 480));
        // The camera is registered under id "1", and the permission grant lets the fragment open
        // it without asking.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", characteristics);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Starts the app's launcher screen as the app starts and lets it load its models. */
    public static ActivityController<CameraActivity> start() {
        // setup() takes the activity through create, start, resume and visible. Idling then runs
        // the main-looper work it posted.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The camera's still: hands the bytes to the camera fragment as its ImageReader would. */
    public static void deliverPhoto(CameraActivity activity, byte[] bytes, int width, int height) {
        Image.Plane plane = mock(Image.Plane.class);
        // The mocks answer only these calls, with a single plane whose buffer wraps the given
        // bytes.
        when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(bytes));
        Image image = mock(Image.class);
        when(image.getPlanes()).thenReturn(new Image.Plane[]{plane});
        when(image.getWidth()).thenReturn(width);
        when(image.getHeight()).thenReturn(height);
        ImageReader reader = mock(ImageReader.class);
        when(reader.acquireLatestImage()).thenReturn(image);
        ((Camera2BasicFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CameraActivity.FRAGMENT_TAG_CAMERA)).onImageAvailable(reader);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the photo and waits until the calculator has decoded and measured it. */
    public static CalculatorFragment measure(CameraActivity activity, byte[] photo) {
        // 640x480 is the size photo() draws.
        deliverPhoto(activity, photo, 640, 480);
        CalculatorFragment fragment = (CalculatorFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CameraActivity.FRAGMENT_TAG_CALCULATOR);
        View progress = fragment.getView().findViewById(com.pelvolix.visioncheck.R.id.progressbar);
        // Detection runs on background threads, so real time has to pass. The progress bar hiding
        // marks the end.
        waitFor(() -> progress.getVisibility() == View.GONE);
        return fragment;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked for up to 60 s. Each round idles the main looper so posted
        // results arrive, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A 640x480 portrait; with markers, the three T marks of the measuring frame are drawn above
     * the eyes. PNG bytes: the app decodes pic.jpg by its content.
     */
    public static byte[] photo(boolean face, boolean markers) throws Exception {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 640, 480);
        if (face) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // The source rectangle from (80, 9) to (371, 227) is scaled over the whole 640x480
            // image with bilinear filtering.
            g.drawImage(ImageIO.read(SOURCE), 0, 0, 640, 480, 80, 9, 371, 227, null);
        }
        if (markers) {
            // Each row gives a patch's left x, right x and stem x. The outer patches are 27 px
            // wide and the middle one is 55 px wide, centred near x 219, 318 and 419.
            int[][] patches = {{206, 232, 219}, {291, 345, 319}, {406, 432, 419}};
            for (int[] p : patches) {
                g.setColor(Color.BLACK);
                // A black band 28 px tall is filled first. The white fill inside it leaves 2 px
                // black edges at the top and bottom.
                g.fillRect(p[0], 149, p[1] - p[0] + 1, 28);
                g.setColor(Color.WHITE);
                g.fillRect(p[0], 151, p[1] - p[0] + 1, 24);
                g.setColor(Color.BLACK);
                // The T is drawn in black on the white: a bar 27 px wide and 2 px tall along its
                // top, and a stem 3 px wide down the full 24 px.
                g.fillRect(p[2] - 13, 151, 27, 2);
                g.fillRect(p[2] - 1, 151, 3, 24);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
