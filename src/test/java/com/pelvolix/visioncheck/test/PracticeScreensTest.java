/*
 * Robolectric tests of practice screens 13 and 31, each started by an intent as the host starts
 * it. setUp pauses the choreographer, clears the Bluetooth connection and eye choice held in
 * SingletonDataHolder, and registers the instruction clips with ShadowMediaPlayer. The tests reach
 * the screens' static player field by reflection and read the pattern distance from the drawView.
 * The static helpers are also used by RemoteTest, so changing them affects both classes.
 */
package com.pelvolix.visioncheck.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelvolix.visioncheck.R;
import com.pelvolix.visioncheck.global.SingletonDataHolder;
import com.pelvolix.visioncheck.pattern.PatternView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PracticeScreensTest {
    /**
     * Audio clips append a resource id to this prefix; videos append "raw/" and a name.
     */
    static final String CLIP = "android.resource://com.pelvolix.visioncheck/";

    /** The host's media: the instruction clips the screens play. */
    static void registerClips() {
        for (int id : new int[]{R.raw.practice13_instruction, R.raw.practice31_right_eye, R.raw.practice31_left_eye}) {
            // Each clip gets a 1000 ms duration and no preparation delay, so the players the
            // screens create can be prepared and played.
            ShadowMediaPlayer.addMediaInfo(clip(id), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    static DataSource clip(int id) {
        // The source is built from the URI in the same way the shadow player records it, so
        // equality checks compare like with like.
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(CLIP + id));
    }

    /** Starts a practice screen by intent, as the host starts it. */
    static <T extends Activity> T start(Class<T> screen, int deviceId) {
        // setup() runs create, start and resume, so the screen is fully shown when returned.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("subjectId", 5).putExtra("deviceId", deviceId).putExtra("serverId", 2);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static MediaPlayer player(Class<?> screen) throws Exception {
        // mp is static, which is why the field is read with a null target. It is declared on the
        // screen class itself.
        Field field = screen.getDeclaredField("mp");
        field.setAccessible(true);
        return (MediaPlayer) field.get(null);
    }

    static int distance(Activity screen) {
        // The distance is read from the PatternView's pattern instance.
        return ((PatternView) screen.findViewById(R.id.drawView)).getPatternInstance().getDistance();
    }

    @Before
    public void setUp() {
        // The screens animate forever: frames come only as the host's clock moves on.
        ShadowChoreographer.setPaused(true);
        // These static values outlive a single screen, so each test starts with no connection and
        // the left eye as the goal.
        SingletonDataHolder.mBluetoothGatt = null;
        SingletonDataHolder.goalOnRightEye = false;
        registerClips();
    }

    @Test
    public void practice13PlaysTheWiggleVideoAndContinues() throws Exception {
        Practice13Activity screen = start(Practice13Activity.class, 4);
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // With deviceId 4, Practice13 starts its pattern at 140.
        assertEquals(130 + 10, distance(screen));
        MediaPlayer clip = player(Practice13Activity.class);
        assertTrue(clip.isPlaying());
        assertEquals(clip(R.raw.practice13_instruction), shadowOf(clip).getDataSource());

        Button cont = screen.findViewById(R.id.contButton);
        assertFalse(cont.isEnabled());
        VideoView video = screen.findViewById(R.id.video);
        assertEquals(CLIP + "raw/wiggle_left", shadowOf(video).getVideoURIString());
        // A touch down on the video starts it, clears its background and pauses the instruction
        // clip.
        video.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(video.isPlaying());
        assertNull(video.getBackground());
        assertFalse(clip.isPlaying());

        // The completion listener that the screen registered is called directly. This is what
        // enables Continue at full alpha.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(cont.isEnabled());
        assertEquals(1f, cont.getAlpha(), 0);

        cont.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Practice11Activity.class.getName(), next.getComponent().getClassName());
        // The next intent carries 21, 3 and 1, not the 5, 4 and 2 this screen was given, so extras
        // are set afresh rather than passed on.
        assertEquals(21, next.getIntExtra("subjectId", 0));
        assertEquals(3, next.getIntExtra("deviceId", 0));
        assertEquals(1, next.getIntExtra("serverId", 0));
        assertTrue(screen.isFinishing());
        // Practice11 is built from the exact intent Practice13 sent, and its distance must equal
        // maxDistance.
        Practice11Activity practice11 = Robolectric.buildActivity(Practice11Activity.class, next).setup().get();
        assertEquals(SingletonDataHolder.maxDistance, distance(practice11));
    }

    @Test
    public void practice31ShowsAndPlaysTheGoalEye() throws Exception {
        // goalOnRightEye picks the highlighted eye: its label turns white, the other label gray
        // (96, 96, 96), and the image and clip follow.
        SingletonDataHolder.goalOnRightEye = true;
        Practice31Activity right = start(Practice31Activity.class, 4);
        assertEquals(Color.WHITE, ((TextView) right.findViewById(R.id.eyeRightText)).getCurrentTextColor());
        assertEquals(Color.rgb(96, 96, 96), ((TextView) right.findViewById(R.id.eyeLeftText)).getCurrentTextColor());
        assertEquals(R.drawable.eye_right1,
                shadowOf(((ImageView) right.findViewById(R.id.eyeImage)).getDrawable()).getCreatedFromResId());
        assertEquals(clip(R.raw.practice31_right_eye), shadowOf(player(Practice31Activity.class)).getDataSource());
        assertTrue(player(Practice31Activity.class).isPlaying());
        assertEquals(CLIP + "raw/rotation", shadowOf((VideoView) right.findViewById(R.id.video)).getVideoURIString());

        SingletonDataHolder.goalOnRightEye = false;
        // A second screen in the same test: the static player now belongs to it and holds the
        // left-eye clip.
        Practice31Activity left = start(Practice31Activity.class, 4);
        assertEquals(Color.WHITE, ((TextView) left.findViewById(R.id.eyeLeftText)).getCurrentTextColor());
        assertEquals(R.drawable.eye_left1,
                shadowOf(((ImageView) left.findViewById(R.id.eyeImage)).getDrawable()).getCreatedFromResId());
        assertEquals(clip(R.raw.practice31_left_eye), shadowOf(player(Practice31Activity.class)).getDataSource());
    }
}
