/*
 * Binds each SoundListItem to a row with a title, a gear icon and a play/stop image, and toggles
 * playback when the image or the row is tapped. All rows share one MediaPlayer, so StopPlaySound
 * stops the item in currentlyPlayingItem before it starts another. After each toggle the adapter
 * calls notifyDataSetChanged, and getView then redraws every icon from each item's isPlaying flag.
 * Gear taps go to the one OnGearIconClickListener set by the caller, and stopPlayer lets the
 * caller release the player and clear all flags.
 */
package com.briravik.smsringtones;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;

public class SoundListItemAdapter extends ArrayAdapter<SoundListItem> {

    /**
     * While this is true, getView draws each item's own button image; the other branch draws
     * default_play for every idle row.
     */
    private boolean useCustomButtons = true;
    /**
     * Remembers whose sound mp is playing, so starting another item can clear this one's flag
     * first.
     */
    private SoundListItem currentlyPlayingItem = null; // Track the currently playing item
    /**
     * The one player shared by all rows; it is null when nothing has been started or after a stop.
     */
    private MediaPlayer mp = null;
    private OnGearIconClickListener mListener;

    public interface OnGearIconClickListener {
        void onGearIconClick(int position);
    }

    /**
     * StopPlaySound appends the item's file name to this prefix to build a raw resource URI.
     */
    public static final String APP_RAW_URI_PATH = String.format("android.resource://%s/raw/", "com.briravik.smsringtones");
    /**
     * Vibration length in milliseconds for gear, image and row taps.
     */
    private int vibrateTimeForSounds = 20;
    private int vibrateTimeForSettings = 40;
    private int vibrateTimeForStop = 60;

