/*
 * Hosts the pupil-distance camera flow: it forces full screen brightness, installs the camera
 * fragment on a fresh start, and queues the marker-detection model load onto the main thread's
 * message queue. Back presses are intercepted while a fragment tagged as the calculator is
 * attached. During an adjustment, leaving goes through a confirm dialog that finishes the
 * activity.
 */
package com.pelvolix.visioncheck.pdcheck;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.pelvolix.visioncheck.R;
import com.pelvolix.visioncheck.imageProcessing.MarkerDetection;

public class CameraActivity extends AppCompatActivity {
    /**
     * onBackPressed looks fragments up by these tags, so the calculator fragment has to be added
     * under FRAGMENT_TAG_CALCULATOR for the back handling to find it.
     */
    public static final String FRAGMENT_TAG_CAMERA = "CAMERA";
    public static final String FRAGMENT_TAG_CALCULATOR = "CALCULATOR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // The brightness override belongs to this window's attributes, so it applies only while
        // this window is showing.
        layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(layout);

        // On recreation the fragment manager restores the camera fragment by itself, so it is
        // created here only when there is no saved state; otherwise a second instance would be
        // built.
        if (null == savedInstanceState) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, Camera2BasicFragment.newInstance(), FRAGMENT_TAG_CAMERA)
                    .commit();
        }

        // A Handler made with no arguments binds to the main looper. The model therefore loads on
        // the UI thread, just after onCreate returns rather than during it.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                MarkerDetection.getsInstance().loadModel(CameraActivity.this);
            }
        });
    }


    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CALCULATOR);
        if (fragment != null)
        {
            CalculatorFragment adjustFragment = (CalculatorFragment)fragment;
            // While the calculator is attached, back never reaches super. It shows the dialog only
            // when adjusting; otherwise the press does nothing.
            if (adjustFragment.isAdjusting()) {
                showDiscardMessage();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    public void showDiscardMessage()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(getString(R.string.discard_msg));
        alertDialogBuilder.setPositiveButton(R.string.yes1Text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                finish();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.no1Text,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
        /**
                 *Do Nothing
         */
                    }
                });
        // The dialog can't be cancelled, so the user must pick yes, which finishes the activity,
        // or no, which stays.
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
