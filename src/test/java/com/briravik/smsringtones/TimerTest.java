/*
 * Robolectric tests of the looping buttons, the repeat timer and the random button, read through
 * AppHost as the last sound played, whether it plays and loops, and how many players exist. Time
 * is moved with host.idle and a duration, so the timer's delays are checked to within a fraction
 * of a second. The last test closes the app and expects nothing left scheduled on the main looper.
 */
package com.briravik.smsringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void loopButtonsPlayOnRepeatUntilTheFourthStopsThem() {
        MainActivity main = host.startApp();
        View page = host.showTab(main, 3).requireView();
        View stop = page.findViewById(R.id.image_button_4);
        // The stop button stays hidden until a loop is playing.
        assertEquals(View.INVISIBLE, stop.getVisibility());

        page.findViewById(R.id.image_button_1).performClick();
        assertEquals("loop1", host.lastSound());
        // A second loop replaces the first, and the sound keeps playing on repeat.
        page.findViewById(R.id.image_button_3).performClick();
        assertEquals("loop3", host.lastSound());
        assertTrue(host.lastPlays());
        assertTrue(host.lastLoops());
        assertEquals(View.VISIBLE, stop.getVisibility());

        stop.performClick();
        assertFalse(host.lastPlays());
        assertEquals(View.INVISIBLE, stop.getVisibility());
    }

    @Test
    public void theTimerPlaysTheChosenSoundEveryNSecondsAfterItEndsUntilStopped() {
        MainActivity main = host.startApp();
        View page = host.showTab(main, 4).requireView();
        ImageButton centre = page.findViewById(R.id.centered_image_button);
        ProgressBar ring = page.findViewById(R.id.radialProgressBar);
        ((SeekBar) page.findViewById(R.id.slider)).setProgress(7);
        assertEquals(main.getString(R.string.play_sound_every) + " 10 " + main.getString(R.string.hint_seconds),
                ((TextView) page.findViewById(R.id.play_sound_every_text)).getText().toString());
        ((Spinner) page.findViewById(R.id.spinner_dropdown)).setSelection(5);
        host.idle();

        // Baseline player count, used to count the plays that follow.
        int players = host.players.size();
        centre.performClick();
        assertEquals(R.drawable.stop, shadowOf(centre.getDrawable()).getCreatedFromResId());
        // At 9.9 s no player has been added, while the ring has passed 9000, so it fills across
        // the interval.
        host.idle(Duration.ofMillis(9900));
        assertEquals(players, host.players.size());
        assertTrue(ring.getProgress() > 9000);
        host.idle(Duration.ofMillis(200));
        assertEquals("sound5", host.lastSound());
        assertTrue(host.lastPlays());

        // The sound lasts 0.3 s; the next one comes 10 s after it ended.
        host.idle(Duration.ofMillis(10_150));
        // The first play started near 10 s and ends near 10.3 s, so the next is due near 20.3 s:
        // at 20.25 s total no second player exists yet, and by 20.45 s there is one.
        assertEquals(players + 1, host.players.size());
        host.idle(Duration.ofMillis(200));
        assertEquals(players + 2, host.players.size());

        centre.performClick();
        // Stopping resets the ring and icon, and 30 more seconds add no player.
        assertEquals(0, ring.getProgress());
        assertEquals(R.drawable.play, shadowOf(centre.getDrawable()).getCreatedFromResId());
        host.idle(Duration.ofSeconds(30));
        assertEquals(players + 2, host.players.size());
    }

    @Test
    public void randomPlaysOneOfTheSixtySoundsAndClosingTheAppLeavesNothingRunning() {
        MainActivity main = host.startApp();
        View page = host.showTab(main, 3).requireView();
        page.findViewById(R.id.centered_image_button).performClick();
        host.idle(Duration.ofMillis(5100));
        // The pattern accepts sound1 to sound60 with no leading zero.
        assertTrue(host.lastSound().matches("sound([1-9]|[1-5][0-9]|60)"));

        host.close(main);
        host.idle(Duration.ofMinutes(1));
        // A zero next-task time means nothing is left queued on the main looper after the app
        // closes.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
