/*
 * Shows a scrollable list of bundled sounds and lets the user play them, loop them, mark
 * favorites, or install one as the ringtone, notification sound, alarm or a contact's ringtone.
 * onCreateView builds the list from numbered resources and wires the stop, looping and help
 * buttons; a gear tap opens SaveAsDialog, and the chosen option is routed by onOptionSelected. A
 * save first needs the write-settings permission, storage access below API 29, and for contacts
 * both contact permissions; missing ones are requested through activity-result launchers whose
 * callbacks re-enter checkPermissionsAndSave. Across those round trips the pending request lives
 * in the RINGTONE_TYPE, theSound and soundTitle fields. Looping state, the favorites JSON and
 * per-sound favorite flags all share one SharedPreferences file named "shared preferences".
 */
package com.briravik.smsringtones;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.github.muddz.styleabletoast.StyleableToast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * List fragment that is both the adapter's gear-icon listener and a SaveAsDialog listener. Nearly
 * every method reaches resources, preferences and services through hostActivity, so they may only
 * run between onAttach and onDetach.
 */
public class FragmentListView extends Fragment implements SoundListItemAdapter.OnGearIconClickListener, SaveAsDialog.DialogListener {

    /**
     * Created anew by loadAllSounds each time the view is built; stop requests from the buttons
     * and lifecycle methods all go through it.
     */
    private SoundListItemAdapter soundListItemAdapter;
    /**
     * Entries are added in order for sounds 1 to 60, so list position p holds sound p+1; dialog
     * positions and favorite numbers index into it on that basis.
     */
    private ArrayList<SoundListItem> soundDB;
    /**
     * Only playSound, stopSound and onDestroy use this player; list playback is owned by the
     * adapter.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Title of the sound picked in the save dialog; it becomes the file name, TITLE and
     * DISPLAY_NAME of the saved copy.
     */
    private String soundTitle;
    /**
     * Raw resource id of the pending sound, kept so a save can resume after a permission screen
     * returns.
     */
    private int theSound;
    private ImageButton stopBtn;
    private ToggleButton toggle;
    /**
     * These three flags cache the last permission checks and are refreshed at each decision point
     * rather than trusted from earlier.
     */
    public boolean settingsCanWrite;
    public boolean writeContactCheck;
    public boolean readContactCheck;

    private ImageButton helpBtn;
    /**
     * Static, so the value is shared by every instance of this fragment and can be read without
     * one.
     */
    public static boolean useLooping = false;
    private FragmentActivity hostActivity;

    private String mPackageName;
    /**
     * Drives every loop over sounds: for each n from 1 to this value the resources string
     * "soundN", raw "soundN" and "button_N" are looked up. An id that getIdentifier cannot find
     * comes back as 0, and getString(0) throws Resources.NotFoundException.
     */
    private int totalNumberOfSoundsInThisApp = 60;      // number of sound files in the raw folder
    private boolean useDefaultBigButtonImage = true;
    /**
     * When true, the next toggle change event skips the flip logic and clears the flag back to
     * false.
     */
    private boolean refreshingToggle = false;           //  used so it doesn't constantly change this from on changed listener

    /**
     * Durations in milliseconds, passed straight to vibrateDevice: 10 for sounds, 20 for
     * settings-type buttons, 30 for stop.
     */
    private int vibrateTimeForSounds = 10;
    private int vibrateTimeForSettings = 20;
    private int vibrateTimeForStop = 30;

    /**
     * In-memory copy of the stored favorites; setFavorite appends to it and saveFavorites writes
     * the whole list back as JSON.
     */
    ArrayList<SoundListItem> favoriteList;

    /**
     * Records which save is pending so checkPermissionsAndSave and the permission callbacks know
     * what to finish. It stays set after a save and is overwritten by the next dialog choice.
     */
    private int RINGTONE_TYPE = 0;  // 0 = unknown not set type error
    // 1 = ring, 2 = contact, 3 = noti, 4 = alarm

