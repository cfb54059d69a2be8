/*
 * Drives one scripted run of a screen under Robolectric. It prepares the host (front camera, media
 * durations, optional token), builds the chosen activity with integer extras, can feed a photo
 * through the camera fragment, performs the taps, and then prints the screen. Each tap is looked
 * up first in a showing dialog and then in the activity. The looper is idled after each tap so its
 * effects appear before the next one. Printing recurses through ViewGroups, skips views that are
 * not VISIBLE together with their children, and adds text, drawable size and disabled state where
 * present.
 */
package com.pelvolix.visioncheck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvolix.visioncheck.imageProcessing.MarkerDetection;
import com.pelvolix.visioncheck.pdcheck.CameraActivity;
import com.pelvolix.visioncheck.pdcheck.PdScreen;
import com.pelvolix.visioncheck.pdcheck.utils.DateUtils;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.bytedeco.opencv.opencv_objdetect.CascadeClassifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, its host, and prints what the screen shows. Not part of the test
 * run; see the README. The host's part only: a phone with a 640x480 screen and a front camera,
 * the camera permission granted, media for every clip, and (-Dphoto) the camera's picture. The
 * user's part: -Dtaps taps views by id name in order, and -Dtoken is the signed-in user's token.
 * -Dactivity and -Dextras (name=int,...) start another declared screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        PdScreen.addFrontCamera();
        // Every media source reports a 3000 ms duration with no preparation delay, so clips can
        // prepare and play without real files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The token is stored before the activity is built, so a screen that reads it during
        // creation sees the signed-in user.
        if (System.getProperty("token") != null) {
            com.pelvolix.visioncheck.pdcheck.DataManager.getInstance(RuntimeEnvironment.getApplication())
                    .setToken(System.getProperty("token"));
        }

        // Defaults to CameraActivity; asSubclass throws at once if the named class is not an
        // Activity.
        Class<? extends Activity> screen = Class.forName(System.getProperty("activity",
                CameraActivity.class.getName())).asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) {
                // Each name=int pair becomes an int extra: extras=deviceId=3,subjectId=7 puts 3
                // and 7. Entries without '=', including the empty default, are skipped, and a
                // value that is not an integer throws NumberFormatException.
                intent.putExtra(extra.split("=")[0], Integer.parseInt(extra.split("=")[1]));
            }
        }
        // The practice screens animate forever: their frames come only as the clock moves on.
        boolean animated = screen != CameraActivity.class;
        ShadowChoreographer.setPaused(animated);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Moves the paused clock on by 100 ms so a few animation frames draw before printing; for
        // CameraActivity, 0 ms runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(animated ? 100 : 0));

        String photo = System.getProperty("photo");
        if (photo != null && activity instanceof CameraActivity) {
            // The fragment in the container is taken to be the camera fragment; handing its
            // texture listener a 640x480 surface starts openCamera as a real surface event would.
            Fragment camera = ((CameraActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
            ((TextureView) camera.getView().findViewById(R.id.texture)).getSurfaceTextureListener()
                    .onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
            // photo=test asks PdScreen for a generated picture; any other value is read as a file
            // path.
            byte[] bytes = "test".equals(photo) ? PdScreen.photo(true, true) : Files.readAllBytes(Paths.get(photo));
            PdScreen.measure((CameraActivity) activity, bytes);
        }
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            int id = activity.getResources().getIdentifier(tap, "id", activity.getPackageName());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog is searched first so taps reach its buttons; otherwise the
            // activity's view with that id is clicked.
            View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
            (view != null ? view : activity.findViewById(id)).performClick();
            System.out.println("tapped " + tap);
            PdScreen.idle();
        }
        if (System.getProperty("taps") != null) {
            // After a scripted run, waits up to 5 seconds of wall-clock time for the activity to
            // finish, and prints either way.
            long end = System.currentTimeMillis() + 5000;
            PdScreen.waitFor(() -> activity.isFinishing() || System.currentTimeMillis() > end);
        }
        print(activity);
    }

    private static void print(Activity activity) throws Exception {
        System.out.println("=== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                System.out.println("fragment " + fragment.getClass().getSimpleName() + " tag " + fragment.getTag());
            }
        }
        if (activity instanceof CameraActivity) {
            for (String model : new String[]{"faceCascade", "eyeCascade"}) {
                Field field = MarkerDetection.class.getDeclaredField(model);
                field.setAccessible(true);
                // Reads MarkerDetection's private cascade fields by reflection; a null or empty
                // classifier is reported as NOT loaded.
                CascadeClassifier cascade = (CascadeClassifier) field.get(MarkerDetection.getsInstance());
                System.out.println(model + (cascade != null && !cascade.empty() ? " loaded" : " NOT loaded"));
            }
        }
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is printed, and only while it is still showing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("now " + DateUtils.getNowTime());
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone hides its whole subtree, because its children are never
        // visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Views without an id have NO_ID (-1), which this test skips, so no resource name is
        // looked up for them.
        if (view.getId() > 0) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        // Position is relative to the parent, for example " at (0, 48) 640x432".
        line.append(String.format(" at (%.0f, %.0f) %dx%d", view.getX(), view.getY(), view.getWidth(), view.getHeight()));
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces so that each view stays on one output line.
            line.append(" \"").append(((TextView) view).getText().toString().replace('\n', ' ')).append('"');
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            line.append(" showing ").append(((ImageView) view).getDrawable().getIntrinsicWidth())
                    .append('x').append(((ImageView) view).getDrawable().getIntrinsicHeight());
        }
        if (!view.isEnabled()) {
            line.append(" (disabled)");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
