/*
 * Shows a captured face photo and computes pupillary distance (PD) from markers on it. A
 * background decode of pic.jpg chains into marker detection, which places five draggable markers:
 * two eyes and three anchors on the glasses frame. updatePD reconstructs the anchors in 3D with
 * GeometryCalculator, using the focal length from calculateFOV, then derives per-eye and near PD
 * and writes them into the DataManager singleton. The user can fine-tune markers by dragging or
 * with arrow buttons, confirm a range check, then save and POST the result. Setup in
 * onActivityCreated must finish before updatePD runs, and photoOffset links view coordinates to
 * photo coordinates.
 */
package com.pelvolix.visioncheck.pdcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelvolix.visioncheck.R;
import com.pelvolix.visioncheck.comm.NetConnection;
import com.pelvolix.visioncheck.global.Constants;
import com.pelvolix.visioncheck.imageProcessing.GeometryCalculator;
import com.pelvolix.visioncheck.imageProcessing.MarkerDetection;
import com.pelvolix.visioncheck.imageProcessing.Vector3;
import com.pelvolix.visioncheck.pdcheck.utils.ResultUtils;
import com.pelvolix.visioncheck.pdcheck.view.ImageMagnifier;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the touch, click and long-click listener for the arrow buttons and the
 * five markers, so onTouch and onClick branch on the view id.
 */
