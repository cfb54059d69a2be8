/*
 * Drives the measuring screen end to end under Robolectric. Each test starts CameraActivity with a
 * front camera, and PdScreen delivers a drawn photo and waits until detection hides the progress
 * bar. The tests then read the marker views' centres, the result text, the fields of the
 * DataManager singleton, and the latest dialog, which is a sheet with textMessage and positive or
 * negative buttons, or an AlertDialog. Raw touch events select a marker or drag it, and arrow
 * clicks step the selected marker by one pixel and recompute the PD into DataManager.
 */
package com.pelvolix.visioncheck.pdcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvolix.visioncheck.R;
import com.pelvolix.visioncheck.pdcheck.view.ImageMagnifier;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The measuring screen on a phone whose 640x480 screen shows the whole photo. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp")
public class CalculatorFragmentTest {
    /**
     * This is the activity started for each test. Tests that need a second or third screen start
     * their own.
     */
    private CameraActivity activity;

    @Before
    public void setUp() {
        // The camera has to exist before the activity starts, or the camera fragment finds none.
        PdScreen.addFrontCamera();
        activity = PdScreen.start().get();
    }

    private View view(CalculatorFragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    private static float centerX(View v) {
        // The centre is taken in parent coordinates. width / 2 is integer division, so an odd
        // width puts it half a pixel left.
        return v.getX() + v.getWidth() / 2;
    }

    private static float centerY(View v) {
        return v.getY() + v.getHeight() / 2;
    }

    private static String sheetMessage() {
        // Reads the message of the most recent dialog, which the sheets lay out with
        // R.id.textMessage.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textMessage)).getText().toString();
    }

    private static void clickSheet(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    private static void touch(View v, int action, float rawX, float rawY) {
        // The event is dispatched straight to the view with downTime 0, so the coordinates arrive
        // exactly as given.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, rawX, rawY, 0));
    }

    private static float magnifierCenter(ImageMagnifier magnifier, String axis) throws Exception {
        // Reads the magnifier's centerX or centerY field by reflection, chosen by axis "X" or "Y".
        Field field = ImageMagnifier.class.getDeclaredField("center" + axis);
        field.setAccessible(true);
        return field.getFloat(magnifier);
    }

    @Test
    public void measuresThePdOfAFaceWithMarkers() throws Exception {
        CalculatorFragment fragment = PdScreen.measure(activity, PdScreen.photo(true, true));

        // Detection places the eye and anchor markers within 3 px of the eyes and of the T marks
        // drawn by PdScreen.photo.
        assertEquals(270, centerX(view(fragment, R.id.left_eye)), 3);
        assertEquals(199, centerY(view(fragment, R.id.left_eye)), 3);
        assertEquals(369, centerX(view(fragment, R.id.right_eye)), 3);
        assertEquals(218, centerX(view(fragment, R.id.left_anchor)), 3);
        assertEquals(318, centerX(view(fragment, R.id.middle_anchor)), 3);
        assertEquals(418, centerX(view(fragment, R.id.right_anchor)), 3);
        assertEquals(152, centerY(view(fragment, R.id.middle_anchor)), 3);

        String text = ((TextView) view(fragment, R.id.finalResultTxt)).getText().toString();
        // The groups are the distance PD, then its left and right parts, then the near PD.
        Matcher m = Pattern.compile("PD: ([\\d.]+) \\(L:([\\d.]+) R:([\\d.]+)\\)\\s*Near PD: ([\\d.]+)").matcher(text);
        assertTrue(text, m.find());
        float pd = Float.parseFloat(m.group(1));
        assertTrue(text, pd > 40 && pd < 80);
        // The displayed PD is the sum of its left and right halves.
        assertEquals(pd, Float.parseFloat(m.group(2)) + Float.parseFloat(m.group(3)), 0.001);
        assertTrue(Float.parseFloat(m.group(4)) < pd);

        DataManager data = DataManager.getInstance();
        assertEquals(pd, data.distance_pd, 0.5);
        assertEquals(data.distance_pd, data.left_pd + data.right_pd, 0.01);
        assertTrue(data.reading_pd > 0 && data.reading_pd < data.distance_pd);
        // The automatically detected marker positions are stored for later use.
        assertEquals(fragment.getMarkerPos(), data.markerPosAuto);
    }

    @Test
    public void swappingTheEyeMarkersSwapsLeftAndRightPd() throws Exception {
        CalculatorFragment fragment = PdScreen.measure(activity, PdScreen.photo(true, true));
        DataManager data = DataManager.getInstance();
        float[] pd = new float[4];
        // Pass 0 puts left_eye at x 420 and right_eye at x 520, and pass 1 exchanges the two
        // views.
        for (int swap = 0; swap < 2; swap++) {
            // A face right of the camera's axis, so the two sides differ.
            int[][] markers = {{R.id.left_anchor, 370, 150}, {R.id.middle_anchor, 470, 150},
                    {R.id.right_anchor, 570, 150}, {swap == 0 ? R.id.left_eye : R.id.right_eye, 420, 200},
                    {swap == 0 ? R.id.right_eye : R.id.left_eye, 520, 200}};
            for (int[] m : markers) {
                View marker = view(fragment, m[0]);
                // setX and setY place the top-left corner, so half the size is taken off to centre
                // the marker on the target.
                marker.setX(m[1] - marker.getWidth() / 2);
                marker.setY(m[2] - marker.getHeight() / 2);
            }
            // An arrow step there and back recomputes the PD.
            touch(view(fragment, R.id.left_eye), MotionEvent.ACTION_DOWN, 0, 0);
            view(fragment, R.id.arrow_up).performClick();
            view(fragment, R.id.arrow_down).performClick();
            // pd holds left and right from pass 0, followed by left and right from pass 1.
            pd[2 * swap] = data.left_pd;
            pd[2 * swap + 1] = data.right_pd;
        }
        // Off-axis, the two halves differ by more than 5. Swapping the markers swaps the halves,
        // so pd[0] matches pd[3] and pd[1] matches pd[2].
        assertTrue(pd[1] > pd[0] + 5);
        assertEquals(pd[0], pd[3], 0.002);
        assertEquals(pd[1], pd[2], 0.002);
    }

    @Test
    public void leavingTheScreenWhileDetectionRunsShowsNothing() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTasks now queue on this executor and run only when runAll is called, which lets the
        // test stop between the stages.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<CameraActivity> controller = PdScreen.start();
        PdScreen.deliverPhoto(controller.get(), PdScreen.photo(true, false), 640, 480);
        CalculatorFragment fragment = (CalculatorFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(CameraActivity.FRAGMENT_TAG_CALCULATOR);
        // Running the first queued work shows the photo and queues the detection behind it.
        background.runAll();
        PdScreen.idle();
        assertTrue("the photo shows and detection is under way", background.hasQueuedTasks()
                && ((ImageView) view(fragment, R.id.photo)).getDrawable() != null);

        // The screen is destroyed while detection is still queued.
        controller.pause().stop().destroy();
        background.runAll();
        PdScreen.idle();
        // The face photo without markers would otherwise end in the no-frame sheet.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void photosWithoutEyesOrFrameShowTheirMessage() throws Exception {
        // A good photo first: the next one must not show its markers again.
        PdScreen.measure(activity, PdScreen.photo(true, true));
        CameraActivity second = PdScreen.start().get();
        PdScreen.measure(second, PdScreen.photo(false, false));
        assertEquals(second.getString(R.string.no_eyes_error_msg), sheetMessage());
        // The positive button of the no-eyes sheet closes the screen.
        clickSheet(R.id.positiveBtn);
        assertTrue(second.isFinishing());

        CameraActivity third = PdScreen.start().get();
        PdScreen.measure(third, PdScreen.photo(true, false));
        assertEquals(third.getString(R.string.no_frame_error_msg), sheetMessage());
        // The no-frame sheet offers only its positive button.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.negativeBtn).getVisibility());
    }

    @Test
    public void draggingAndArrowsMoveTheMarkerTheMagnifierAndThePd() throws Exception {
        CalculatorFragment fragment = PdScreen.measure(activity, PdScreen.photo(true, true));
        DataManager data = DataManager.getInstance();
        ImageMagnifier magnifier = (ImageMagnifier) view(fragment, R.id.photo);
        View rightEye = view(fragment, R.id.right_eye);
        float pd = data.current_pd;
        float detectedX = centerX(rightEye);
        // Touches carry screen positions, which sit 103 dp below the photo's coordinates on this
        // layout.
        float heightOffset = 103 * activity.getResources().getDisplayMetrics().density;

        touch(rightEye, MotionEvent.ACTION_DOWN, 369, 204 + heightOffset);
        for (int i = 0; i < 20; i++) {
            touch(rightEye, MotionEvent.ACTION_MOVE, 375, 204 + heightOffset);
        }
        // Twenty moves of 6 px after the down still count as a tap, so neither the marker nor the
        // PD changes.
        assertEquals("20 moves are a tap", detectedX, centerX(rightEye), 0);
        assertEquals(pd, data.current_pd, 0);

        touch(rightEye, MotionEvent.ACTION_MOVE, 375, 204 + heightOffset);
        // The 21st move starts the drag. The marker's centre and the magnifier jump to the finger,
        // 6 px right of the detected eye.
        assertEquals(375, centerX(rightEye), 0);
        assertEquals(204, centerY(rightEye), 0);
        assertEquals(375, magnifierCenter(magnifier, "X"), 0);
        assertEquals(204, magnifierCenter(magnifier, "Y"), 0);
        // Moving the right eye's marker outward widens the PD, and the step left below narrows it
        // again.
        assertTrue(data.current_pd > pd);

        float dragged = data.current_pd;
        view(fragment, R.id.arrow_left).performClick();
        // One arrow click is one pixel: 375 becomes 374.
        assertEquals(374, centerX(rightEye), 0);
        assertEquals(374, magnifierCenter(magnifier, "X"), 0);
        assertTrue(data.current_pd < dragged);

        // Holding an arrow repeats the step every 100 ms until the finger lifts.
        View up = view(fragment, R.id.arrow_up);
        up.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        touch(up, MotionEvent.ACTION_UP, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // 204 to 201 is three one-pixel steps within the 250 ms, and the 500 ms after the lift add
        // none.
        assertEquals(201, centerY(rightEye), 0);
    }

    @Test
    public void confirmAsksOnceThenShowsTheResultAndBackReturns() throws Exception {
        CalculatorFragment fragment = PdScreen.measure(activity, PdScreen.photo(true, true));
        view(fragment, R.id.confirmBtn).performClick();
        // The first confirm asks whether the markers are right, and its positive button then asks
        // to move them.
        assertEquals(activity.getString(R.string.confirm_marker_msg), sheetMessage());
        clickSheet(R.id.positiveBtn);
        assertEquals(activity.getString(R.string.move_marker_msg), sheetMessage());
        clickSheet(R.id.positiveBtn);
        // The user centres the right eye's marker on the pupil.
        touch(view(fragment, R.id.right_eye), MotionEvent.ACTION_DOWN, 0, 0);
        // After the touch selects the right eye, two arrow steps move it 2 px left.
        view(fragment, R.id.arrow_left).performClick();
        view(fragment, R.id.arrow_left).performClick();

        view(fragment, R.id.confirmBtn).performClick();
        // With a marker moved, confirm shows no sheet and opens the result panel.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, view(fragment, R.id.result_panel).getVisibility());
        assertEquals(View.GONE, view(fragment, R.id.adjust_panel).getVisibility());

        // The first back returns from the results to the adjusting panel without leaving the
        // screen.
        activity.onBackPressed();
        assertEquals(View.GONE, view(fragment, R.id.result_panel).getVisibility());
        assertEquals(View.VISIBLE, view(fragment, R.id.adjust_panel).getVisibility());
        assertFalse(activity.isFinishing());

        // The second back asks to discard the measurement. Its negative button keeps the screen
        // open.
        activity.onBackPressed();
        Dialog discard = ShadowDialog.getLatestDialog();
        assertTrue(discard instanceof AlertDialog && discard.isShowing());
        ((AlertDialog) discard).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PdScreen.idle();
        assertFalse(discard.isShowing());
        assertFalse(activity.isFinishing());

        // The discard button asks the same question, and its positive button finishes the
        // activity.
        view(fragment, R.id.discardBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PdScreen.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void outOfRangeOffersTestAgainOrCancel() throws Exception {
        CalculatorFragment fragment = PdScreen.measure(activity, PdScreen.photo(true, true));
        View rightEye = view(fragment, R.id.right_eye);
        touch(rightEye, MotionEvent.ACTION_DOWN, 369, 204);
        for (int i = 0; i < 30; i++) {
            // Thirty one-pixel steps push the right eye's marker far enough to put the PD out of
            // range.
            view(fragment, R.id.arrow_right).performClick();
        }
        // The arrows moved a marker, so confirm goes straight to the range check.
        view(fragment, R.id.confirmBtn).performClick();
        assertEquals(activity.getString(R.string.out_of_range_msg), sheetMessage());
        // The negative button, cancel, leads on to an AlertDialog, which is dismissed so the test
        // can try again.
        clickSheet(R.id.negativeBtn);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ShadowDialog.getLatestDialog().dismiss();

        view(fragment, R.id.confirmBtn).performClick();
        assertEquals(activity.getString(R.string.out_of_range_msg), sheetMessage());
        // The positive button, test again, replaces the calculator with the camera fragment under
        // its tag.
        clickSheet(R.id.positiveBtn);
        PdScreen.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Camera2BasicFragment);
        assertEquals(CameraActivity.FRAGMENT_TAG_CAMERA, activity.getSupportFragmentManager().findFragmentById(R.id.container).getTag());
    }
}