    @Override
    public void onAttach(@NonNull Context context) {
        // onAttach runs before onCreateView in the fragment lifecycle, so the package name and
        // host are ready when the view is built.
        super.onAttach(context);
        mPackageName = context.getPackageName();
        // hostActivity is assigned only when the context is a FragmentActivity; the other methods
        // dereference it without checking.
        if (context instanceof FragmentActivity){
            hostActivity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so code that runs after this point must not use hostActivity.
        hostActivity = null;// Helps for a possible memory leak
    }


    /**
     * Order matters here: favorites are loaded and the list and adapter built before the buttons
     * are wired, because the stop and toggle handlers call soundListItemAdapter.
     */
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {

        View view = li.inflate(R.layout.main, container, false);

        loadFavorites();
        buildSoundDB(view);

        stopBtn = view.findViewById(R.id.stopBtn);
        // Stop bounces the button, gives a 30 ms vibration and asks the adapter to stop whatever
        // it is playing.
        stopBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
                stopBtn.startAnimation(animation);
                vibrateDevice(vibrateTimeForStop);
                soundListItemAdapter.stopPlayer();
            }
        });

        toggle = view.findViewById(R.id.toggle);
        // first, get SharedPreference
        SharedPreferences prefs = hostActivity.getSharedPreferences("shared preferences", Context.MODE_PRIVATE);
        // The toggle is set from the stored value before its listener is attached below, so this
        // initial setChecked raises no toast and writes nothing.
        boolean isChecked = prefs.getBoolean("looping", false);
        if (isChecked) {
            toggle.setChecked(true);
            useLooping = true;
        } else {
            toggle.setChecked(false);
            useLooping = false;
        }

        // The handler ignores the isChecked argument and flips the stored "looping" preference
        // instead. Example: stored false, the user taps, so the "enabled" toast shows, true is
        // committed and the toggle and useLooping become true. The setChecked call matches the
        // state the tap already set, and CompoundButton only notifies listeners on a real change,
        // so it does not re-enter this handler.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
                toggle.startAnimation(animation);
                vibrateDevice(vibrateTimeForSettings);

                SharedPreferences prefs = hostActivity.getSharedPreferences("shared preferences", Context.MODE_PRIVATE);
                // The stored value, not the button state, is the source of truth for the flip
                // below.
                useLooping = prefs.getBoolean("looping", false);
                if (refreshingToggle){
                    refreshingToggle = false;   // set back to false
                } else {
                    if (!useLooping) {
                        StyleableToast.makeText(hostActivity, getString(R.string.looping_enabled),
                                Toast.LENGTH_SHORT, R.style.toast_normal).show();
                        // commit writes synchronously, so the preference is already updated when
                        // the toast appears.
                        prefs.edit().putBoolean("looping", true).commit();
                        toggle.setChecked(true);
                        useLooping = true;
                    } else {
                        StyleableToast.makeText(hostActivity, getString(R.string.looping_disabled),
                                Toast.LENGTH_SHORT, R.style.toast_normal).show();
                        prefs.edit().putBoolean("looping", false).commit();
                        toggle.setChecked(false);
                        useLooping = false;
                    }
                    // Any sound the adapter is playing is stopped after every change of the
                    // looping mode.
                    soundListItemAdapter.stopPlayer();
                }
            }
        });

        helpBtn = view.findViewById(R.id.help);
        helpBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(hostActivity, R.anim.bounce);
                helpBtn.startAnimation(animation);
                // The about box is shown with the host activity as its context, then the
                // settings-length vibration is given.
                AboutBox.Show(hostActivity);
                vibrateDevice(vibrateTimeForSettings);
            }
        });

        return view;
    }


    /**
     * Clears and refills the list so rebuilding the view never duplicates entries. Example for x =
     * 7: file name "sound7", image name "button_7", title taken from the string resource named
     * "sound7".
     */
    private void buildSoundDB(View view) {
        if (soundDB == null) {
            soundDB = new ArrayList<>();
        }
        soundDB.clear();
        for (int x = 1; x <= totalNumberOfSoundsInThisApp; x++) {
            String soundFileName = "sound" + x;
            String soundImageFileName = "button_" + x;

            int titleID = hostActivity.getResources().getIdentifier(soundFileName, "string", mPackageName);
            soundDB.add(new SoundListItem(getString(titleID), soundFileName, soundImageFileName));
        }
        // The adapter is built only after the list is complete, since it receives soundDB itself.
        loadAllSounds(view);
    }

    /**
     * Registers this fragment as the gear listener so onGearIconClick receives positions that
     * index into soundDB.
     */
    private void loadAllSounds(View view) {
        soundListItemAdapter = new SoundListItemAdapter(hostActivity, soundDB);
        ListView listView = view.findViewById(R.id.listView);
        soundListItemAdapter.setOnGearIconClickListener(this); // Set the listener

        listView.setAdapter(soundListItemAdapter);
    }

    /**
     * Returns silently when detached; otherwise, on devices with a vibrator, API 26 and up use a
     * one-shot VibrationEffect at default amplitude and older versions use the millisecond vibrate
     * call.
     */
    private void vibrateDevice(int duration) {
        if (getActivity() == null) {
            return;
        }
        Vibrator v = (Vibrator) hostActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if (v.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(duration);
            }
        }
    }

    @SuppressLint("DiscouragedApi")      //  getIdentifier is used to look up sounds by name
    private void playSound(int chosenLinkID) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }

        if (chosenLinkID == 0) {
            // then select a random link
            Random rand = new Random();
            // nextInt(61) yields 0 to 60; 0 is mapped to 1 below, so sound1 is chosen for 2 of the
            // 61 outcomes and each other sound for 1.
            int rp = rand.nextInt(totalNumberOfSoundsInThisApp + 1); // range 0 to totalNumberOfSoundsInThisApp
            if (rp == 0 || rp > totalNumberOfSoundsInThisApp) {
                rp = 1; // just in case random number is zero, set to one, since there's no zero files
            }
            chosenLinkID = getResources().getIdentifier("sound" + rp, "raw", mPackageName);
            mediaPlayer = MediaPlayer.create(getActivity(), chosenLinkID);
            mediaPlayer.start();
        } else {
            // Example: an argument of 12 plays the raw resource named "sound12".
            int soundToPlayId = getResources().getIdentifier("sound" + chosenLinkID, "raw", mPackageName);
            mediaPlayer = MediaPlayer.create(getActivity(), soundToPlayId);
            mediaPlayer.start(); // no need to call prepare(); create() does that for you
        }
    }

    /**
     * Nulls the field after release so later null checks skip the freed player.
     */
    private void stopSound() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops and releases this fragment's own player when the fragment is destroyed.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (soundListItemAdapter != null) {
            soundListItemAdapter.stopPlayer();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // This relies on the adapter having been created in onCreateView.
        soundListItemAdapter.stopPlayer();
    }

    @Override
    public void onResume() {

        // Re-reads the stored favorites on every resume, replacing the in-memory list before any
        // new favorite is added to it.
        loadFavorites();

        super.onResume();
        if (soundListItemAdapter != null) {
            // After onPause stopped playback, every item's playing state is reset so the list no
            // longer shows a sound as playing.
            soundListItemAdapter.setAllItemsToNotPlaying();
        }
    }

    @Override
    public void onGearIconClick(int position) {
        // Handle the gear icon click for the item at the given position

        // Provide feedback for the gear icon button push
        vibrateDevice(vibrateTimeForSettings);

        soundListItemAdapter.stopPlayer();

        hideAdMobBanner();

        // start dialog
        SaveAsDialog dialogFragment = SaveAsDialog.newInstance(position);
        dialogFragment.setListener(new SaveAsDialog.DialogListener() {
            @Override
            public void onOptionSelected(int option, int position) {
                FragmentActivity activity = getActivity();
                // The dialog can report after the fragment has detached; in that case nothing is
                // done.
                if(activity == null) {
                    return;
                }

                // Resolves the tapped entry to its raw resource id and title and stores both in
                // fields, because a permission round trip may finish the save later from a
                // callback.
                String soundFileName = soundDB.get(position).getFileName();
                theSound = hostActivity.getResources().getIdentifier(soundFileName, "raw", mPackageName);
                soundTitle = soundDB.get(position).getSoundTitle();

                // Dialog options map to save types as 1 to 1 (ringtone), 2 to 3 (notification), 3
                // to 4 (alarm) and 4 to 2 (contact); option 5 marks a favorite and anything else
                // is a cancel.
                switch (option) {
                    case 1: //     ringtone
                        RINGTONE_TYPE = 1;
                        // If the needed permissions are already held the save runs at once;
                        // otherwise the ad-time update is sent and the permission chain in
                        // askForModifyPermission starts.
                        settingsCanWrite = Settings.System.canWrite(activity);
                        if (settingsCanWrite && StoragePermissionGranted()) {
                            saveasring(theSound);
                        } else {
                            SendNewDateTimeToAppOpenManager();
                            askForModifyPermission();
                        }
                        break;
                    case 2: //     notification
                        RINGTONE_TYPE = 3;
                        settingsCanWrite = Settings.System.canWrite(activity);
                        if ( settingsCanWrite && StoragePermissionGranted() ) {
                            saveasnot(theSound);
                        } else {
                            SendNewDateTimeToAppOpenManager();
                            askForModifyPermission();
                        }
                        break;
                    case 3: //     alarm
                        RINGTONE_TYPE = 4;
                        settingsCanWrite = Settings.System.canWrite(activity);
                        if ( settingsCanWrite && StoragePermissionGranted() ) {
                            saveasalarm(theSound);
                        } else {
                            SendNewDateTimeToAppOpenManager();
                            askForModifyPermission();
                        }
                        break;
                    case 4: //     Contact
                        RINGTONE_TYPE = 2;
                        settingsCanWrite = Settings.System.canWrite(activity);
                        // A contact save needs both contact permissions on top of write-settings
                        // and storage.
                        writeContactCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
                        readContactCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

                        if (settingsCanWrite && StoragePermissionGranted() && writeContactCheck && readContactCheck) {
                            saveascontact(theSound);
                        } else {
                            SendNewDateTimeToAppOpenManager();
                            askForModifyPermission();
                        }
                        break;
                    case 5: //     save as favorite
                        setFavorite(theSound);
                        showAdMobBanner();
                        break;
                    default:
                        // Cancel Save As
                        showAdMobBanner();
                        break;
                }

            }

            @Override
            public void onDialogDismissed() {
                showAdMobBanner();
            }
        });
        // Shown with the child fragment manager, so the dialog belongs to this fragment.
        dialogFragment.show(getChildFragmentManager(), "customDialog");
    }

    private void hideAdMobBanner() {
        // requireActivity throws IllegalStateException when detached, and the cast throws
        // ClassCastException if the host is not MainActivity.
        MainActivity main = (MainActivity)requireActivity();
        main.HideBanner();
    }

    private void showAdMobBanner() {
        MainActivity main = (MainActivity)requireActivity();
        main.ShowBanner();
    }
    /**
     * Interface entry point for SaveAsDialog choices; it resolves the position and routes options
     * exactly as the listener in onGearIconClick does.
     */
    @Override
    public void onOptionSelected(int option, int position) {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }
        String soundFileName = soundDB.get(position).getFileName();
        theSound = hostActivity.getResources().getIdentifier(soundFileName, "raw", mPackageName);
        soundTitle = soundDB.get(position).getSoundTitle();

        switch (option) {
            case 1: //     ringtone
                RINGTONE_TYPE = 1;
                settingsCanWrite = Settings.System.canWrite(activity);
                if (settingsCanWrite && StoragePermissionGranted()) {
                    saveasring(theSound);
                } else {
                    SendNewDateTimeToAppOpenManager();
                    askForModifyPermission();
                }
                break;
            case 2: //     notification
                RINGTONE_TYPE = 3;
                settingsCanWrite = Settings.System.canWrite(activity);
                if ( settingsCanWrite && StoragePermissionGranted() ) {
                    saveasnot(theSound);
                } else {
                    SendNewDateTimeToAppOpenManager();
                    askForModifyPermission();
                }
                break;
            case 3: //     alarm
                RINGTONE_TYPE = 4;
                settingsCanWrite = Settings.System.canWrite(activity);
                if ( settingsCanWrite && StoragePermissionGranted() ) {
                    saveasalarm(theSound);
                } else {
                    SendNewDateTimeToAppOpenManager();
                    askForModifyPermission();
                }
                break;
            case 4: //     Contact
                RINGTONE_TYPE = 2;
                settingsCanWrite = Settings.System.canWrite(activity);
                writeContactCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
                readContactCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

                if (settingsCanWrite && StoragePermissionGranted() && writeContactCheck && readContactCheck) {
                    saveascontact(theSound);
                } else {
                    SendNewDateTimeToAppOpenManager();
                    askForModifyPermission();
                }
                break;
            case 5: //     save as favorite
                setFavorite(theSound);
                showAdMobBanner();
                break;
            default:
                // Cancel Save As
                showAdMobBanner();
                break;
        }
    }

    /**
     * Called just before the user is sent to a permission screen; it casts the application context
     * to MyApplication and calls UpdateAdShownTime.
     */
    private void SendNewDateTimeToAppOpenManager() {
        Activity activity = getActivity();
        if(activity == null) {
            return;
        }
        MyApplication myApplication = (MyApplication)activity.getApplicationContext();
        if (myApplication != null) {
            myApplication.UpdateAdShownTime();
        }
    }

    /**
     * Requests the first missing permission in a fixed order: write-settings via the system
     * screen, then storage below API 29, then the contact pair only when a contact save is
     * pending. Each step's result callback comes back to checkPermissionsAndSave, which either
     * saves or calls this again for the next gap. If everything is already granted and the save is
     * not a contact save, nothing happens.
     */
    private void askForModifyPermission() {
        settingsCanWrite = Settings.System.canWrite(hostActivity.getApplicationContext());
        if (!settingsCanWrite) {
            // The "package:" URI opens the write-settings page for this app specifically.
            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + mPackageName));
            writeSettingsLauncher.launch(intent);
        }
        else {
            if (!StoragePermissionGranted()){
                askForRingtonePermission();
            }
            else {
                // Contacts are requested only for a contact save, and only when a contact
                // permission is missing.
                if (!writeContactCheck || !readContactCheck){
                    // For a non-contact save, missing contact permissions are irrelevant and are
                    // not requested.
                    if (RINGTONE_TYPE == 2) {
                        askForContactPermission();
                    }
                }
            }
        }
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created. The result code is not read; canWrite is checked again instead,
     * since the settings screen reports nothing reliable about the toggle.
     */
    ActivityResultLauncher<Intent> writeSettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (ModifySystemSettingsGranted()) {
                        checkPermissionsAndSave();
                    } else{
                        // let user know to allow it
                        Toast.makeText(hostActivity, hostActivity.getString(R.string.pleasetryagainandallow),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

    /**
     * Re-entry point after any permission grant: with write-settings and storage present it
     * dispatches on RINGTONE_TYPE using the stored theSound, otherwise it goes back to
     * askForModifyPermission for the next request.
     */
    private void checkPermissionsAndSave() {
        settingsCanWrite = Settings.System.canWrite(hostActivity);
        if(settingsCanWrite && StoragePermissionGranted()) {
            switch (RINGTONE_TYPE) {
                // 0 means no dialog option was ever recorded, so there is nothing to resume.
                case 0: // error 0 not set
                    Toast.makeText(hostActivity, "Ringtone type not set error, try again, please contact support",
                            Toast.LENGTH_SHORT).show();
                    break;
                case 1: // ringtone
                    saveasring(theSound);
                    break;
                case 2: // contact
                    // Contact permissions are checked again here because this can run after a
                    // grant that changed them.
                    writeContactCheck = ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
                    readContactCheck = ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

                    if (writeContactCheck && readContactCheck) {
                        saveascontact(theSound);
                    } else {
                        askForContactPermission();
                    }
                    break;
                case 3: // notification
                    saveasnot(theSound);
                    break;
                case 4: // alarm
                    saveasalarm(theSound);
                    break;
                default: // error default
                    Toast.makeText(hostActivity, "Unknown ringtone type error, try again",
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        else {
            askForModifyPermission();
        }
    }

    /**
     * On API 29 and up this reports true without any check; below that it requires
     * WRITE_EXTERNAL_STORAGE.
     */
    private boolean StoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true; // no permission needed
        }

        // permissions below Q (29) here
        return ContextCompat.checkSelfPermission(hostActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean ModifySystemSettingsGranted() {
        // Also refreshes the settingsCanWrite field as a side effect.
        settingsCanWrite = Settings.System.canWrite(hostActivity);
        if (!settingsCanWrite) {
            return false;
        }
        return true;
    }

    private void askForContactPermission() {
        // Both contact permissions are asked for in one system prompt; the result arrives in
        // requestMultiplePermissionsLauncher.
        requestMultiplePermissionsLauncher.launch(new String[]{
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CONTACTS
        });
    }

    private ActivityResultLauncher<String[]> requestMultiplePermissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            map -> {
                // The result maps each permission to whether it was granted; a single false makes
                // areAllGranted false.
                boolean areAllGranted = true;
                for(boolean b : map.values()) {
                    areAllGranted = areAllGranted && b;
                }

                if(areAllGranted) {
                    // Only a full grant resumes the pending save; any denial shows the try-again
                    // toast and leaves the request pending.
                    checkPermissionsAndSave();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.pleasetryagainandallow),
                            Toast.LENGTH_SHORT).show();
                }
            });

    /**
     * On API 29 and up no storage request is made: types 1, 3 and 4 save at once, and types 0 and
     * 2 do nothing here. Below API 29 a held permission leads to saveasring, otherwise the storage
     * permission is requested.
     */
    private void askForRingtonePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // no storage permission needed on Android 10 and above
            switch (RINGTONE_TYPE) {
                case 0: // error 0 not set
                case 2:
                    break;
                case 1: // ringtone
                    saveasring(theSound);
                    break;
                case 3: // notification
                    saveasnot(theSound);
                    break;
                case 4: // alarm
                    saveasalarm(theSound);
                    break;
            }
        } else {
            // check if we have permission
            if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                // We already have permission, can proceed with the saveAsRingtone method.
                saveasring(theSound);
            } else {
                // This returns true when the user has denied the permission before; both branches
                // launch the same request, and this one first shows the rationale toast.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Explain to the user why the permission is needed, then ask again
                    Toast.makeText(hostActivity, getString(R.string.permissions_rationale),
                            Toast.LENGTH_SHORT).show();

                    requestPermissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    // Request the permission
                    requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }

        }
    }

    /**
     * Storage grant result: a pending contact save still needs the contact pair, so it asks for
     * that next; other types resume through checkPermissionsAndSave.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                        if (isGranted) {
                            // Permission is granted. saveAsRingtone can be done.
                            if(RINGTONE_TYPE == 2) {
                                askForContactPermission();
                            } else {
                                checkPermissionsAndSave();
                            }
                        } else {
                            // Explain to the user that the feature is unavailable because the features
                            // requires a permission that the user has denied.
                            Toast.makeText(getActivity(), getString(R.string.pleasetryagainandallow),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

    /**
     * Maps each raw id back to its "soundN" name to find which sound theSound is; an id not in the
     * map falls back to "sound1". Example: "sound23".substring(5) gives 23, which is soundDB index
     * 22. A boolean preference keyed by the same name marks a favorite, so selecting it a second
     * time only shows the "already a favorite" toast.
     */
    private void setFavorite(int theSound) {
        if(hostActivity != null) {
            SharedPreferences prefs = hostActivity.getSharedPreferences("shared preferences", Context.MODE_PRIVATE);

            // map each raw sound resource id to its file name, then find the selected one
            Map<Integer, String> mp = new HashMap<>();
            for (int i = 1; i <= totalNumberOfSoundsInThisApp; i++) {
                int titleFile = getResources().getIdentifier("sound" + i, "raw", mPackageName);
                mp.put(titleFile, "sound" + i);
            }
            String name = null;
            if (mp.containsKey(theSound)) {
                name = mp.get(theSound);
            } else {
                name = "sound1";
            }
            if (name != null) {
                // sound number from the file name
                int number = Integer.parseInt(name.substring(5));
                //  if number not already saved to favorites, save and show favorite toast
                if (!prefs.getBoolean(name, false)) {
                    // Index number - 1 matches the 1-based order in which buildSoundDB filled the
                    // list.
                    SoundListItem sli = soundDB.get(number - 1);
                    favoriteList.add(sli);
                    saveFavorites();

                    String theTitle = getString(getResources().getIdentifier(name, "string", mPackageName));
                    String theToast = theTitle + " " + getString(R.string.added_to_favs);
                    StyleableToast.makeText(hostActivity, theToast, Toast.LENGTH_SHORT, R.style.toast_fav).show();
                    // The per-sound flag is committed after the list itself is saved.
                    prefs.edit().putBoolean(name, true).commit();
                } else {    //  show already fav message
                    String theTitle = getString(getResources().getIdentifier(name, "string", mPackageName));
                    String theToast = theTitle + " " + getString(R.string.is_already_fav);
                    StyleableToast.makeText(hostActivity, theToast,
                            Toast.LENGTH_SHORT, R.style.toast_notification_green).show();
                }
            }
        }
    }

    /**
     * Serializes the whole list and commits it under "favorite list" in the same preferences file
     * as the looping flag and favorite markers.
     */
    private void saveFavorites() {
        SharedPreferences sharedPreferences = hostActivity.getSharedPreferences("shared preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Gson gson = new Gson();
        String json = gson.toJson(favoriteList);
        editor.putString("favorite list", json);
        editor.commit();
    }

    /**
     * With no stored key, getString returns null, Gson.fromJson returns null for null input, and
     * the list starts empty instead.
     */
    private void loadFavorites() {
        SharedPreferences sharedPreferences = hostActivity.getSharedPreferences("shared preferences", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPreferences.getString("favorite list", null);
        // The anonymous TypeToken subclass keeps the generic type ArrayList<SoundListItem>, which
        // plain erasure would lose, so Gson builds SoundListItem objects.
        java.lang.reflect.Type type = new TypeToken<ArrayList<SoundListItem>>() {
        }.getType();
        favoriteList = gson.fromJson(json, type);

        if (favoriteList == null) {
            favoriteList = new ArrayList<>();
        }
    }

    /**
     * Copies the raw sound into the app's external files directory as "<title>.mp3", then
     * registers and applies it as the default ringtone. Success hands a message to
     * showFullScreenAd; a missing directory or a failed registration shows a storage toast, and
     * read or write errors return silently.
     */
    public void saveasring(int myLocalSound) {
        InputStream in;
        Context con = hostActivity.getApplicationContext();
        in = con.getResources().openRawResource(myLocalSound);
        byte[] buff = null;

        try {
            // The buffer is sized from available() and filled by a single read call.
            buff = new byte[in.available()];
            in.read(buff);
            in.close();
        } catch (IOException w) {
            w.printStackTrace();
            return;
        }

        File root = con.getExternalFilesDir(null);// app specific external directory, may change over time so always query it
        // getExternalFilesDir returns null when shared storage is unavailable, which leads to the
        // else-branch toast.
        if (root != null) {

            String path = root.getAbsolutePath() + '/';
            // The file name comes from the title, so saving the same sound again overwrites the
            // earlier copy, since FileOutputStream truncates.
            String completedFileName = soundTitle + ".mp3";
            File f = new File(path, completedFileName);
            if (!root.exists()) {
                root.mkdirs();
            }
            // write data to file
            try (FileOutputStream os = new FileOutputStream(f)) {
                os.write(buff);
                os.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            boolean worked = setAsRingtoneOrNotification(f, RingtoneManager.TYPE_RINGTONE);
            if (worked) {
                // notify user
                showFullScreenAd(soundTitle + " " + getString(R.string.setasringtone), 1);
            } else {
                Toast.makeText(hostActivity, "Storage error, no external storage found, try again",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(hostActivity, "Storage error, no external storage found, try again",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same steps as saveasring, but the copy is registered as the notification sound and the
     * success message uses the notification text.
     */
    public void saveasnot(int myLocalSound) {
        InputStream in;
        Context con = hostActivity.getApplicationContext();
        in = con.getResources().openRawResource(myLocalSound);
        byte[] buff = null;

        try {
            buff = new byte[in.available()];
            in.read(buff);
            in.close();

        } catch (IOException w) {
            w.printStackTrace();
            return;
        }

        File root = con.getExternalFilesDir(null);
        if (root != null) {

            String path = root.getAbsolutePath() + '/';
            String completedFileName = soundTitle + ".mp3";
            File f = new File(path, completedFileName);
            if (!root.exists()) {
                root.mkdirs();
            }
            // write data to file
            try (FileOutputStream os = new FileOutputStream(f)) {
                os.write(buff);
                os.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }


            boolean worked = setAsRingtoneOrNotification(f, RingtoneManager.TYPE_NOTIFICATION);
            if (worked) {
                // notify user
                showFullScreenAd(soundTitle + " " + getString(R.string.setasnotification), 3);
            } else {
                Toast.makeText(hostActivity, "Storage error, no external storage found, try again",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(hostActivity, "Storage error, no external storage found, try again",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Without write-settings permission it opens the settings screen and returns false. Otherwise
     * it adds the file to MediaStore with a title and a ringtone or notification flag, then sets
     * it as the system default for that type; every failure path returns false.
     */
    private boolean setAsRingtoneOrNotification(@NonNull File file, int typeRingOrNoti) {
        Context context = hostActivity.getApplicationContext();

        if(!Settings.System.canWrite(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, soundTitle);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, soundTitle);
        // Any other type value gets neither flag.
        if(RingtoneManager.TYPE_RINGTONE == typeRingOrNoti) {    //  default is ringtone
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        } else if(RingtoneManager.TYPE_NOTIFICATION == typeRingOrNoti) {
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
                // <Android 10  29
                values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
                // Below API 29 the row points at the existing file through the DATA column instead
                // of having bytes copied into it.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                Uri uri;
                try
                {
                    // getContentUriForPath picks the external or internal audio table depending on
                    // where the path lies.
                    Uri ringtoneUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

                    // delete if same file exists
                    context.getContentResolver().delete(ringtoneUri, MediaStore.MediaColumns.DATA + "=?",
                            new String[]{file.getAbsolutePath()});

                    // Insert it into the database
                    uri = context.getContentResolver().insert(ringtoneUri, values);
                    if (uri == null) {
                        return false;
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    return false;
                }
                try
                {
                    // setActualDefaultRingtoneUri writes a system setting, which is why canWrite
                    // was checked at the top.
                    RingtoneManager.setActualDefaultRingtoneUri(context, typeRingOrNoti, uri);
                    return true;
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                return false;

        } else
        {
            //              this means Android 10 (29) and up
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");

                // From API 29 the item is placed under Ringtones or Notifications in a subfolder
                // named from app_name_in_english; other type values get no RELATIVE_PATH.
                if (RingtoneManager.TYPE_RINGTONE == typeRingOrNoti) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_RINGTONES + "/" + context.getString(R.string.app_name_in_english));
                } else if (RingtoneManager.TYPE_NOTIFICATION == typeRingOrNoti) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_NOTIFICATIONS + "/" + context.getString(R.string.app_name_in_english));
                }

                ContentResolver resolver = context.getContentResolver();
                Uri uri;
                try {
                    // The insert creates an empty media item; its bytes are streamed in below.
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                if (uri == null) {
                    return false;
                }

                try (OutputStream stream = resolver.openOutputStream(uri)) {
                    if (stream == null) {
                        return false;
                    }
                    // The file length sets the buffer size, and one read call fills it before the
                    // bytes are written to the new item.
                    int size = (int) file.length();
                    byte[] bytes = new byte[size];

                    try (BufferedInputStream bufferedInputStream =
                                 new BufferedInputStream(new FileInputStream(file))) {
                        bufferedInputStream.read(bytes, 0, bytes.length);
                    }


                    stream.write(bytes);
                    stream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            try
            {
                // Only after the bytes are in place is the item made the system default.
                RingtoneManager.setActualDefaultRingtoneUri(context, typeRingOrNoti, uri);
                return true;
            } catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }

        }
    }


    /**
     * Same steps as saveasring, but the copy goes through setAsAlarm and failures show the alarm
     * error toast.
     */
    public void saveasalarm(int myLocalSound) {
        InputStream in;
        Context con = hostActivity.getApplicationContext();
        in = con.getResources().openRawResource(myLocalSound);
        byte[] buff = null;

        try {
            buff = new byte[in.available()];
            in.read(buff);
            in.close();
        } catch (IOException w) {
            w.printStackTrace();
            return;
        }

        File root = con.getExternalFilesDir(null);
        if (root != null) {
            String path = root.getAbsolutePath() + '/';
            String completedFileName = soundTitle + ".mp3";
            File f = new File(path, completedFileName);
            if (!root.exists()) {
                root.mkdirs();
            }
            // write data to file
            try (FileOutputStream os = new FileOutputStream(f)) {
                os.write(buff);
                os.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }


            boolean worked = setAsAlarm(f, RingtoneManager.TYPE_ALARM);
            if (worked) {
                // notify user
                showFullScreenAd(soundTitle + " " + getString(R.string.setasalarm), 4);
            } else {
                Toast.makeText(hostActivity, "Unknown alarm error, please report : code 4",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(hostActivity, "Unknown alarm error, please report : code 4",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as setAsRingtoneOrNotification, but every item is flagged IS_ALARM and, on API 29
     * and up, placed under Alarms in the app-named subfolder.
     */
    private boolean setAsAlarm(@NonNull File file, int typeAlarm) {
        Context context = hostActivity.getApplicationContext();

        if (!Settings.System.canWrite(context))
        {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, soundTitle);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, soundTitle);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            // <Android 10  29
                values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                Uri uri;
                try
                {
                    // Deleting a row with the same DATA path before inserting keeps repeated saves
                    // of one file from piling up rows.
                    Uri ringtoneUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

                    // delete if same file exists
                    context.getContentResolver()
                            .delete(ringtoneUri, MediaStore.MediaColumns.DATA + "=?",
                                    new String[]{file.getAbsolutePath()});

                    // Insert it into the database
                    uri = context.getContentResolver().insert(ringtoneUri, values);
                    if (uri == null) {
                        return false;
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    return false;
                }
                try
                {
                    RingtoneManager.setActualDefaultRingtoneUri(context, typeAlarm, uri);
                    return true;
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                return false;
        } else
        {
            //  this means Android 10 (29) and up
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");

            // The alarm subfolder name comes from the same app_name_in_english string used for
            // ringtones and notifications.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_ALARMS + "/" + context.getString(R.string.app_name_in_english));


            ContentResolver resolver = context.getContentResolver();
            Uri uri;
            try
            {
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
            if (uri == null)
            {
                return false;
            }

            try (OutputStream stream = resolver.openOutputStream(uri))
            {
                if (stream == null)
                {
                    return false;
                }
                // The file is read whole into memory and written to the new item in one call.
                int size = (int) file.length();
                byte[] bytes = new byte[size];

                try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file)))
                {
                    bufferedInputStream.read(bytes, 0, bytes.length);
                }

                stream.write(bytes);
                stream.flush();
            } catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
            try
            {
                RingtoneManager.setActualDefaultRingtoneUri(context, typeAlarm, uri);
                return true;
            } catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Calls MainActivity.showFullScreenAd and passes the opposite of its result as the second
     * argument of showSaveSettingsDialog, with the same message either way.
     */
    private void showFullScreenAd(String theToast, Integer ringt) {
        if(getActivity() == null) {
            return;
        }

        if( ((MainActivity) getActivity()).showFullScreenAd() ) {
            ((MainActivity)getActivity()).showSaveSettingsDialog(theToast, false);
        }
        else {
            if(getActivity() != null) {
                ((MainActivity) getActivity()).showSaveSettingsDialog(theToast, true);
            }
        }
    }

    /**
     * Copies the raw sound to "<title>.mp3" like the other save methods, then hands it to
     * SetAsContact. No success message is shown here; only failures toast.
     */
    public void saveascontact(int myLocalSound) {

        InputStream in;
        Resources res = hostActivity.getBaseContext().getResources();
        in = res.openRawResource(myLocalSound);
        byte[] buff = null;

        try {
            buff = new byte[in.available()];
            in.read(buff);
            in.close();

        } catch (IOException w) {
            w.printStackTrace();
            return;
        }

        //  app specific external directory, may change over time so always query it
        File root = hostActivity.getApplicationContext().getExternalFilesDir(null);
        if (root != null) {
            // write received data to the Directory
            String path = root.getAbsolutePath() + '/';
            String completedFileName = soundTitle + ".mp3";
            File f = new File(path, completedFileName);
            // The directory is created from the path string if it does not exist before the file
            // is written.
            if (!(new File(path).exists())) {
                (new File(path)).mkdirs();
            }
            // write data to file
            try (FileOutputStream os = new FileOutputStream(f)) {
                os.write(buff);
                os.flush();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            boolean worked = SetAsContact(f, RingtoneManager.TYPE_RINGTONE);

            if (!worked) {
                Toast.makeText(hostActivity, "Contact Failed, try again, try reinstalling app if this message continues",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(hostActivity, "Contact Failed, external storage not found",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds the file to MediaStore as a ringtone item, then starts an ACTION_EDIT intent for the
     * new URI at the activity named by the package_url string plus ".ChooseContactActivity". A
     * true result means that activity was started, not that a contact was changed; no system
     * default is set here.
     */
    private boolean SetAsContact(File file, int typeRingtone) {
        Context context = hostActivity.getApplicationContext();

        if (!Settings.System.canWrite(context))
        {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
            return false;
        }

        //Insert it into the database
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, soundTitle);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, soundTitle);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            //  this means Android 10 (29) and up
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_RINGTONES + "/" + getString(R.string.app_name_in_english));

            ContentResolver resolver = hostActivity.getApplicationContext().getContentResolver();
            // On API 29 and up the item goes under Ringtones in the app-named subfolder, and the
            // bytes are copied in through the returned URI.
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream stream = hostActivity.getApplicationContext().getContentResolver().openOutputStream(uri); )
            {
                if (stream == null)
                {
                    return false;
                }
                int size = (int) file.length();
                byte[] bytes = new byte[size];
                try
                {
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                    stream.write(bytes);
                    stream.flush();
                    stream.close();

                } catch (IOException e)
                {
                    return false;
                }


            } catch (Exception e)
            {
                return false;
            }

            try
            {
                Intent intent = new Intent(Intent.ACTION_EDIT, uri);
                ComponentName name = new ComponentName(
                        getString(R.string.package_url),
                        getString(R.string.package_url) + ".ChooseContactActivity");
                intent.setComponent(name);

                // Fragment.startActivity throws ActivityNotFoundException if the named component
                // is absent, which the catch turns into false.
                startActivity(intent);

            } catch (Exception e)
            {
                return false;
            }
            return true;

        } else // <Android 10  29
            {
                // Below API 29 the row references the file path, any earlier row for that path is
                // deleted first, and the new URI goes to the same contact activity.
                values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                Uri ringtoneUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                // delete if same file exists
                hostActivity.getApplicationContext().getContentResolver()
                        .delete(ringtoneUri, MediaStore.MediaColumns.DATA + "=?",
                                new String[]{file.getAbsolutePath()});

                // Insert it into the database
                Uri uri = hostActivity.getApplicationContext().getContentResolver().insert(ringtoneUri, values);

                try
                {
                    Intent intent = new Intent(Intent.ACTION_EDIT, uri);
                    ComponentName name = new ComponentName(
                            getString(R.string.package_url),
                            getString(R.string.package_url) + ".ChooseContactActivity");
                    intent.setComponent(name);

                    startActivity(intent);

                } catch (Exception e)
                {
                    return false;
                }
                return true;
            }
        }

    /**
     * Required by SaveAsDialog.DialogListener; the body is empty, and re-showing the banner on
     * dismissal is done by the listener set in onGearIconClick.
     */
    @Override
    public void onDialogDismissed() {

    }
}
