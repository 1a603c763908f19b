package com.briravik.smsringtones;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * The favorites' single player: it plays one raw sound at a time, found by its file name, and a
 * new play stops the previous one first.
 */
public class MyMediaPlayer {

    private static MyMediaPlayer instance;
    private final Context context;
    private MediaPlayer mediaPlayer;

    private MyMediaPlayer(Context context) {
        // The application context lets the one instance outlive any activity without holding one.
        this.context = context.getApplicationContext();
    }

    public static synchronized MyMediaPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new MyMediaPlayer(context);
        }
        return instance;
    }

    public void playSound(String fileName) {
        play(fileName, false);
    }

    public void playRepeatedSound(String fileName) {
        play(fileName, true);
    }

    // Stops and releases whatever plays.
    public void pauseSound() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void play(String fileName, boolean looping) {
        // Ends the previous sound first, so at most one player exists at a time.
        pauseSound();
        // fileName must be the name of a file in res/raw, without its extension.
        int soundId = context.getResources().getIdentifier(fileName, "raw", context.getPackageName());
        mediaPlayer = MediaPlayer.create(context, soundId);
        // Looping is set per play, so each call decides it anew.
        mediaPlayer.setLooping(looping);
        // A single play releases its player once it ends; a looping one never ends by itself.
        mediaPlayer.setOnCompletionListener(player -> pauseSound());
        mediaPlayer.start();
    }
}