    public SoundListItemAdapter(Context context, List<SoundListItem> items) {
        super(context, 0, items);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused as it is, so every icon and listener below is set again on each
        // call and no state carries over from another position.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_layout, parent, false);

        // This can be null; the title and icon steps check for it.
        final SoundListItem soundListItem = getItem(position);

        TextView itemText = convertView.findViewById(R.id.itemText);

        if (soundListItem != null)
            itemText.setText(soundListItem.getSoundTitle());

        ImageView gearIcon = convertView.findViewById(R.id.gearIcon);
        // The listener captures this call's position, so a recycled view reports the row it shows
        // now.
        gearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener registered, a gear tap does nothing at all, including the
                // animation and the vibration.
                if (mListener != null) {
                    mListener.onGearIconClick(position); // Notify the listener with the clicked position
                    view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.bounce));
                    vibrateDevice(getContext(), vibrateTimeForSounds);
                }
            }
        });

        ImageView itemImage = convertView.findViewById(R.id.thumb);

        Drawable drawable;
        if (useCustomButtons) {
            // The item names a drawable resource, and getDrawableByName uses R.drawable.play when
            // no drawable has that name.
            String imageName = soundListItem != null ? soundListItem.getButtonImageName() : "default_play";
            if (soundListItem != null && soundListItem.isPlaying()) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.stop); // Stop icon if playing
            } else {
                drawable = getDrawableByName(getContext(), imageName); // Play icon if not playing
            }
        } else {
            if (soundListItem != null && soundListItem.isPlaying()) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.stop);
            } else {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.default_play);
            }
        }
        itemImage.setImageDrawable(drawable);

        // Click listener for the play/stop image
        itemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle, then refresh: getView reruns for all rows, so this row gets the stop
                // icon and the previous row gets its play image back.
                StopPlaySound(soundListItem);
                notifyDataSetChanged();
                vibrateDevice(getContext(), vibrateTimeForSounds);
            }
        });

        // General click listener for the whole row
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Apply bounce animation
                Animation bounce = AnimationUtils.loadAnimation(getContext(), R.anim.bounce);
                view.startAnimation(bounce);

                StopPlaySound(soundListItem);
                notifyDataSetChanged();
                vibrateDevice(getContext(), vibrateTimeForSounds);
            }
        });

        return convertView;
    }

    private Drawable getDrawableByName(Context context, String name) {
        // getIdentifier returns 0 when this package has no drawable of that name.
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (resId != 0) {
            return ContextCompat.getDrawable(context, resId);
        } else {
            // Fallback to default play icon
            return ContextCompat.getDrawable(context, R.drawable.play);
        }
    }

    /**
     * Stops the item if its flag says it is playing; otherwise stops any current item, then builds
     * a new player for this item's raw resource, prepares it synchronously on the calling thread
     * and starts it, looping when FragmentListView.useLooping is set.
     */
    private void StopPlaySound(final SoundListItem soundListItem)
    {
        // The item's own flag, not mp, decides whether this tap stops or starts playback.
        if (soundListItem.isPlaying())
        {
            soundListItem.setPlaying(false);
            // Stop currently playing item
            if (mp != null)
            {
                mp.stop();
                mp.release();
                mp = null;
            }
            currentlyPlayingItem = null;
        }
        else
        {
            // Stop previously playing item
            if (currentlyPlayingItem != null)
            {
                // The old flag is cleared before the new one is set, so after the refresh one row
                // shows the stop icon.
                currentlyPlayingItem.setPlaying(false);
                if (mp != null)
                {
                    mp.stop();
                    mp.release();
                    mp = null;
                }
            }

            // Start playing this item
            soundListItem.setPlaying(true);
            currentlyPlayingItem = soundListItem;

            mp = new MediaPlayer();
            try {
                mp.setDataSource(getContext(), Uri.parse(APP_RAW_URI_PATH + soundListItem.getFileName()));
                // On IOException the trace is printed and the code below still runs on the same
                // player.
                mp.prepare();
                mp.setVolume(1f, 1f);
                mp.setLooping(FragmentListView.useLooping);
                mp.start();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (mediaPlayer != null) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                    }
                });
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // setOnCompletionListener keeps one listener, so this one replaces the listener set
            // above; at the end of playback it clears the item's flag and redraws, while mp and
            // currentlyPlayingItem stay set until the next tap or stopPlayer.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    soundListItem.setPlaying(false); // Update state
                    notifyDataSetChanged(); // Refresh the ListView
                }
            });
            mp.start();
        }
    }

    /**
     * Releases the player and clears currentlyPlayingItem, then clears every flag even when mp is
     * already null.
     */
    public void stopPlayer()
    {
        if (mp != null)
        {
            mp.stop();
            mp.release();
            mp = null;

            // Reset the playing state of the currently playing item
            if (currentlyPlayingItem != null) {
                currentlyPlayingItem.setPlaying(false);
                currentlyPlayingItem = null;
            }
        }
        setAllItemsToNotPlaying();
    }

    public void setAllItemsToNotPlaying()
    {
        // Checks every item and then calls notifyDataSetChanged once after the loop to redraw all
        // rows.
        for (int i = 0; i < getCount(); i++)
        {
            SoundListItem item = getItem(i);
            if (item != null && item.isPlaying())
            {
                item.setPlaying(false);
            }
        }
        notifyDataSetChanged(); // Refresh the ListView to update the UI
    }

    private void vibrateDevice(Context context, int milliseconds)
    {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Devices without a vibrator skip the vibration.
        if (vibrator != null && vibrator.hasVibrator())
        {
            // Check if the Android version is 8.0 (API level 26) or higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Use the new VibrationEffect API for Android 8.0+
                VibrationEffect effect = VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);
                vibrator.vibrate(effect);
            }
            else
            {
                // For older Android versions (before 8.0), use the deprecated vibrate(long) method
                vibrator.vibrate(milliseconds);
            }
        }
    }

    /**
     * Only one listener is kept; a later call replaces it, and null turns gear taps off.
     */
    public void setOnGearIconClickListener(OnGearIconClickListener listener)
    {
        this.mListener = listener;
    }

}