public class CalculatorFragment extends Fragment
        implements View.OnTouchListener, View.OnClickListener,View.OnLongClickListener {

    /**
     * Argument-bundle keys written by newInstance(boolean, int, int) and read back in
     * onCreateView.
     */
    private static String KEY_FrontCamera = "FrontCamera";
    private static String KEY_imageWidth = "imageWidth";
    private static String KEY_imageHeight = "imageHeight";
    private ImageMagnifier photo;
    private TextView infoTxt;
    private TextView resultTxt;
    private TextView finalResultTxt;
    private ImageView leftEye;
    private ImageView rightEye;
    private ImageView leftAnchor;
    private ImageView middleAnchor;
    private ImageView rightAnchor;

    private ImageView arrowUp,arrowDown,arrowLeft,arrowRight;

    private Button confirmBtn;
    private Button discardBtn;
    private Button saveBtn;

    private View resultPanel;
    private View adjustPanel;

    private TextView introTxt;
    /**
     * Radians, filled by calculateFOV from the sensor size and focal length: horizontal, vertical
     * and diagonal field of view.
     */
    double verticalAngle, horizontalAngle, fovAngle;
    /**
     * When true, onActivityCreated shows the info and raw result texts and hides the intro text.
     */
    private boolean isDebug = false;
    /**
     * Selects which lens calculateFOV reads; replaced from the arguments in onCreateView.
     */
    private boolean mUseFrontCamera = true;
    /**
     * Top-left of the photo view within its parent. It is subtracted from marker positions to get
     * photo coordinates and added to detected points to place markers. It is null until the first
     * layout change, or until the fallback in ImageProcessTask.onPostExecute runs.
     */
    private PointF photoOffset;
    private View progressBar;
    /**
     * Start true and are only ever set false, in ImageProcessTask.onPostExecute, which then
     * chooses the error dialog over the PD calculation.
     */
    private boolean isEyeFound = true;
    private boolean isFrameFound = true;
    /**
     * Taken from the arguments, 0 if absent; calculateFOV scales the focal length in pixels by
     * imageWidth.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * True from a long click on an arrow until that arrow gets ACTION_UP; the repeating runnable
     * in onLongClick stops once it sees false.
     */
    private boolean isLongPressed = false;
    /**
     * Set by any drag past the threshold, any arrow step, or either choice in the confirm dialog;
     * while false, Confirm first asks the user to adjust the markers.
     */
    private boolean isMarkerMoved = false;
    /**
     * MOVE events since the last ACTION_DOWN on a marker. The first 20 are ignored so a tap or
     * small jitter does not shift the marker.
     */
    private int touchEventCount = 0;
    /**
     * 103 dp in pixels, set in onActivityCreated and subtracted from the raw screen Y while
     * dragging a marker.
     */
    private float heightOffset;
    /**
     * The marker last touched; arrow clicks move this view, and they are ignored while it is null.
     */
    private View currentAnchor;
    /**
     * 3D eye points from the latest updatePD; the parameter sweep there builds its offset vectors
     * from them.
     */
    private Vector3 leftEyeCoordinates = Vector3.ZERO;
    private Vector3 rightEyeCoordinates = Vector3.ZERO;
    /**
     * Stays 0 unless calculateFOV finds a camera with the requested facing.
     */
    private float focal_length=0f;// focal length in pixel
    /**
     * Must be initialised with the principal point and focal length in onActivityCreated before
     * updatePD calls it.
     */
    GeometryCalculator geometryCalculator = new GeometryCalculator();
    /**
     * Created with the fragment, so the repeat runnable runs on the looper of the constructing
     * thread.
     */
    Handler repeatHandler = new Handler();//repeat action when pressed on the arrow button

    /**
     * Creates a fragment without an argument bundle.
     */
    public static CalculatorFragment newInstance() {

        return new CalculatorFragment();
    }

    /**
     * Packs camera facing and image size into the arguments, which Android keeps when it recreates
     * the fragment, so onCreateView can always read them back.
     */
    public static CalculatorFragment newInstance(boolean mUseFrontCamera, int width, int height) {

        CalculatorFragment fragment = new CalculatorFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_FrontCamera, mUseFrontCamera);
        args.putInt(KEY_imageWidth, width);
        args.putInt(KEY_imageHeight, height);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the shared test data on each creation, before this fragment writes new PD values
        // into DataManager.
        DataManager.getInstance(getActivity()).resetTestData();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Falls back to the front camera and zero image size when keys are missing.
        mUseFrontCamera = bundle.getBoolean(KEY_FrontCamera, true);
        imageWidth = bundle.getInt(KEY_imageWidth, 0);
        imageHeight = bundle.getInt(KEY_imageHeight, 0);

        // Published so uploadResult can report the camera facing as 1 for front or 2 for back.
        DataManager.getInstance(getActivity()).mUseFrontCamera =
                mUseFrontCamera;
        return inflater.inflate(R.layout.fragment_calculator, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = view.findViewById(R.id.progressbar);
        photo = view.findViewById(R.id.photo);
        leftEye = view.findViewById(R.id.left_eye);
        rightEye = view.findViewById(R.id.right_eye);
        leftAnchor = view.findViewById(R.id.left_anchor);
        middleAnchor = view.findViewById(R.id.middle_anchor);
        rightAnchor = view.findViewById(R.id.right_anchor);

        confirmBtn = view.findViewById(R.id.confirmBtn);
        discardBtn = view.findViewById(R.id.discardBtn);
        saveBtn = view.findViewById(R.id.saveBtn);

        arrowUp = view.findViewById(R.id.arrow_up);
        arrowLeft = view.findViewById(R.id.arrow_left);
        arrowRight = view.findViewById(R.id.arrow_right);
        arrowDown = view.findViewById(R.id.arrow_down);
        // Each arrow gets all three listeners. onTouch only clears the long-press flag on
        // ACTION_UP and returns false, so the view still detects the click and the long click.
        arrowUp.setOnTouchListener(this);
        arrowUp.setOnClickListener(this);
        arrowUp.setOnLongClickListener(this);
        arrowLeft.setOnTouchListener(this);
        arrowLeft.setOnClickListener(this);
        arrowLeft.setOnLongClickListener(this);
        arrowRight.setOnTouchListener(this);
        arrowRight.setOnClickListener(this);
        arrowRight.setOnLongClickListener(this);
        arrowDown.setOnTouchListener(this);
        arrowDown.setOnClickListener(this);
        arrowDown.setOnLongClickListener(this);

        // Markers only need touch handling; setAnchorEnable later removes and restores exactly
        // these five listeners.
        leftEye.setOnTouchListener(this);
        rightEye.setOnTouchListener(this);
        leftAnchor.setOnTouchListener(this);
        middleAnchor.setOnTouchListener(this);
        rightAnchor.setOnTouchListener(this);

        introTxt = view.findViewById(R.id.intro_text);
        infoTxt = view.findViewById(R.id.info_text);
        resultTxt = view.findViewById(R.id.result_text);
        finalResultTxt = view.findViewById(R.id.finalResultTxt);

        adjustPanel = view.findViewById(R.id.adjust_panel);
        resultPanel = view.findViewById(R.id.result_panel);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog appears at most once: both of its buttons set isMarkerMoved before
                // acting.
                if (!isMarkerMoved) //if the markers are not moved by user, ask them to move
                {
                    // Positive choice: the user chooses to move markers, so show the move hint and
                    // stay in adjust mode.
                    View.OnClickListener moveListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            isMarkerMoved = true;
                            showMoveMarkerMsg();
                        }
                    };
                    // Negative choice: accept the markers as they are and go straight to the range
                    // check.
                    View.OnClickListener confirmListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            isMarkerMoved = true;
                            checkResultRange();
                        }
                    };

                    showBottomSheetDialog(
                            getString(R.string.confirm_marker_msg),
                            getString(R.string.yes1Text),
                            getString(R.string.no1Text),
                            moveListener,
                            confirmListener);
                }
                else{
                    checkResultRange();
                }

            }
        });

        // Delegates to the host, which must be a CameraActivity for this cast to succeed.
        discardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CameraActivity) getActivity()).showDiscardMessage();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records the final marker centres as the manual positions before saving;
                // uploadResult later reads markerPosManual into the request body.
                DataManager.getInstance(getActivity()).markerPosManual = getMarkerPos();
                DataManager.getInstance(getActivity()).saveResult();
                uploadResult();
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts the load pipeline: decode pic.jpg, then ImageProcessTask, then updatePD. Their
        // onPostExecute callbacks are posted to the main thread, so they cannot run before this
        // method returns and geometryCalculator.init has been called.
        BitmapWorkerTask task = new BitmapWorkerTask(photo);
        task.execute();

        // 103 dp converted to pixels for the current density; for example, at density 3.0 it
        // becomes 309 px.
        heightOffset = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                103,
                getResources().getDisplayMetrics()
        );
        final CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        Log.d("", "imageWidth =" + imageWidth + "imageHeight =" + imageHeight);

        // Has to run before geometryCalculator.init below, which takes focal_length as set here.
        calculateFOV(manager);
        Log.d("calculateFOV", "h : " + Math.toDegrees(horizontalAngle) +"      v : "+Math.toDegrees(verticalAngle));

        // assume principle point is at screen center
        geometryCalculator.init(new PointF(DataManager.getInstance(getActivity()).mWidthPixels/2,DataManager
                .getInstance(getActivity()).mHeightPixels/2),focal_length );

        if (isDebug) {
            infoTxt.setVisibility(View.VISIBLE);
            resultTxt.setVisibility(View.VISIBLE);
            introTxt.setVisibility(View.INVISIBLE);
        }

        // Refreshes photoOffset with the photo's left and top in its parent on every layout pass,
        // so later marker conversions use current coordinates.
        photo.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                photoOffset = new PointF(left, top);
                Log.d("", "photoOffset =" + photoOffset.x + "  " + photoOffset.y
                        + "heightOffset =" + heightOffset);
            }
        });

        // Hidden again in ImageProcessTask.onPostExecute.
        progressBar.setVisibility(View.VISIBLE);


    }

    @Override
    public void onClick(View v) {

        // Arrow clicks do nothing until a marker has been touched and selected.
        if (currentAnchor ==null)//if the user haven't select the anchor, the click event is disable
            return;
        switch (v.getId())
        {
            case R.id.arrow_up:
                // Each click moves the marker one pixel. A long press repeats this click every 100
                // ms.
                currentAnchor.setY(currentAnchor.getY() - 1);
                break;
            case R.id.arrow_left:
                currentAnchor.setX(currentAnchor.getX() - 1);
                break;
            case R.id.arrow_right:
                currentAnchor.setX(currentAnchor.getX() + 1);
                break;
            case R.id.arrow_down:
                currentAnchor.setY(currentAnchor.getY() + 1);
                break;
        }
        isMarkerMoved = true;
        // Passes the marker centre in photo coordinates to the magnifier. For example, a marker at
        // x = 200 with width 40 and photoOffset.x = 0 gives 220. Integer division halves odd
        // widths downwards.
        photo.updatePos(
                currentAnchor.getX() - photoOffset.x + currentAnchor.getWidth() / 2,
                currentAnchor.getY() - photoOffset.y + currentAnchor.getHeight() / 2);
        updatePD();
    }

    @Override
    public boolean onLongClick(final View v) {
        // The runnable performs one click at once, then reposts itself every 100 ms while the flag
        // stays true. Holding for one second gives about 11 one-pixel steps.
        isLongPressed = true;
        repeatHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isLongPressed) {
                    v.performClick();
                    repeatHandler.postDelayed(this, 100);
                }
            }
        });
        // Returning true consumes the long press, so Android does not also fire a normal click
        // when the finger lifts.
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId())
        {
            case R.id.arrow_up:
            case R.id.arrow_left:
            case R.id.arrow_right:
            case R.id.arrow_down:
                // Ends the long-press repeat loop; the runnable checks the flag before each step.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    isLongPressed = false;
                }
                // Not consuming the event lets the view's own click and long-click detection work.
                return false;
            default :
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // ACTION_DOWN selects this marker for arrow nudging and restarts the drag
                    // threshold count.
                    currentAnchor = v;
                    touchEventCount = 0;
                    // Tells the magnifier which marker was touched and where its top-left sits in
                    // photo coordinates.
                    photo.onClickEvent(
                            (ImageView) v,
                            currentAnchor.getX() - photoOffset.x,
                            currentAnchor.getY() - photoOffset.y);
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    touchEventCount++;
                    // Only after more than 20 MOVE events does the marker follow the finger.
                    if (touchEventCount > 20) {
                        isMarkerMoved = true;
                        photo.onTouchEvent((ImageView) v, event, photoOffset);
                        Log.d("move", "x =" + event.getRawX() + "y=" + event.getRawY());
                        // Centres the marker under the finger. Raw coordinates are screen-based,
                        // so Y also loses heightOffset.
                        v.setX(event.getRawX() - v.getWidth() / 2);
                        v.setY(event.getRawY() - v.getHeight() / 2 - heightOffset);
                        updatePD();
                    }
                }
        }
        return true;
    }

    private void calculateFOV(CameraManager manager) {
        try {
            // Checks every camera id. When several match the requested facing, the last one
            // processed sets the final angles and focal length.
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                // only use the camera facing the requested direction
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Skips cameras whose lens faces the other way than mUseFrontCamera asks for.
                if ((mUseFrontCamera && facing != CameraCharacteristics.LENS_FACING_FRONT)
                        || (!mUseFrontCamera && facing != CameraCharacteristics.LENS_FACING_BACK)) {
                    continue;
                }

                float[] maxFocus = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                SizeF size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                int mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                Rect ActiveArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                Size ActivePixelsize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
                Log.d("", "maxFocus length =" + maxFocus.length);
                Log.d("", "maxFocus =" + maxFocus[0]);
                Log.d("", "sensor size =" + size.toString());
                Log.d("", "mSensorOrientation =" + mSensorOrientation);
                Log.d("", "Active array size =" + ActiveArraySize.toString());
                Log.d("", "ActivePixelsize =" + ActivePixelsize.toString());

                // Uses the first listed focal length in mm. Each angle is 2·atan(size/2/f); for
                // example, a 4.8 mm wide sensor with f = 4 mm gives 2·atan(0.6) ≈ 61.9°. The pixel
                // focal length below is imageWidth·f/min(width, height); for example, 1080·3.5/3.6
                // = 1050 px.
                float focal_length_mm = maxFocus[0];
                float width_mm = size.getWidth();
                float height_mm = size.getHeight();
                double diagMM = Math.sqrt(width_mm * width_mm + height_mm * height_mm);
                horizontalAngle = 2 * Math.atan(width_mm / 2 / focal_length_mm);
                verticalAngle = 2 * Math.atan(height_mm / 2 / focal_length_mm);
                fovAngle = 2 * Math.atan(diagMM / 2 / focal_length_mm);
                // Horizontal field of view in whole degrees, truncated; uploadResult sends it as
                // cameraParams.
                DataManager.getInstance(getActivity()).fov = (int) Math.toDegrees(horizontalAngle);

                //calculate focal lenth in pixel
                focal_length = imageWidth * focal_length_mm / Math.min(width_mm,height_mm);

                infoTxt.setText("focal_length =" + focal_length_mm + "\n horizontalAngle :" + Math.toDegrees(horizontalAngle) + "\n verticalAngle :" + Math.toDegrees(verticalAngle) +
                        "\n fovAngle :" + Math.toDegrees(fovAngle));

                Log.d("", "focal_length in pixel: " + focal_length);

            }
        } catch (CameraAccessException e) {
            // On failure only the stack trace is printed, and focal_length and the angles keep
            // their previous values.
            e.printStackTrace();
        }
    }


    /**
     * Runs detection off the main thread, then places the markers and starts the PD calculation on
     * the main thread.
     */
    private class ImageProcessTask extends AsyncTask<Bitmap, Integer, Long> {
        protected Long doInBackground(
                Bitmap... bitmaps) {
            // Detection results are not returned. They stay in the MarkerDetection singleton and
            // onPostExecute reads them from there.
            detectFace(bitmaps[0]);
            return 0l;

        }

        protected void onPostExecute(Long result) {
            // The user may have left the screen while detection ran.
            if (getActivity() == null) return;
            progressBar.setVisibility(View.GONE);
            // Used when detection finishes before the layout listener has recorded the photo's
            // position.
            if (photoOffset == null)
            {
                photoOffset = new PointF(photo.getX(), photo.getY());
            }
            Log.d("", "photoOffset =" + photoOffset.x + "  " + photoOffset.y);

            // A detected point counts as found only if both coordinates are non-zero. Its marker's
            // top-left becomes point − half size + photoOffset; for example, point (300, 400) with
            // a 40×40 marker and offset (0, 100) gives (280, 480).
            if (MarkerDetection.getsInstance().getLefteyePoint().x() != 0 && MarkerDetection.getsInstance().getLefteyePoint().y() != 0) {
                leftEye.setX(MarkerDetection.getsInstance().getLefteyePoint().x() - leftEye.getWidth() / 2 + photoOffset.x);
                leftEye.setY(MarkerDetection.getsInstance().getLefteyePoint().y() - leftEye.getHeight() / 2 + photoOffset.y);

            } else {
                // A missing eye marks the whole eye detection as failed, which showErrorMessage
                // reports before any frame failure.
                isEyeFound = false;
            }
            if (MarkerDetection.getsInstance().getRighteyePoint().x() != 0 && MarkerDetection.getsInstance().getRighteyePoint().y() != 0){
                rightEye.setX(MarkerDetection.getsInstance().getRighteyePoint().x() - rightEye.getWidth() / 2 + photoOffset.x);
                rightEye.setY(MarkerDetection.getsInstance().getRighteyePoint().y() - rightEye.getHeight() / 2 + photoOffset.y);
            }
            else
            {
                isEyeFound = false;
            }
            // The three frame anchors follow the same rule: any one missing sets isFrameFound
            // false.
            if (MarkerDetection.getsInstance().getFrameLeft().x() != 0 && MarkerDetection.getsInstance().getFrameLeft().y() != 0) {
                leftAnchor.setX(MarkerDetection.getsInstance().getFrameLeft().x() - leftAnchor.getWidth() / 2  + photoOffset.x);
                leftAnchor.setY(MarkerDetection.getsInstance().getFrameLeft().y() - leftAnchor.getHeight() /  2 + photoOffset.y);

            }
            else
            {
                isFrameFound = false;
            }
            if (MarkerDetection.getsInstance().getFrameMiddle().x() != 0 && MarkerDetection.getsInstance().getFrameMiddle().y() != 0){
                middleAnchor.setX(MarkerDetection.getsInstance().getFrameMiddle().x() - middleAnchor.getWidth() / 2 + photoOffset.x);
                middleAnchor.setY(MarkerDetection.getsInstance().getFrameMiddle().y() - middleAnchor.getHeight() / 2 + photoOffset.y);

            }
            else
            {
                isFrameFound = false;
            }
            if (MarkerDetection.getsInstance().getFrameRight().x() != 0 && MarkerDetection.getsInstance().getFrameRight().y() != 0) {
                rightAnchor.setX(MarkerDetection.getsInstance().getFrameRight().x() - rightAnchor.getWidth() / 2 + photoOffset.x);
                rightAnchor.setY(MarkerDetection.getsInstance().getFrameRight().y() - rightAnchor.getHeight() /  2 + photoOffset.y);

            }
            else
            {
                isFrameFound = false;
            }


            // PD is only computed when all five points were detected. The automatic marker string
            // is stored first, before the user can move anything.
            if (isEyeFound && isFrameFound) {
                DataManager.getInstance(getActivity()).markerPosAuto = getMarkerPos();
                updatePD();//calculate PD
            } else {
                // The error dialog's only button closes the activity.
                showErrorMessage();
            }
        }
    }


    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Held weakly so the task does not keep the photo view alive.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        // decode bitmap in the background thread
        protected Bitmap doInBackground(Void... p) {
            // Reads pic.jpg from the app-specific external files directory on the background
            // thread.
            String path = new File(getActivity().getExternalFilesDir(null), "pic.jpg").getAbsolutePath();

            // decodeFile returns null when the file is missing or cannot be decoded; onPostExecute
            // then does nothing.
            return BitmapFactory.decodeFile(path);
        }

        protected void onPostExecute(Bitmap bitmap) {
            // Only a decoded bitmap continues the pipeline.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
                // Detection runs on the same bitmap even if the view has since been released.
                new ImageProcessTask().execute(bitmap);
            }
        }
    }

    private void updatePD() {
        // Marker centres in view coordinates, computed as top-left plus half the view size, in the
        // same way as getMarkerPos.
        PointF left_eye_coordinates = new PointF(leftEye.getX() + leftEye.getWidth() / 2, leftEye.getY() + leftEye.getHeight() / 2);// screen position of the left eye marker
        PointF right_eye_coordinates = new PointF(rightEye.getX() + rightEye.getWidth() / 2, rightEye.getY() + rightEye.getHeight() / 2);// screen position of the right eye marker
        Log.d("", "left eye screen position =" +  left_eye_coordinates.toString());
        Log.d("", "right eye screen position =" + right_eye_coordinates.toString());
        // The three anchor centres, together with the known pairwise distances, go to get3Points.
        // It returns their 3D positions in the order left, middle, right, which every step below
        // relies on.
        PointF leftAnchor = new PointF(this.leftAnchor.getX() + this.leftAnchor.getWidth() / 2,this.leftAnchor.getY() + this.leftAnchor.getHeight() / 2);
        PointF middleAnchor = new PointF(this.middleAnchor.getX() + this.middleAnchor.getWidth() / 2,this.middleAnchor.getY() + this.middleAnchor.getHeight() / 2);
        PointF rightAnchor = new PointF(this.rightAnchor.getX() + this.rightAnchor.getWidth() / 2,this.rightAnchor.getY() + this.rightAnchor.getHeight() / 2);

        // calculate 3D coordinates of template points based on given coordinates and physical width
        Vector3[] typeFrameCoordinates = geometryCalculator.get3Points(leftAnchor,middleAnchor,rightAnchor,DataManager.anchorDistanceLeftMiddle,DataManager.anchorDistanceMiddleRight,DataManager.anchorDistanceLeftRight);
        Log.d("","Left:" + typeFrameCoordinates[0].toString() + "Middle:"+ typeFrameCoordinates[1].toString()+"Right:"+ typeFrameCoordinates[2].toString()+"");


        // Shows the length of each 3D anchor vector, which is its distance from the coordinate
        // origin.
        infoTxt.setText("Left:" + typeFrameCoordinates[0].length() + "\nMiddle:" + typeFrameCoordinates[1].length()+"\nRight:"+ typeFrameCoordinates[2].length());

        Log.d("","middle length =" + typeFrameCoordinates[1].length());


        // calculate the coordinates of the top frame center
        Vector3 frame_center_coordinates = (typeFrameCoordinates[0].add(typeFrameCoordinates[2])).multiply(0.5f);
        Log.d("","frame_center_coordinates:" + frame_center_coordinates);
        // start from the point of middle marker to frame center to calculate the gaze vector
        Vector3 gazeVector =  frame_center_coordinates.subtract(typeFrameCoordinates[1]);
        // A degenerate gaze happens when the left–right midpoint coincides with the middle anchor.
        // For example, if the middle anchor lies exactly halfway between the others, the length is
        // 0 and the fixed (0, 0, 1) direction is used.
        if (gazeVector.length() < 1e-8) {
            // default gaze vector (0,0,1)
            gazeVector = new Vector3(0,0,1);
        } else {
            // normalize is called without using a return value, so gazeVector itself is expected
            // to become a unit vector here.
            gazeVector.normalize();//normalize gaze vector
        }

        // calculate the focus point along the gaze vector from the middle marker
        Vector3 focusPointCoordinates = typeFrameCoordinates[1].add(gazeVector.multiply(DataManager.distanceBetweenFrameAndEyes));
        // Find leftEyeCoordinates,rightEyeCoordinates
        leftEyeCoordinates = geometryCalculator.getIntersection(gazeVector,focusPointCoordinates,left_eye_coordinates); // intersection on left frame plane
        // Both eye screen points become 3D points by getIntersection with the gaze direction and
        // the focus point, which lies distanceBetweenFrameAndEyes along the gaze from the middle
        // anchor.
        rightEyeCoordinates = geometryCalculator.getIntersection(gazeVector,focusPointCoordinates,right_eye_coordinates); // intersection on right frame plane

        // find the center of the pupil
        Vector3 axisVector = (typeFrameCoordinates[2].subtract(typeFrameCoordinates[0]));
        // Unit left-to-right axis of the frame, also reused by the parameter sweep below.
        axisVector.normalize();
        // Combines the frame axis through the focus point with the two 3D eye points. Both
        // half-distances are measured from the point it returns.
        Vector3 eye_center_coordinates = geometryCalculator.getIntersection(axisVector,focusPointCoordinates,leftEyeCoordinates,rightEyeCoordinates);
        Log.d("", "leftEyeCoordinates:" + leftEyeCoordinates);
        Log.d("","rightEyeCoordinates:"+rightEyeCoordinates);
        Log.d("","eye_center_coordinates:" +eye_center_coordinates );

        // calculate left PD and right PD
        Vector3 left_distance_pd = (eye_center_coordinates.subtract(leftEyeCoordinates));
        // Each half-PD is the length from the eye centre point to one 3D eye point.
        Vector3 right_distance_pd = (eye_center_coordinates.subtract(rightEyeCoordinates));
        Log.d("","leftPd:"+left_distance_pd.length());
        Log.d("","rightPd:"+right_distance_pd.length());

       // The first PD estimate is the sum of both halves. It is assigned again unchanged below
       // before the range check.
       DataManager.getInstance(getActivity()).current_pd = left_distance_pd.length()+ right_distance_pd.length();
        Log.d("","current_pd: " + DataManager.getInstance(getActivity()).current_pd);//the PD in the eye center plane
        Log.d("", "dis_eyes_r:" +  eye_center_coordinates.length());// the distance between the eye center plane and the camera

        // Angle in radians at the camera between the two eye screen points.
        float theta_eyes = (float) geometryCalculator.calculateAngleOfPixels(left_eye_coordinates,right_eye_coordinates); // theta is in radian
        Log.d("", "theta_eyes =" + Math.toDegrees(theta_eyes)); // theta is in radian

        // Large starting values, so the first sweep position always becomes the current best.
        float min_left_right_difference = 99999.99f;
        float min_pd_difference = 99999.99f;
        // Correction = 2·tan(θ/2)·eyeballRadius. For example, θ = 0.2 rad with a radius of 12
        // gives 2·tan(0.1)·12 ≈ 2.41.
        float single_distance_pd_error = (float) (Math.tan(theta_eyes/2) * DataManager.eyeballRadius) * 2;
        Log.d("","single_distance_pd_error:"+single_distance_pd_error);
        // The corrected PD; half of it is each eye's starting value for the sweep below.
        float single_distance_pd =  DataManager.getInstance(getActivity()).current_pd + single_distance_pd_error;
        Log.d("","single_distance_pd: " + single_distance_pd);

        // ignore unreasonable pd result
        DataManager.getInstance(getActivity()).face_distance = typeFrameCoordinates[1].length();
        DataManager.getInstance(getActivity()).current_pd = (left_distance_pd.length()+ right_distance_pd.length());
        // Outside [minPD, maxPD], only the debug text changes. distance_pd, left_pd, right_pd and
        // reading_pd keep their earlier values, and checkResultRange rejects the result later
        // using current_pd.
        if(DataManager.getInstance(getActivity()).current_pd  > DataManager.maxPD || DataManager.getInstance(getActivity()).current_pd  < DataManager.minPD ){

            Log.d("","Wrong result");
                resultTxt.setText("Wrong result");


        }else {

        Log.d("","current pd: " + DataManager.getInstance(getActivity()).current_pd);

        // frame top coordinates for focus point locating
            Vector3 frame_top_coordinates = typeFrameCoordinates[1];
        // find the focus point on frame
        Vector3 ps = new Vector3(0,0,1);
        // Origin point and z direction, passed with the middle anchor to getIntersection; the
        // result below is only logged.
        Vector3 p0 = new Vector3(0,0,0);
        Vector3 focusPointOnFrame = geometryCalculator.getIntersection(ps,p0,typeFrameCoordinates[1],frame_top_coordinates.subtract(gazeVector));

            Log.d("","frameTopCoordinates:" + typeFrameCoordinates[1].toString());
            Log.d("", "focusPointCoordinates:" + focusPointOnFrame.toString());

        // These defaults are used only if no sweep position beats the starting minimum.
        float target_distance_pd = single_distance_pd/2;
        float distance_pd_left = target_distance_pd;
        float distance_pd_right = target_distance_pd;

            // The middle anchor's top-left is mapped to millimetres on the physical screen, with X
            // mirrored about the screen centre. For example, on a 1080 px, 68 mm wide screen, x =
            // 540 maps to 34 − 34 = 0.
            Vector3 middle_mark_location_in_physical_mm = new Vector3(0,0,0);
        middle_mark_location_in_physical_mm.x  = (float) (DataManager.getInstance(getActivity()).mWidthMM/2 - this.middleAnchor.getX() / DataManager.getInstance(getActivity()).mWidthPixels * DataManager.getInstance(getActivity()).mWidthMM);
        middle_mark_location_in_physical_mm.y = (float) (this.middleAnchor.getY() / DataManager.getInstance(getActivity()).mHeightPixels * DataManager.getInstance(getActivity()).mHeightMM);
        // Sweeps 11 horizontal offsets from −25 to +25 mm in steps of 5. For each offset, unit
        // vectors run from that point to the 3D eye positions.
        for (int x = -25; x <= 25; x+=5 ) {
            Vector3 p0_left_in_physical = new Vector3( middle_mark_location_in_physical_mm.x+x,middle_mark_location_in_physical_mm.y, 0);
            Vector3 vector_p_left_in_physical = leftEyeCoordinates.subtract(p0_left_in_physical);
            vector_p_left_in_physical.normalize();
            Vector3 vector_p_right_in_physical = rightEyeCoordinates.subtract(p0_left_in_physical);
            vector_p_right_in_physical.normalize();


                // Both vectors are unit length, so this Vector3 product serves as the cosine of
                // the angle between each eye direction and the gaze.
                float cos_theta_left = vector_p_left_in_physical.multiply(gazeVector);
                float cos_theta_right = vector_p_right_in_physical.multiply(gazeVector);
                Log.d("","cos_theta_left =" +Math.toDegrees(Math.acos(cos_theta_left)) + "cos_theta_right =" +Math.toDegrees(Math.acos(cos_theta_right)));
                // Shifts each eye point along its direction by (2 − 1/cosθ)·eyeballRadius. At cosθ
                // = 1 the shift is one radius; at cosθ = 0.8 it is 0.75 radius.
                Vector3 pgl_left = vector_p_left_in_physical.multiply(2 - 1 / cos_theta_left).
                        multiply(DataManager.eyeballRadius);

                Vector3 pgl_right = vector_p_right_in_physical.multiply(2 - 1 / cos_theta_right).
                        multiply(DataManager.eyeballRadius);

                Vector3 leftEyeCoordinates_adaped_in_mm = leftEyeCoordinates.add(pgl_left);
                Vector3 rightEyeCoordinates_adaped_in_mm = rightEyeCoordinates.add(pgl_right);
                
                
                // The eye centre is recomputed from the shifted eye points, this time using the
                // axis through the middle anchor instead of the focus point.
                Vector3 eye_center_coordinates_mid = geometryCalculator.getIntersection(axisVector,typeFrameCoordinates[1]
                        ,leftEyeCoordinates_adaped_in_mm,rightEyeCoordinates_adaped_in_mm);
                Vector3 left_distance_pd_adapted = eye_center_coordinates_mid.subtract(leftEyeCoordinates_adaped_in_mm);
                Vector3 right_distance_pd_adapted = eye_center_coordinates_mid.subtract(rightEyeCoordinates_adaped_in_mm);
                // Signed imbalance between the two adapted half-PDs; the sweep keeps the most
                // balanced pair.
                float left_right_difference = right_distance_pd_adapted.length() - left_distance_pd_adapted.length();//difference between right and left PD
                float single_pd_difference =  single_distance_pd - (right_distance_pd_adapted.length() + left_distance_pd_adapted.length());//difference to the single distance PD

                // The comparison is strict, so on ties the earlier, more negative offset wins.
                if (Math.abs(left_right_difference) < min_left_right_difference) {
                    min_left_right_difference = Math.abs(left_right_difference);
                    distance_pd_left = left_distance_pd_adapted.length();// in mm
                    distance_pd_right = right_distance_pd_adapted.length();// in mm
                }
                // Also tracks the smallest gap between the adapted sum and the corrected single
                // PD.
                if (Math.abs(single_pd_difference) < min_pd_difference) {
                    min_pd_difference = Math.abs(single_pd_difference);
                }
            }
        // The final distance PD is the sum of the two halves from the most balanced sweep
        // position.
        float distance_pd_result = distance_pd_left + distance_pd_right;
        Log.d("","distance_pd:" + distance_pd_result);

        String pdLeftStr = String.format("%.2f",distance_pd_left);
        String pdRightStr = String.format("%.2f",distance_pd_right);

        DataManager.getInstance(getActivity()).distance_pd = distance_pd_result;
        // Near PD follows from the angle to a point at reading_pd_distance: θ =
        // 2·atan((pd/2)/distance), and near PD = pd − 24·sin(θ/2). For example, pd 64 at 400 gives
        // θ/2 ≈ 0.0798 and a near PD of about 62.09.
        double reading_theta = 2 * Math.atan((DataManager.getInstance(getActivity()).distance_pd / 2.0) / DataManager.reading_pd_distance); // in radian
        DataManager.getInstance(getActivity()).reading_pd = (float) (DataManager.getInstance(getActivity()).distance_pd - 24*Math.sin(reading_theta/2));
        Log.d("","reading_theta :" + Math.toDegrees(reading_theta) +"reading_pd:"+ DataManager.getInstance(getActivity()).reading_pd );

        // Stored for checkResultRange, which rejects a difference of more than 2 between the
        // halves.
        DataManager.getInstance(getActivity()).left_pd = distance_pd_left;
        DataManager.getInstance(getActivity()).right_pd = distance_pd_right;
        resultTxt.setText("PD: "+ String.format("%.2f",distance_pd_result) + "(" + pdLeftStr  +"/" +pdRightStr+")"+"\n"+ "Reading PD: " + String.format("%.2f",DataManager.getInstance(getActivity()).reading_pd));
        // Right is shown as the rounded total minus the rounded left, so the displayed L and R
        // always add up to the displayed PD. uploadResult sends rightPd the same way.
        finalResultTxt.setText(Html.fromHtml("PD: "+ "<big><big>" +String.format("%.2f",ResultUtils.roundResult(distance_pd_result)) + "</big></big>"+
                        " (L:" + String.format("%.2f", ResultUtils.roundResult(distance_pd_left))+" R:" + String.format("%.2f",
                        ResultUtils.roundResult(distance_pd_result)-ResultUtils.roundResult( distance_pd_left))+ ")"  +
            "<br>Near PD: " +  String.format("%.2f",ResultUtils.roundResult(DataManager.getInstance(getActivity()).reading_pd))));
        }

    }

    private void detectFace(Bitmap bitmap) {
        // Converts Bitmap to a JavaCV Frame and then to an OpenCV Mat, because MarkerDetection
        // works on Mat images. This runs on the background thread.
        AndroidFrameConverter converter = new AndroidFrameConverter();
        Frame frame = converter.convert(bitmap);
        OpenCVFrameConverter.ToMat matConverter = new OpenCVFrameConverter.ToMat();
        Mat image = matConverter.convertToMat(frame);
        MarkerDetection.getsInstance().detectFaces(image);
    }

    private void showErrorMessage()
    {

        // If both detections failed, only the eye message is shown. An empty message remains only
        // when neither flag is false.
        String message = "";
        if(!isEyeFound){
            message = getString(R.string.no_eyes_error_msg);
        } else if(!isFrameFound){
            message =  getString(R.string.no_frame_error_msg);
        }


        // Finishes the whole activity, because without all five points there is nothing to adjust.
        View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        };

        // The empty negative text hides the second button, leaving OK as the only way to close the
        // non-cancelable dialog.
        showBottomSheetDialog(
                message,
                getString(R.string.okText),
                "",
                okListener,
                null);
    }

    private void showMoveMarkerMsg(){
        // A single OK button with no listener just dismisses the dialog, leaving the user in
        // adjust mode.
        showBottomSheetDialog(
                getString(R.string.move_marker_msg),
                getString(R.string.okText),
                "",
                null,
                null);
    }

    private void checkResultRange() {
        // Rejects a PD outside [minPD, maxPD] or halves that differ by more than 2; for example,
        // left 33.5 and right 30.9 differ by 2.6 and are rejected.
        if(DataManager.getInstance(getActivity()).current_pd  > DataManager.maxPD || DataManager.getInstance(getActivity()).current_pd  < DataManager.minPD || (Math.abs(DataManager.getInstance(getActivity()).left_pd- DataManager.getInstance(getActivity()).right_pd ) > 2)){
            View.OnClickListener resetListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retaking the photo replaces this fragment in the container with a new camera
                    // fragment.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, Camera2BasicFragment.newInstance(), "CAMERA").commit();
                }
            };

            View.OnClickListener cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel hands control to the activity's normal back handling.
                    getActivity().onBackPressed();
                }
            };

            showBottomSheetDialog(
                    getString(R.string.out_of_range_msg),
                    getString(R.string.test_again_text),
                    getString(R.string.cancenButtonText),
                    resetListener,
                    cancelListener);
        }
        else {
            // An accepted result switches from the adjust panel to the result panel and locks the
            // markers. isAdjusting reverses this.
            adjustPanel.setVisibility(View.GONE);
            resultPanel.setVisibility(View.VISIBLE);
            setAnchorEnable(false);
        }
    }

    private void showBottomSheetDialog(
            String message,
            String positiveBtnText,
            String negativeBtnText,
            final View.OnClickListener positiveListener,
            final View.OnClickListener negativeListener
    ){

        // Builds a bottom sheet from the bottom_dialog layout with one message and up to two
        // buttons.
        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        View view = getLayoutInflater().inflate(R.layout.bottom_dialog, null);
        TextView textView = view.findViewById(R.id.textMessage);
        textView.setText(message);

        Button positiveBtn = view.findViewById(R.id.positiveBtn);
        Button negativeBtn = view.findViewById(R.id.negativeBtn);
        // An empty or null label hides that button, so callers pass "" for a one-button dialog.
        if (TextUtils.isEmpty(positiveBtnText))
        {
            positiveBtn.setVisibility(View.GONE);
        }
        else
        {
            positiveBtn.setText(positiveBtnText);
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is optional. The button dismisses the dialog after running it
                    // in either case.
                    if (positiveListener != null)
                    {
                        positiveListener.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
        }

        if (TextUtils.isEmpty(negativeBtnText))
        {
            negativeBtn.setVisibility(View.GONE);
        }
        else
        {
            negativeBtn.setText(negativeBtnText);
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener != null)
                    {
                        negativeListener.onClick(v);
                    }
                    dialog.dismiss();
                }
            });

        }

        dialog.setContentView(view);
        // Not cancelable, so back and outside taps cannot close it; one of the shown buttons must
        // be pressed.
        dialog.setCancelable(false);
        dialog.show();

    }

    String getMarkerPos()
    {
        // Centres of the five markers in view coordinates, in the order left, middle and right
        // anchor, then left and right eye. This string is stored as markerPosAuto and
        // markerPosManual.
        return String.format(
                "(%s, %s), (%s, %s), (%s, %s), (%s, %s), (%s, %s)",
                leftAnchor.getX() + leftAnchor.getWidth() / 2,
                leftAnchor.getY() + leftAnchor.getHeight() / 2,
                middleAnchor.getX() + middleAnchor.getWidth() / 2,
                middleAnchor.getY() + middleAnchor.getHeight() / 2,
                rightAnchor.getX() + rightAnchor.getWidth() / 2,
                rightAnchor.getY() + rightAnchor.getHeight() / 2,
                leftEye.getX() + leftEye.getWidth() / 2,
                leftEye.getY() + leftEye.getHeight() / 2,
                rightEye.getX() + rightEye.getWidth() / 2,
                rightEye.getY() + rightEye.getHeight() / 2
        );
    }

    public boolean isAdjusting()
    {
        // From the result panel, this goes back to adjust mode, re-enables the markers and returns
        // false; it returns true when already adjusting.
        if (resultPanel.getVisibility() == View.VISIBLE) {
            resultPanel.setVisibility(View.GONE);
            adjustPanel.setVisibility(View.VISIBLE);
            setAnchorEnable(true);
            return false;
        }
        else
            return true;
    }

    private void setAnchorEnable(boolean isEnable){
        // Toggles exactly the marker touch listeners set in onViewCreated; the arrow buttons keep
        // theirs.
        if( isEnable) {
            leftEye.setOnTouchListener(this);
            rightEye.setOnTouchListener(this);
            leftAnchor.setOnTouchListener(this);
            middleAnchor.setOnTouchListener(this);
            rightAnchor.setOnTouchListener(this);
        }
        else
        {
            // With no touch listener, the markers cannot be selected or dragged while the result
            // panel is shown.
            leftEye.setOnTouchListener(null);
            rightEye.setOnTouchListener(null);
            leftAnchor.setOnTouchListener(null);
            middleAnchor.setOnTouchListener(null);
            rightAnchor.setOnTouchListener(null);
        }
    }

    private  void uploadResult(){
        String url = Constants.UrluploadPdResult;
        NetConnection connect = new NetConnection();
        // The upload runs only when NetConnection reports connectivity; otherwise nothing is sent
        // and the activity stays open.
        if (connect.isConnected(getActivity())) {
            // A new queue is created for each upload and stopped in both response callbacks.
            RequestQueue queue = Volley.newRequestQueue(getActivity());
            //The JSON object that will be sent to server as request body
            JSONObject data = new JSONObject();
            try {
                data.put("pd", ResultUtils.roundResult(DataManager.getInstance().getSinglePD()));
                data.put("nearPd", ResultUtils.roundResult(DataManager.getInstance().getNearPD()));
                // rightPd is derived like the on-screen value: the rounded total minus the rounded
                // left half.
                data.put("rightPd", ResultUtils.roundResult(DataManager.getInstance().getSinglePD())-ResultUtils.roundResult( DataManager.getInstance().getDualLeftPD()));
                data.put("leftPd", ResultUtils.roundResult(DataManager.getInstance().getDualLeftPD()));
                // Camera facing is encoded as 1 for front and 2 for back.
                data.put("cameraFacing", DataManager.getInstance().mUseFrontCamera ? 1 : 2);
                data.put("phoneBrand", Build.MANUFACTURER);
                data.put("appVersion", "VCheck1.0.7");
                data.put("osVersion", Build.VERSION.RELEASE);
                data.put("phoneModel", Build.MODEL);
                // Horizontal screen density, truncated to an int.
                data.put("screenppi", (int) getResources().getDisplayMetrics().xdpi);
                // The integer horizontal field of view stored by calculateFOV.
                data.put("cameraParams", String.valueOf(DataManager.getInstance().fov));
                data.put("faceDist", (int) DataManager.getInstance().face_distance);
                data.put("markerPosAuto", DataManager.getInstance().markerPosAuto);
                data.put("markerPosManual", DataManager.getInstance().markerPosManual);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A POST whose body and headers come from the overrides below. Success shows a toast
            // and closes the activity, and errors are only logged.
            StringRequest jsonRequest = new StringRequest(com.android.volley.Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // One queue a save: its threads end with its request.
                            queue.stop();
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "Save successfully", Toast.LENGTH_SHORT).show();
                                Log.d("Response", response);
                                getActivity().finish();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the user stays on this screen and can press Save again.
                    queue.stop();
                    Log.d("Error.Response", error.toString());
                }
            }) {
                @Override
                public byte[] getBody() throws AuthFailureError {
                    Log.i("$$$---DC JSON---$$$", data.toString());
                    // The body is the JSON text of data as built above.
                    return data.toString().getBytes();
                }

                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    // Sends the DataManager token as a Bearer authorization header, along with a
                    // JSON content type.
                    String token = "Bearer " + DataManager.getInstance().getToken();
                    headers.put("Content-Type", "application/json;charset=UTF-8");
                    headers.put("Authorization", token);
                    return headers;
                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };

            // 10-second timeout, one retry and a backoff multiplier of 1, so the retry also waits
            // up to 10 seconds.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
            queue.add(jsonRequest);
        }
    }


}
