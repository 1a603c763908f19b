/*
 * Runs a screen with two independent sound sources. Three buttons start a looping clip on one
 * MediaPlayer. A centre button starts a repeating timer that plays a raw sound on a second
 * MediaPlayer after waiting (slider value + 3) seconds. onAttach must run before onCreateView,
 * because the package name it stores is needed to look up sound1...sound60 by name. A timer start
 * posts soundRunnable, which calls playSoundWithDelay; that player's completion listener posts the
 * runnable again, so the cycle repeats until the button, onPause or onDestroy removes it, while a
 * separate 100 ms handler loop fills the radial progress bar.
 */
package com.briravik.smsringtones;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Random;

public class Timer1 extends Fragment {
    private MediaPlayer mMediaPlayer;
    private MediaPlayer timerMediaPlayer;
    private ImageButton mLoopButton1, mLoopButton2, mLoopButton3, mStopLoopButton;
    private TextView mPlaySoundEveryText;
    private AppCompatSeekBar mSlider;
    private int[] soundResourceIds;
    private String mPackageName;
    private FragmentActivity activity;
    /**
     * Sets the size of both lookup tables: 60 raw sound ids and 61 spinner labels, the extra label
     * being entry 0.
     */
    private int totalNumberOfSoundsInThisApp = 60;
    /**
     * Set by the spinner. True makes each timer tick pick a random sound; false plays
     * selectedSoundResourceId.
     */
    private boolean playRandom = true;
    /**
     * Read by the progress loop, which keeps rescheduling itself but only advances the bar while
     * this is true.
     */
    private boolean timerIsRunning = false;
    /**
     * Created on the first timer start and reused after that, so soundRunnable and the progress
     * loop share one message queue.
     */
    private Handler soundHandler;
    private Runnable soundRunnable;
    private ImageButton timerButton;
    private ProgressBar radialProgressBar;
    /**
     * Milliseconds counted in the current wait. It is reset to 0 each time soundRunnable is
     * posted, so it tracks the bar's max.
     */
    private int progressStatus = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored for the getIdentifier lookups in onCreateView, which depend on this method having
        // run first.
        mPackageName = context.getPackageName();
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.timer1_fragment, container, false);

        // look up the raw sound resources sound1...soundN
        soundResourceIds = buildSoundResourceIds();

        mLoopButton1 = view.findViewById(R.id.image_button_1);
        mLoopButton2 = view.findViewById(R.id.image_button_2);
        mLoopButton3 = view.findViewById(R.id.image_button_3);
        mStopLoopButton = view.findViewById(R.id.image_button_4);
        mPlaySoundEveryText = view.findViewById(R.id.play_sound_every_text);
        radialProgressBar = view.findViewById(R.id.radialProgressBar);
        mSlider = view.findViewById(R.id.slider);
        mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A slider value of 0 means 3 seconds. Progress 7 shows 10, which matches the
                // (progress + 3) * 1000 ms delay the timer uses.
                mPlaySoundEveryText.setText(String.format(getString(R.string.play_sound_every) + " %d " + getString(R.string.hint_seconds), (progress + 3)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing here
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Set once here, because onProgressChanged only fires on later changes and the text would
        // otherwise start empty.
        mPlaySoundEveryText.setText(String.format(getString(R.string.play_sound_every) + " %d " + getString(R.string.hint_seconds), (mSlider.getProgress() + 3)));

        Spinner spinner = view.findViewById(R.id.spinner_dropdown);
        String[] soundOptions = getLocalizedSounds();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_item_text2, soundOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Each loop button replaces any loop already playing, because playSound releases the
        // previous player before creating a new one.
        mLoopButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(R.raw.loop1);
                startBounceAnimation(v);
                mStopLoopButton.setVisibility(View.VISIBLE);
                vibrateDevice(25);
            }
        });
        mLoopButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(R.raw.loop2);
                startBounceAnimation(v);
                mStopLoopButton.setVisibility(View.VISIBLE);
                vibrateDevice(25);
            }
        });
        mLoopButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(R.raw.loop3);
                startBounceAnimation(v);
                mStopLoopButton.setVisibility(View.VISIBLE);
                vibrateDevice(25);
            }
        });
        // The stop button ends the looping sounds. It appears when a loop starts and
        // hides itself when pressed.
        mStopLoopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrateDevice(25);
                mStopLoopButton.setVisibility(View.INVISIBLE);
                stopSound();
            }
        });

        // the first spinner entry plays a random sound, the others pick a specific one
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (position == 0) {
                    playRandom = true;

                } else {
                    // Example: position 5 shows the string sound5 and selects soundResourceIds[4],
                    // which is the raw sound5, so labels and clips match by number.
                    playRandom = false;
                    // position - 1 (minus 1 because the first item is "random")
                    selectedSoundResourceId = soundResourceIds[position - 1];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                playRandom = true;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupTimerButton(view);
    }

    private void setupTimerButton(View view) {
        timerButton = view.findViewById(R.id.centered_image_button);
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrateDevice(15);
                // Stop path: clearing the flag freezes the progress loop, removing soundRunnable
                // cancels the pending tick, and any timer sound is stopped and released.
                if (timerIsRunning) {
                    timerIsRunning = false;
                    soundHandler.removeCallbacks(soundRunnable);
                    radialProgressBar.setProgress(0);
                    if (timerMediaPlayer != null) {
                        timerMediaPlayer.stop();
                        timerMediaPlayer.release();
                        timerMediaPlayer = null;
                    }
                    timerButton.setImageResource(R.drawable.play);
                } else {
                    timerIsRunning = true;
                    // Only the first start builds the handler and the runnable and starts the
                    // progress loop; later starts reuse all three.
                    if (soundHandler == null) {
                        soundHandler = new Handler();
                        soundRunnable = new Runnable() {
                            @Override
                            public void run() {
                                playSoundWithDelay();
                            }
                        };
                        updateRadialProgressBar();
                    }

                    // If a sound from an earlier tick is still playing, this click cancels it and
                    // resets the bar and icon instead of scheduling a new wait.
                    if (timerMediaPlayer != null && timerMediaPlayer.isPlaying()) {
                        soundHandler.removeCallbacks(soundRunnable);
                        if (timerMediaPlayer != null) {
                            timerMediaPlayer.stop();
                            timerMediaPlayer.release();
                            timerMediaPlayer = null;
                        }
                        radialProgressBar.setProgress(0);
                        timerButton.setImageResource(R.drawable.play);
                    } else {
                        // Example: slider at 2 gives 5000 ms, and the bar's max of 5000 is reached
                        // after 50 progress ticks of 100 ms each.
                        int delayInMillis = (mSlider.getProgress() + 3) * 1000;
                        radialProgressBar.setMax(delayInMillis);
                        progressStatus = 0;
                        soundHandler.postDelayed(soundRunnable, delayInMillis);
                        timerButton.setImageResource(R.drawable.stop);
                    }
                }
            }
        });
    }

    private void playSoundWithDelay() {
        int soundResourceId;
        // Releases the previous player before a new one is created, so at most one timer sound is
        // held at a time.
        if (timerMediaPlayer != null) {
            timerMediaPlayer.stop();
            timerMediaPlayer.release();
            timerMediaPlayer = null;
        }
        if (playRandom) {
            // the soundResourceIds array starts at 0
            // so the number of sounds can be retrieved
            // from the length of the array
            int soundIndex = new Random().nextInt(soundResourceIds.length) + 1;

            // starts at 1, not 0
            if (soundIndex == 0 || soundIndex > totalNumberOfSoundsInThisApp)
                soundIndex = 1;
            soundResourceId = soundResourceIds[soundIndex - 1];
        } else {
            soundResourceId = getSoundResourceId(); // the sound picked in the spinner
        }
        // The next wait begins only when this clip finishes, so the gap between the starts of two
        // sounds is the clip length plus the delay.
        timerMediaPlayer = MediaPlayer.create(requireContext(), soundResourceId);
        timerMediaPlayer.start();

        timerMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The finished player is released and the field cleared, so the next run finds
                // nothing to stop.
                timerMediaPlayer.release();
                timerMediaPlayer = null;

                // Restart the timer
                int delayInMillis = (mSlider.getProgress() + 3) * 1000;
                radialProgressBar.setMax(delayInMillis);
                progressStatus = 0;
                soundHandler.postDelayed(soundRunnable, delayInMillis);
            }
        });
    }

    /**
     * This loop reposts itself every 100 ms until onDestroy removes it. Neither the stop path nor
     * ResetScreen removes it, because they only remove soundRunnable. It runs once, since it is
     * started only when soundHandler is first created. Progress rises by 100 per tick, so it
     * matches the ms max set before each postDelayed.
     */
    private void updateRadialProgressBar() {
        soundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (timerIsRunning && radialProgressBar != null) {
                    progressStatus += 100;
                    radialProgressBar.setProgress(progressStatus);
                }
                soundHandler.postDelayed(this, 100);
            }
        });
    }

    /**
     * Does nothing when the fragment is detached from an activity or the device has no vibrator.
     */
    private void vibrateDevice(int vibrationTimeInMillis) {
        if (getActivity() != null) {
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                v.vibrate(vibrationTimeInMillis);
            }
        }
    }

    private void startBounceAnimation(View view) {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
        view.startAnimation(animation);
    }

    private String[] getLocalizedSounds() {
        // i runs from 0 to 60 inclusive, giving 61 labels from the string resources
        // sound0...sound60, so a spinner position equals the number in the label's name.
        String[] localizedSounds = new String[totalNumberOfSoundsInThisApp + 1]; // Add 1 for "Random" sound
        for (int i = 0; i <= totalNumberOfSoundsInThisApp; i++) {
            String resourceName = "sound" + i;
            localizedSounds[i] = getString(getResources().getIdentifier(resourceName, "string", mPackageName));
        }
        return localizedSounds;
    }

    private int[] buildSoundResourceIds() {
        // Index i holds the raw resource sound(i+1). For example, index 0 is sound1 and index 59
        // is sound60; the spinner and the random pick both rely on this offset.
        int[] soundResourceIds = new int[totalNumberOfSoundsInThisApp];
        for (int i = 0; i < totalNumberOfSoundsInThisApp; i++) {
            int soundNumber = i + 1;
            String resourceName = "sound" + soundNumber; // raw sounds are named sound1...soundN
            soundResourceIds[i] = getResources().getIdentifier(resourceName, "raw", mPackageName);
        }
        return soundResourceIds;
    }

    /**
     * setLooping keeps the clip repeating until stopSound or onDestroy releases the player.
     */
    private void playSound(int soundResourceId) {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
        mMediaPlayer = MediaPlayer.create(getContext(), soundResourceId);
        mMediaPlayer.setLooping(true); // this is the loop
        mMediaPlayer.start();
    }

    private void stopSound() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Clears both players. The looping one goes through stopSound, so its field also ends up null.
     */
    private void stopAllSound() {
        if (mMediaPlayer != null) {
            stopSound();
        }

        if (timerMediaPlayer != null) {
            timerMediaPlayer.stop();
            timerMediaPlayer.release();
            timerMediaPlayer = null;
        }
    }

    /**
     * Only the looping player is released here. The timer player is already released in onPause,
     * through stopAllSound. The progress loop is removed with anything else left on the handler.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (soundHandler != null) {
            soundHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sounds are stopped first, so ResetScreen usually finds timerMediaPlayer already null and
        // only resets the flag, the pending callback, the bar and the icon.
        stopAllSound();
        ResetScreen();
    }

    private void ResetScreen() {
        // Does nothing while the timer is idle. soundHandler is non-null here, because
        // timerIsRunning becomes true only in the click that also creates the handler.
        if (timerIsRunning) {
            timerIsRunning = false;
            soundHandler.removeCallbacks(soundRunnable);
            radialProgressBar.setProgress(0);
            if (timerMediaPlayer != null) {
                timerMediaPlayer.stop();
                timerMediaPlayer.release();
                timerMediaPlayer = null;
            }
            timerButton.setImageResource(R.drawable.play);
        }
    }

    /**
     * Filled from soundResourceIds by the spinner. It is read only when playRandom is false, which
     * happens only after a non-random item has been picked.
     */
    private int selectedSoundResourceId; // Store the selected sound's resource ID
    private int getSoundResourceId() {
        return selectedSoundResourceId;
    }
}
