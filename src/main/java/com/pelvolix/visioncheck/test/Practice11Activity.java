/*
 * Sets up a full-screen window at full brightness and a PatternView whose lines start at the far
 * end of the range for the intent's deviceId, with the goal eye taken from SingletonDataHolder.
 */
package com.pelvolix.visioncheck.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.pelvolix.visioncheck.R;
import com.pelvolix.visioncheck.global.SingletonDataHolder;
import com.pelvolix.visioncheck.pattern.PatternView;

/**
 * Practice screen opened with subjectId, deviceId and serverId: full screen, the pattern for the
 * device, at full brightness.
 */
public class Practice11Activity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_practice11);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(params);

        PatternView patternView = findViewById(R.id.drawView);
        // A missing deviceId gives 0, which falls to Pattern's default case.
        patternView.setDeviceId(getIntent().getIntExtra("deviceId", 0));
        patternView.start();
        // The eye is set after start() because start() replaces the Pattern, and an earlier
        // setWhichEye would be lost.
        patternView.getPatternInstance().setWhichEye(SingletonDataHolder.goalOnRightEye);
    }
}
