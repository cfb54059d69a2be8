/*
 * Runs the camera in a set order on the main looper. When the TextureView's surface becomes
 * available, or onResume finds one already kept, openCamera chooses the first front camera, makes
 * a one-image JPEG ImageReader and opens the device. onOpened then builds a session over both the
 * preview surface and the reader's surface and starts a repeating preview. The capture button
 * sends one still request into that same session. onImageAvailable writes the JPEG, records the
 * screen's size in pixels and millimetres in DataManager, and swaps in CalculatorFragment. onPause
 * closes the session, the device and the reader.
 */
package com.pelvolix.visioncheck.pdcheck;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.pelvolix.visioncheck.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Takes the PD photo with the front camera: a preview on the TextureView, and one still into an
 * ImageReader when the capture button is pressed. The JPEG is saved as pic.jpg in the app's
 * external files directory and the calculator fragment takes this fragment's place.
 */
public class Camera2BasicFragment extends Fragment
        implements View.OnClickListener, ImageReader.OnImageAvailableListener {
    private static final String TAG = "Camera2BasicFragment";
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    /**
     * Every camera, session and image callback below is posted to this main-looper handler, so the
     * fields are read and written on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextureView textureView;
    /**
     * Kept from onSurfaceTextureAvailable so that createPreviewSession, reached later through
     * onOpened, can wrap it, and so onResume can reopen the camera without a new surface event; it
     * is null once the texture is destroyed.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Set in onOpened and cleared on disconnect, on error or in closeCamera; onClick and the
     * session's onConfigured both check it for null before using it.
     */
    private CameraDevice cameraDevice;
    /**
     * Set only once the session is configured, so onClick does nothing between opening the camera
     * and the start of the preview.
     */
    private CameraCaptureSession captureSession;
    /**
     * Recreated on every openCamera call with room for one image, so it holds at most one still at
     * a time.
     */
    private ImageReader imageReader;

    private final TextureView.SurfaceTextureListener surfaceTextureListener =
            new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            surfaceTexture = texture;
            // The surface is stored first because the session built later in onOpened needs it.
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            surfaceTexture = null;
            // Returning true lets the TextureView release the texture; the field was cleared
            // first, so a later onResume skips openCamera.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            // The session needs both the open device and the reader made in openCamera, so this is
            // the earliest point it can be built.
            createPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Closing and nulling the device makes onClick return early and keeps onConfigured
            // from storing a session for a camera that is gone.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "camera error " + error);
            camera.close();
            cameraDevice = null;
        }
    };

    public static Camera2BasicFragment newInstance() {
        return new Camera2BasicFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera2_basic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.capture).setOnClickListener(this);
        textureView = (TextureView) view.findViewById(R.id.texture);
        textureView.setSurfaceTextureListener(surfaceTextureListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the first surface event surfaceTexture is null, and onSurfaceTextureAvailable
        // opens the camera instead; after onPause has closed it, a surface that still exists lets
        // the camera reopen here.
        if (surfaceTexture != null) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        }
    }

    @Override
    public void onPause() {
        // Releases the session, device and reader each time the fragment leaves the foreground;
        // onResume or a new surface event opens them again.
        closeCamera();
        super.onPause();
    }

    private void openCamera(int width, int height) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Without the permission the request is sent and the method returns, so the camera
            // stays closed until openCamera is called again.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // The loop stops at the first camera reporting a front lens; back, external and
                // unreported cameras are skipped, and if none qualifies it falls through to the
                // log line with no reader or device created.
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }
                // The largest JPEG size the camera offers; the preview's size where none is listed.
                Size size = new Size(width, height);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) {
                    size = new Size(0, 0);
                    for (Size jpegSize : map.getOutputSizes(ImageFormat.JPEG)) {
                        // Areas are compared starting from 0x0: for 1920x1080 (2,073,600) and
                        // 1600x1200 (1,920,000) the first wins, and between equal areas the
                        // earlier listed size stays because the test is strictly greater.
                        if (jpegSize.getWidth() * jpegSize.getHeight() > size.getWidth() * size.getHeight()) {
                            size = jpegSize;
                        }
                    }
                }
                // With the JPEG format the still arrives as one compressed plane, which
                // onImageAvailable copies whole.
                imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 1);
                imageReader.setOnImageAvailableListener(this, handler);
                // Opening is asynchronous and stateCallback's onOpened carries on from here; the
                // return keeps any later front camera from being opened too.
                manager.openCamera(cameraId, stateCallback, handler);
                return;
            }
            Log.e(TAG, "no front camera");
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void createPreviewSession() {
        try {
            Surface surface = new Surface(surfaceTexture);
            final CaptureRequest.Builder previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(surface);
            // A session must list every surface its requests will target, so the reader's surface
            // goes in now even though only stills use it; the preview request targets the texture
            // alone.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The device can close between creating the session and its
                            // configuration, for example in onPause; then the session is not kept
                            // and no preview starts.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            try {
                                // Repeats the preview request until the session closes; no capture
                                // callback is passed because the frames go straight to the
                                // texture.
                                session.setRepeatingRequest(previewBuilder.build(), null, handler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            // The preview stays blank and captureSession stays null, so the
                            // capture button does nothing.
                            Log.e(TAG, "preview configuration failed");
                        }
                    }, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void closeCamera() {
        // The session is closed before the device it belongs to, and the reader last because its
        // surface is one of the session's outputs; each field is nulled so a second call, or
        // onClick, finds nothing to use.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /** The capture button: one still into the ImageReader. */
    @Override
    public void onClick(View view) {
        if (cameraDevice == null || captureSession == null) {
            return;
        }
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // A one-off still aimed only at the reader; the repeating preview carries on in the
            // same session, and the result comes back through onImageAvailable.
            builder.addTarget(imageReader.getSurface());
            captureSession.capture(builder.build(), null, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /** The still has arrived: saves it as pic.jpg and hands over to the calculator. */
    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        int width = image.getWidth();
        int height = image.getHeight();
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        // The JPEG bytes are copied out and the image is closed before any file work, which frees
        // the reader's single slot; width and height are the photo's and go to the calculator.
        image.close();
        // Overwrites any earlier pic.jpg; if writing fails the method returns and the screen stays
        // on the camera.
        File file = new File(getActivity().getExternalFilesDir(null), "pic.jpg");
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        } catch (IOException e) {
            Log.e(TAG, "cannot save " + file, e);
            return;
        }

        // The calculator takes the screen's centre as the principal point and converts pixels to
        // millimetres with the screen's size.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        DataManager dataManager = DataManager.getInstance(getActivity());
        dataManager.mWidthPixels = metrics.widthPixels;
        dataManager.mHeightPixels = metrics.heightPixels;
        // Pixels divided by dots per inch give inches, and times 25.4 give millimetres, truncated:
        // 1080 px at 440 xdpi is 2.4545 in, about 62.3 mm, stored as 62.
        dataManager.mWidthMM = (int) (metrics.widthPixels / metrics.xdpi * 25.4f);
        dataManager.mHeightMM = (int) (metrics.heightPixels / metrics.ydpi * 25.4f);

        // Replacing this fragment pauses it, so its onPause releases the camera; the calculator
        // gets true and the photo's pixel size, under CameraActivity's calculator tag.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, CalculatorFragment.newInstance(true, width, height),
                        CameraActivity.FRAGMENT_TAG_CALCULATOR)
                .commit();
    }
}
