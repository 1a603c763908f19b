/*
 * Shows the user's saved favourite sounds in a grid, and a long press on a sound can make it the
 * default ringtone, notification or alarm, or pass it to a contact picker. The favourites are a
 * Gson list in shared preferences, reloaded on each resume, and a toggle mirrors a stored looping
 * flag. A save first records the chosen type, raw resource and title in fields, then walks a
 * permission chain whose launcher callbacks re-enter checkPermissionsAndSave to finish. Each save
 * copies the raw resource to the app's external files directory, registers it with MediaStore and,
 * on success, hands a message to the host activity's ad and dialog.
 */
package com.briravik.smsringtones;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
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
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Fragment2 extends Fragment {

    /**
     * Results of the last contact-permission checks. They are refreshed when the contact option is
     * chosen and again in checkPermissionsAndSave, and askForModifyPermission reads them to decide
     * whether contacts still have to be requested.
     */
    public boolean readContactCheck;
    public boolean writeContactCheck;
    /**
     * Cached answer of Settings.System.canWrite. Every path queries the system again right before
     * using it, so it only holds the latest answer.
     */
    public boolean settingsCanWrite;
    /**
     * Title of the sound picked from the menu. It names the copied file (title + ".mp3") and fills
     * the MediaStore TITLE and DISPLAY_NAME columns, so it must be set before any save method
     * runs.
     */
    private String soundTitle;
    /**
     * Raw resource id of the picked sound, resolved by name from the favourite's file name. It is
     * kept alongside soundTitle for resumed saves.
     */
    private int theSound;
    /**
     * Package name taken at attach time. It is used to resolve raw resources by name and to build
     * the "package:" URI for the write-settings screen.
     */
    private String mPackageName;
    private ImageButton stopBtn;
    private LottieAnimationView lottieAnimationView;

    private FragmentActivity hostActivity;

    /**
     * hostActivity is kept only while the fragment is attached. It is cleared in onDetach, and most
     * methods here expect it to be non-null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other context type leaves hostActivity as it was, so later calls that dereference it
        // depend on this branch having run.
        if (context instanceof FragmentActivity) {
            hostActivity = (FragmentActivity) context;
        }

        mPackageName = context.getPackageName();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostActivity = null;
    }

    /**
     * The most recent long-press menu, kept so onPause and dismissThePopUp can close it.
     */
    private PopupMenu popup;

    /**
     * Bundle keys for the two optional string arguments written by newInstance and read back in
     * onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Vibration lengths in milliseconds, set in the constructor: 10 for a sound tap, 20 for the
     * toggle, edit button and long press, and 30 for the stop button.
     */
    private final int vibrateTimeForSounds;
    private final int vibrateTimeForSettings;
    private final int vibrateTimeForStop;
    /**
     * Favourites currently shown. loadFavorites replaces this reference with a new list, so an
     * adapter built on the old list no longer sees it; refreshAdapter builds a new adapter for
     * that reason.
     */
    List<SoundListItem> lstSound;
    private String mParam1;
    private String mParam2;
    private RecyclerView recyclerView;
    private RecyclerViewAdapter myAdapter;
    private ToggleButton toggle;
    private ImageButton editFavsBtn;
    /**
     * Which save the user asked for, as one of the local codes below rather than a RingtoneManager
     * TYPE_* value. The menu sets it before any permission request, and the launcher callbacks
     * read it to resume that save; 0 means nothing was chosen yet.
     */
    private int RINGTONE_TYPE = RINGTONE_TYPE_INITIAL_ZERO;
    private static final int RINGTONE_TYPE_SYSTEM = 1;
    private static final int RINGTONE_TYPE_CONTACT = 2;
    private static final int RINGTONE_TYPE_NOTIFICATION = 3;
    private static final int RINGTONE_TYPE_ALARM = 4;
    private static final int RINGTONE_TYPE_INITIAL_ZERO = 0;

    /**
     * Opens the system write-settings screen. The result code is ignored and canWrite is queried
     * again on return. It is a field initialiser because registerForActivityResult has to be
     * called before the fragment is started.
     */
    ActivityResultLauncher<Intent> writeSettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (ModifySystemSettingsGranted()) {
                    checkPermissionsAndSave();
                } else {
                    Toast.makeText(hostActivity, hostActivity.getString(R.string.pleasetryagainandallow), Toast.LENGTH_SHORT).show();
                }
            });

    /**
     * Requests storage write permission on releases before Q. On a grant, a contact save still
     * needs both contact permissions, so it goes straight to that request; every other type
     * resumes through checkPermissionsAndSave, which checks everything again.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    if (RINGTONE_TYPE!=RINGTONE_TYPE_CONTACT)
                    {
                        checkPermissionsAndSave();
                    }
                    else {
                        askForContactPermission();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.pleasetryagainandallow), Toast.LENGTH_SHORT).show();
                }
            });

    /**
     * Requests WRITE_CONTACTS and READ_CONTACTS in one dialog. When both are granted the save
     * resumes through checkPermissionsAndSave.
     */
    private ActivityResultLauncher<String[]> requestMultiplePermissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    permissions -> {
                        // Handle Permission granted/rejected
                        boolean permissionGranted = true;
                        // Every entry has to be granted: a single refusal fails the whole request.
                        // An empty result map leaves the flag true.
                        for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
                            if (!entry.getValue()) {
                                permissionGranted = false;
                            }
                        }
                        if (permissionGranted) {
                            checkPermissionsAndSave();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.pleasetryagainandallow), Toast.LENGTH_SHORT).show();
                        }
                    });

    /**
     * useLooping mirrors the stored "looping" flag. isEditModeOn tracks whether the grid shows
     * edit mode. refreshingToggle is raised just before a programmatic setChecked in
     * refreshLoopButton, so the listener ignores that one change instead of flipping the stored
     * preference.
     */
    private boolean useLooping = false;
    private boolean isEditModeOn = false;
    private boolean refreshingToggle = false;

    /**
     * Controls whether item taps play the bounce animation. The constructor sets it to true and
     * nothing here changes it.
     */
    private boolean useAnimatedSoundButtons;

    ArrayList<SoundListItem> favoriteList;

    public Fragment2() {
        vibrateTimeForSounds = 10;
        vibrateTimeForSettings = 20;
        vibrateTimeForStop = 30;
        useAnimatedSoundButtons = true;
    }

    /**
     * Stores both strings in the argument bundle, where the framework keeps them across fragment
     * re-creation; onCreate reads them back.
     */
    public static Fragment2 newInstance(String param1, String param2) {
        Fragment2 fragment = new Fragment2();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Favourites are loaded before the adapter is built because the adapter receives lstSound
        // directly. This needs hostActivity, which onAttach has already set by the time this runs.
        loadFavorites();

        View view = inflater.inflate(R.layout.fragment_2, container, false);

        recyclerView = view.findViewById(R.id.recyclerview_id);

        myAdapter = new RecyclerViewAdapter(hostActivity, lstSound);

        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        recyclerView.setLayoutManager(new GridLayoutManager(hostActivity, hostActivity.getResources().getInteger(R.integer.spancount)));
        recyclerView.setAdapter(myAdapter);

        toggle = view.findViewById(R.id.toggle);

        // The toggle's first state comes from the stored flag. These setChecked calls run before
        // the listener is attached, so they write nothing back.
        SharedPreferences prefs = hostActivity.getSharedPreferences("shared preferences", Context.MODE_PRIVATE);
        boolean loopingEnabled = prefs.getBoolean("looping", false);
        if (loopingEnabled) {
            toggle.setChecked(true);
            useLooping = true;
        } else {
            toggle.setChecked(false);
            useLooping = false;
        }

        // A user tap inverts the stored flag instead of trusting isChecked, writes it back and
        // pauses playback. A change made by refreshLoopButton is swallowed through
        // refreshingToggle.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                vibrateDevice(vibrateTimeForSettings);
                final Animation myAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
                toggle.startAnimation(myAnim);
                SharedPreferences prefs = hostActivity.getSharedPreferences("shared preferences", Context.MODE_PRIVATE);

                // Example: stored false and the user taps, so isChecked is true; useLooping reads
                // false, the next branch writes true, shows the enabled toast and leaves the
                // toggle checked.
                useLooping = prefs.getBoolean("looping", false);

                // The flag is consumed here, so it suppresses only the single change that
                // refreshLoopButton triggered.
                if (refreshingToggle) {
                    refreshingToggle = false;
                    return;
                } else if (!useLooping) {
                    StyleableToast.makeText(hostActivity, getString(R.string.looping_enabled), Toast.LENGTH_SHORT, R.style.toast_normal).show();
                    // commit writes synchronously, so the next read of "looping", here or in
                    // refreshLoopButton, already sees the new value.
                    prefs.edit().putBoolean("looping", true).commit();
                    // After the tap the button already shows this state. setChecked with an
                    // unchanged value does not call the listener again, so this cannot recurse.
                    toggle.setChecked(true);
                    useLooping = true;
                } else {
                    StyleableToast.makeText(hostActivity, getString(R.string.looping_disabled), Toast.LENGTH_SHORT, R.style.toast_normal).show();
                    prefs.edit().putBoolean("looping", false).commit();
                    toggle.setChecked(false);
                    useLooping = false;
                }
                MyMediaPlayer.getInstance(hostActivity).pauseSound();
            }
        });

        stopBtn = view.findViewById(R.id.stopBtn);
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Animation myAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
                stopBtn.startAnimation(myAnim);
                vibrateDevice(vibrateTimeForStop);
                MyMediaPlayer.getInstance(hostActivity).pauseSound();
            }
        });

        // The button with id help switches edit mode for every favourite at once and redraws the
        // whole grid so each cell picks up its editMode flag.
        editFavsBtn = view.findViewById(R.id.help);
        editFavsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Animation myAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
                editFavsBtn.startAnimation(myAnim);
                vibrateDevice(vibrateTimeForSettings);
                if (!isEditModeOn) {
                    for (SoundListItem item : lstSound) {
                        item.editMode = true;
                        isEditModeOn = true;
                    }
                } else {
                    for (SoundListItem item : lstSound) {
                        item.editMode = false;
                        isEditModeOn = false;
                    }
                }

                myAdapter.notifyDataSetChanged();
            }
        });

        // A short tap here only vibrates and, when enabled, bounces the cell. A long press
        // vibrates, may open the action menu, and pauses any playing sound.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(hostActivity, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        vibrateDevice(vibrateTimeForSounds);
                        if (useAnimatedSoundButtons) {
                            final Animation myAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
                            view.startAnimation(myAnim);
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        vibrateDevice(vibrateTimeForSettings);
                        showMenu(view, position);
                        MyMediaPlayer.getInstance(hostActivity).pauseSound();
                    }

                    // Builds the per-sound action menu. It keeps the banner hidden while the menu
                    // is open and restores it when the menu closes without a choice or after the
                    // remove option.
                    private void showMenu(View view, final int position) {
                        final Activity activity = getActivity();

                        if (activity == null) {
                            return;
                        }

                        // The menu opens only when MainActivity reports tab position 1. On any
                        // other tab a long press just vibrates and pauses playback.
                        int tabPosition = ((MainActivity) activity).TabPosition();

                        if (tabPosition != 1) {
                            return;
                        }

                        // A one-element array, because the anonymous listeners need an effectively
                        // final holder that they can still write to. It tells the dismiss listener
                        // whether an item was chosen.
                        final boolean[] optionSelected = {false};

                        hideAdMobBanner();

                        popup = new PopupMenu(activity, view);
                        popup.inflate(R.menu.favs_menu);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                optionSelected[0] = true;

                                int i = item.getItemId();

                                // The raw resource is found by the item's file name. getIdentifier
                                // returns 0 when no raw resource has that name. theSound and
                                // soundTitle are stored in fields so that a save resumed after a
                                // permission screen uses the same sound.
                                String soundName = lstSound.get(position).getFileName();
                                theSound = activity.getResources().getIdentifier(soundName, "raw", mPackageName);
                                soundTitle = lstSound.get(position).getSoundTitle();

                                if (i == R.id.setringtone) {
                                    RINGTONE_TYPE = RINGTONE_TYPE_SYSTEM;

                                    // The save runs at once only when every needed permission is
                                    // already held. Otherwise the permission chain starts and,
                                    // once complete, reaches the matching save through
                                    // checkPermissionsAndSave and RINGTONE_TYPE.
                                    settingsCanWrite = Settings.System.canWrite(activity);

                                    if (settingsCanWrite && StoragePermissionGranted()) {
                                        saveasring(theSound);
                                    } else {
                                        SendNewDateTimeToAppOpenManager();
                                        askForModifyPermission();
                                    }
                                    return true;
                                } else if (i == R.id.setnotification) {
                                    RINGTONE_TYPE = RINGTONE_TYPE_NOTIFICATION;
                                    settingsCanWrite = Settings.System.canWrite(activity);

                                    if (settingsCanWrite && StoragePermissionGranted()) {
                                        saveasnot(theSound);
                                    } else {
                                        SendNewDateTimeToAppOpenManager();
                                        askForModifyPermission();
                                    }
                                    return true;
                                } else if (i == R.id.setcontact) {
                                    RINGTONE_TYPE = RINGTONE_TYPE_CONTACT;
                                    settingsCanWrite = Settings.System.canWrite(activity);
                                    // A contact save needs four things before it can run directly:
                                    // write settings, storage, and both contact permissions.
                                    writeContactCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;

                                    readContactCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

                                    if (settingsCanWrite && StoragePermissionGranted() && writeContactCheck && readContactCheck) {
                                        saveascontact(theSound);
                                    } else {
                                        SendNewDateTimeToAppOpenManager();
                                        askForModifyPermission();
                                    }
                                    return true;
                                } else if (i == R.id.setalarm) {
                                    RINGTONE_TYPE = RINGTONE_TYPE_ALARM;

                                    settingsCanWrite = Settings.System.canWrite(activity);

                                    if (settingsCanWrite && StoragePermissionGranted()) {
                                        saveasalarm(theSound);
                                    } else {
                                        SendNewDateTimeToAppOpenManager();
                                        askForModifyPermission();
                                    }
                                    return true;
                                } else if (i == R.id.removefav) {
                                    // This option does not remove anything by itself. It switches
                                    // every favourite into or out of edit mode, as the edit button
                                    // does, and shows the banner again.
                                    toggleRemoveMode();
                                    showAdMobBanner();
                                    return true;
                                }
                                // Returning false for an unknown id leaves the click unconsumed.
                                return false;
                            }
                        });

                        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu popupMenu) {
                                // The banner comes back only when the menu closes without a
                                // choice. After a save option it stays hidden.
                                if (!optionSelected[0]) {
                                    showAdMobBanner();
                                }
                            }
                        });

                        popup.show();
                    }
                })
        );

        return view;
    }

    /**
     * Both banner helpers require a MainActivity host; requireActivity throws if the fragment is
     * detached.
     */
    private void hideAdMobBanner() {
        MainActivity mainActivity = (MainActivity) requireActivity();
        mainActivity.HideBanner();
    }

    private void showAdMobBanner() {
        MainActivity mainActivity = (MainActivity) requireActivity();
        mainActivity.ShowBanner();
    }

    /**
     * Calls UpdateAdShownTime on the application object. The menu calls it before
     * askForModifyPermission, which calls it again, so one permission flow records it twice. It
     * does nothing without an attached activity.
     */
    private void SendNewDateTimeToAppOpenManager() {
        Activity activity = getActivity();

        if (activity != null) {
            MyApplication myApplication = (MyApplication) activity.getApplicationContext();

            if (myApplication != null) {
                myApplication.UpdateAdShownTime();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Does nothing when the fragment is detached or the device reports no vibrator.
     */
    private void vibrateDevice(int milliSeconds) {
        if (getActivity() == null) {
            return;
        }

        Vibrator vibe = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibe == null || !vibe.hasVibrator()) {
            return;
        }

        vibe.vibrate(milliSeconds);
    }

    /**
     * Same switch as the edit button, without the feedback, used by the remove menu option. Each
     * call flips the current mode for all items.
     */
    private void toggleRemoveMode() {
        if (!isEditModeOn) {
            for (SoundListItem item : lstSound) {
                item.editMode = true;
                isEditModeOn = true;
            }

            myAdapter.notifyDataSetChanged();
        } else {
            for (SoundListItem item : lstSound) {
                item.editMode = false;
                isEditModeOn = false;
            }

            myAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the favourites JSON stored under "favorite list" and deserialises it with a TypeToken,
     * so Gson knows the element type is SoundListItem.
     */
    private void loadFavorites() {
        SharedPreferences prefs = hostActivity.getSharedPreferences("shared preferences", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString("favorite list", null);
        Type type = new TypeToken<ArrayList<SoundListItem>>() {
        }.getType();
        // With no saved list, json is null and Gson returns null, so the fallback below leaves an
        // empty list instead of null.
        lstSound = gson.fromJson(json, type);

        if (lstSound == null) {
            lstSound = new ArrayList<>();
        }
    }

    /**
     * Rebuilds the grid from shared preferences. It is called on every resume and uses
     * requireView, so it must only run while the fragment's view exists.
     */
    public void refreshAdapter() {
        recyclerView.setVisibility(View.VISIBLE);

        if (lstSound != null) {
            TextView textView = requireView().findViewById(R.id.no_favorites_text);
            textView.setVisibility(View.GONE);

            // clear empties the list that the old adapter still holds. loadFavorites then assigns
            // a new list, which is why a new adapter is created and attached below.
            lstSound.clear();

            loadFavorites();

            recyclerView = requireView().findViewById(R.id.recyclerview_id);
            myAdapter = new RecyclerViewAdapter(hostActivity, lstSound);
            recyclerView.setLayoutManager(new GridLayoutManager(hostActivity, requireContext().getResources().getInteger(R.integer.spancount)));
            recyclerView.setAdapter(myAdapter);
            myAdapter.notifyDataSetChanged();
        }

        // An empty favourites list shows the "no favorites" text, which the block above hid before
        // reloading.
        if (lstSound.size() == 0) {
            TextView textView = requireView().findViewById(R.id.no_favorites_text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks only for the first missing permission, in a fixed order: write settings, then storage,
     * then contacts for a contact save. Each callback returns through checkPermissionsAndSave,
     * which calls this again while anything is missing, so only one request is open at a time.
     */
    private void askForModifyPermission() {
        SendNewDateTimeToAppOpenManager();

        settingsCanWrite = Settings.System.canWrite(hostActivity.getApplicationContext());

        if (!settingsCanWrite) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + mPackageName));

            writeSettingsLauncher.launch(intent);
            return;
        }

        if (!StoragePermissionGranted()) {
            askForRingtonePermission();
            return;
        }

        // Uses the contact flags from the latest check rather than querying them again.
        if ((!writeContactCheck || !readContactCheck) && RINGTONE_TYPE == RINGTONE_TYPE_CONTACT) {
            askForContactPermission();
        }

    }

    /**
     * Continues a save after a permission callback. It goes back into the permission chain when
     * write settings or storage is still missing; otherwise it dispatches on RINGTONE_TYPE using
     * the stored theSound and soundTitle.
     */
    private void checkPermissionsAndSave() {
        settingsCanWrite = Settings.System.canWrite(hostActivity);

        if (!settingsCanWrite || !StoragePermissionGranted()) {
            askForModifyPermission();
            return;
        }

        switch (RINGTONE_TYPE) {
            case RINGTONE_TYPE_INITIAL_ZERO:
                Toast.makeText(hostActivity, "Ringtone type not set error, try again, please contact support", Toast.LENGTH_SHORT).show();
                break;

            case RINGTONE_TYPE_SYSTEM:
                saveasring(theSound);
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                saveasnot(theSound);
                break;

            case RINGTONE_TYPE_CONTACT:
                // Contact permissions are queried again here because the cached fields may predate
                // the user's choice in the permission dialog.
                writeContactCheck = ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;

                readContactCheck = ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

                if (!writeContactCheck || !readContactCheck) {
                    askForContactPermission();
                } else {
                    saveascontact(theSound);
                }
                break;

            case RINGTONE_TYPE_ALARM:
                saveasalarm(theSound);
                break;

            default:
                Toast.makeText(hostActivity, "Unknown ringtone type error, try again", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * From Q on, no storage permission is checked and this reports true. Before Q it reports
     * whether WRITE_EXTERNAL_STORAGE is granted.
     */
    private boolean StoragePermissionGranted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Also refreshes the cached settingsCanWrite field as a side effect.
     */
    private boolean ModifySystemSettingsGranted() {
        settingsCanWrite = Settings.System.canWrite(hostActivity);

        if (!settingsCanWrite) {
            return false;
        }

        return true;
    }

    private void askForContactPermission() {
        requestMultiplePermissionsLauncher.launch(new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS});
    }

    /**
     * From Q on, nothing is requested: the save for the chosen type runs at once, and the contact
     * type or no type returns without action. Before Q it requests WRITE_EXTERNAL_STORAGE and
     * shows the rationale toast first when the system says one is due; requestPermissionLauncher
     * resumes the save.
     */
    private void askForRingtonePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            switch (RINGTONE_TYPE) {
                case RINGTONE_TYPE_SYSTEM:
                    saveasring(theSound);
                    break;

                case RINGTONE_TYPE_NOTIFICATION:
                    saveasnot(theSound);
                    break;

                case RINGTONE_TYPE_ALARM:
                    saveasalarm(theSound);
                    break;

                default:
                    return;
            }

            return;
        }

        if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            saveasring(theSound);
        } else if (shouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(hostActivity, hostActivity.getString(R.string.permissions_rationale), Toast.LENGTH_SHORT).show();
            requestPermissionLauncher.launch(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            requestPermissionLauncher.launch(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Copies the raw sound to the app's external files directory as soundTitle + ".mp3", then
     * registers that copy as the default ringtone. A second save with the same title overwrites the
     * earlier file. Every failure returns silently after logging, except the two toasted cases.
     */
    public void saveasring(int theSound) {
        // Passed to showFullScreenAd together with the confirmation message.
        int CurrentRingtoneType = RingtoneManager.TYPE_RINGTONE;
        boolean status;
        InputStream ins;
        byte[] buffer;

        Context context = hostActivity.getApplicationContext();

        // The whole raw resource is read into a single buffer sized by available() before any file
        // is written.
        ins = context.getResources().openRawResource(theSound);
        try {
            buffer = new byte[ins.available()];
            ins.read(buffer);
            ins.close();
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        // getExternalFilesDir returns null when shared storage is not available, which ends the
        // save with a toast.
        File root = context.getExternalFilesDir(null);

        if (root == null) {
            Toast.makeText(hostActivity, "Storage error, no external storage found, try again", Toast.LENGTH_SHORT).show();
            return;
        }

        File dir = new File(root.getAbsolutePath() + "/");

        // Example: title "Bell" gives <external files dir>/Bell.mp3, overwriting any earlier copy
        // with the same title.
        File file = new File(dir, soundTitle + ".mp3");


        if (!root.exists()) {
            root.mkdirs();
        }

        try (FileOutputStream fo = new FileOutputStream(file)) {
            fo.write(buffer);
            fo.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // The copy just written is the source that setAsRingtoneOrNotification registers, and it
        // becomes the default ringtone on success.
        status = setAsRingtoneOrNotification(file, RingtoneManager.TYPE_RINGTONE);

        if (status) {
            showFullScreenAd(soundTitle + " " + getString(R.string.setasringtone), CurrentRingtoneType);
        } else {
            Toast.makeText(hostActivity, "Storage error, no external storage found, try again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Follows the same steps as saveasring, but registers the copy as the default notification
     * sound and confirms with the notification message.
     */
    public void saveasnot(int theSound) {
        // Holds the local code 3 rather than a RingtoneManager constant; it is only passed on to
        // showFullScreenAd.
        int CurrentRingtoneType = RINGTONE_TYPE_NOTIFICATION;
        boolean status;
        InputStream ins;
        byte[] buffer;

        Context context = hostActivity.getApplicationContext();

        ins = context.getResources().openRawResource(theSound);
        try {
            buffer = new byte[ins.available()];
            ins.read(buffer);
            ins.close();
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        File root = context.getExternalFilesDir(null);

        if (root == null) {
            Toast.makeText(hostActivity, "Storage error, no external storage found, try again", Toast.LENGTH_SHORT).show();
            return;
        }

        File dir = new File(root.getAbsolutePath() + "/");

        File file = new File(dir, soundTitle + ".mp3");

        if (!root.exists()) {
            root.mkdirs();
        }

        try (FileOutputStream fo = new FileOutputStream(file)) {
            fo.write(buffer);
            fo.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        status = setAsRingtoneOrNotification(file, RingtoneManager.TYPE_NOTIFICATION);

        if (status) {
            showFullScreenAd(soundTitle + " " + getString(R.string.setasnotification), CurrentRingtoneType);
        } else {
            Toast.makeText(hostActivity, "Storage error, no external storage found, try again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registers the file with MediaStore and makes it the system default for CurrentRingtoneType, a
     * RingtoneManager TYPE_* value. It returns false if write-settings was revoked meanwhile, in
     * which case the settings screen is opened, and on any insert or copy failure.
     */
    private boolean setAsRingtoneOrNotification(File file, int CurrentRingtoneType) {
        // If write settings was revoked since the last check, the settings screen opens from the
        // application context and the call reports failure.
        Context context = hostActivity.getApplicationContext();

        if (!Settings.System.canWrite(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
            return false;
        }

        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.TITLE, soundTitle);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, soundTitle);

        // Only TYPE_RINGTONE and TYPE_NOTIFICATION get an IS_* flag and, below, a relative folder;
        // any other type is inserted without either.
        if (RingtoneManager.TYPE_RINGTONE == CurrentRingtoneType) {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        } else if (RingtoneManager.TYPE_NOTIFICATION == CurrentRingtoneType) {
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        }

        Uri uri = null;

        try {
            // From Q on, the row is inserted first and the bytes are then streamed into
            // MediaStore's own file. No earlier row is deleted on this path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");

                if (RingtoneManager.TYPE_RINGTONE == CurrentRingtoneType) {
                    // Example: the file lands in Ringtones/<app_name_in_english>, or in
                    // Notifications/<app_name_in_english> for the notification type.
                    values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES + '/' + context.getString(R.string.app_name_in_english));
                } else if (RingtoneManager.TYPE_NOTIFICATION == CurrentRingtoneType) {
                    values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_NOTIFICATIONS + '/' + context.getString(R.string.app_name_in_english));
                }

                uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

                if (uri == null) {
                    return false;
                }

                try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
                    if (outputStream == null) {
                        return false;
                    }
                    // The file is read back in full into one array, with its length narrowed to
                    // int, and written in a single call.
                    int size = (int) file.length();
                    byte[] bytes = new byte[size];
                    try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
                        buf.read(bytes, 0, bytes.length);
                    }
                    outputStream.write(bytes);
                    outputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else {

                // Before Q, the row points at the app's own copy through the DATA column, so no
                // bytes are copied into MediaStore.
                String absolutePath = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                values.put(MediaStore.MediaColumns.DATA, absolutePath);

                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

                // Any existing row for the same path is deleted first, so saving the same title
                // again replaces its entry rather than adding a second one.
                context.getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{absolutePath});

                uri = context.getContentResolver().insert(contentUri, values);

                if (uri == null) {
                    return false;
                }
            }

            // Runs for both branches and makes the new URI the system default for the given
            // RingtoneManager type. Any exception in the block reports failure.
            RingtoneManager.setActualDefaultRingtoneUri(context, CurrentRingtoneType, uri);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Follows the same copy steps as saveasring, but hands the copy to setAsAlarm and uses its own
     * failure text for both the missing-storage and failed-registration cases.
     */
    public void saveasalarm(int theSound) {
        int CurrentRingtoneType = RingtoneManager.TYPE_ALARM;
        boolean status;
        InputStream ins;
        byte[] buffer;

        Context context = hostActivity.getApplicationContext();

        ins = context.getResources().openRawResource(theSound);
        try {
            buffer = new byte[ins.available()];
            ins.read(buffer);
            ins.close();
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        File root = context.getExternalFilesDir(null);

        if (root == null) {
            Toast.makeText(hostActivity, "Unknown alarm error, please report : code 4", Toast.LENGTH_SHORT).show();
            return;
        }

        File dir = new File(root.getAbsolutePath() + "/");

        File file = new File(dir, soundTitle + ".mp3");

        if (!root.exists()) {
            root.mkdirs();
        }

        try (FileOutputStream fo = new FileOutputStream(file)) {
            fo.write(buffer);
            fo.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        status = setAsAlarm(file, RingtoneManager.TYPE_ALARM);

        if (status) {
            showFullScreenAd(soundTitle + " " + getString(R.string.setasalarm), CurrentRingtoneType);
        } else {
            Toast.makeText(hostActivity, "Unknown alarm error, please report : code 4", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works like setAsRingtoneOrNotification but always flags the row IS_ALARM and, from Q on,
     * places it under Alarms/<app_name_in_english>. The type argument only reaches
     * setActualDefaultRingtoneUri.
     */
    private boolean setAsAlarm(File file, int CurrentRingtoneType) {
        Context context = hostActivity.getApplicationContext();

        if (!Settings.System.canWrite(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, soundTitle);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, soundTitle);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);

        Uri uri = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
                values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_ALARMS + '/' + context.getString(R.string.app_name_in_english));
                uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

                if (uri == null) {
                    return false;
                }

                try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
                    if (outputStream == null) {
                        return false;
                    }
                    int size = (int) file.length();
                    byte[] bytes = new byte[size];
                    try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
                        buf.read(bytes, 0, bytes.length);
                    }
                    outputStream.write(bytes);
                    outputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                String absolutePath = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                values.put(MediaStore.MediaColumns.DATA, absolutePath);

                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

                context.getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{absolutePath});

                uri = context.getContentResolver().insert(contentUri, values);

                if (uri == null) {
                    return false;
                }
            }

            RingtoneManager.setActualDefaultRingtoneUri(context, CurrentRingtoneType, uri);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Asks MainActivity to show a full-screen ad, then shows the save dialog with the message. The
     * boolean passed to the dialog is true exactly when showFullScreenAd reported false. Nothing
     * happens while detached.
     */
    private void showFullScreenAd(String message, Integer CurrentRingtoneType) {
        if (getActivity() == null) {
            return;
        }

        boolean success = ((MainActivity) getActivity()).showFullScreenAd();
        if (success) {
            ((MainActivity) getActivity()).showSaveSettingsDialog(message, false);
        } else {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showSaveSettingsDialog(message, true);
            }
        }
    }


    /**
     * Copies the raw sound exactly as the other save methods do, then hands it to SetAsContact. A
     * failure while reading the raw resource returns without a message or log.
     */
    public void saveascontact(int theSound) {
        InputStream ins = hostActivity.getBaseContext().getResources().openRawResource(theSound);
        byte[] buffer;

        try {
            buffer = new byte[ins.available()];
            ins.read(buffer);
            ins.close();
        } catch (IOException e1) {
            return;
        }

        File root = hostActivity.getApplicationContext().getExternalFilesDir(null);

        if (root == null) {
            Toast.makeText(hostActivity, "Contact Failed, external storage not found", Toast.LENGTH_SHORT).show();
            return;
        }

        File dir = new File(root.getAbsolutePath() + "/");

        File file = new File(dir, soundTitle + ".mp3");

        // Creates the target directory when it is missing; the other save methods check the root
        // directory instead.
        if (!new File(dir.getAbsolutePath()).exists()) {
            new File(dir.getAbsolutePath()).mkdirs();
        }

        try (FileOutputStream fo = new FileOutputStream(file)) {
            fo.write(buffer);
            fo.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        boolean success = SetAsContact(file, RingtoneManager.TYPE_RINGTONE);

        if (!success) {
            Toast.makeText(hostActivity, "Contact Failed, try again, try reinstalling app if this message continues", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registers the copy in MediaStore as a ringtone without changing the system default. It then
     * starts ChooseContactActivity in the package named by R.string.package_url with ACTION_EDIT
     * and the new URI, and reports true once that activity starts without throwing.
     */
    private boolean SetAsContact(File file, int CurrentRingtoneType) {
        Context context = hostActivity.getApplicationContext();

        if (!Settings.System.canWrite(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, soundTitle);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, soundTitle);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

        Uri newUri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES + '/' + getString(R.string.app_name_in_english));
            newUri = hostActivity.getApplicationContext().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            // From Q on, the bytes are streamed into the newly inserted MediaStore entry. Any
            // exception here, including one from the insert result, reports failure.
            try (OutputStream outputStream = hostActivity.getApplicationContext().getContentResolver().openOutputStream(newUri)) {
                int size = (int) file.length();
                byte[] bytes = new byte[size];
                try {
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                    outputStream.write(bytes);
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        } else {
            String absolutePath = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.MediaColumns.DATA, absolutePath);

            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

            // Before Q, an earlier row for the same path is deleted before the insert, as in the
            // other registration methods.
            hostActivity.getApplicationContext().getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{absolutePath});

            newUri = hostActivity.getApplicationContext().getContentResolver().insert(contentUri, values);
        }

        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, newUri);
            // The explicit component is built from the package string plus
            // ".ChooseContactActivity". A failure to start it, such as a missing activity, is
            // caught and reported as failure.
            intent.setClassName(getString(R.string.package_url), getString(R.string.package_url) + ".ChooseContactActivity");
            startActivity(intent);
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each resume reloads the favourites and syncs the toggle with the stored flag, so changes
     * saved while the fragment was paused become visible.
     */
    @Override
    public void onResume() {
        refreshAdapter();

        refreshLoopButton();

        super.onResume();
    }

    /**
     * Brings the toggle in line with the stored flag. It touches the button only when the two
     * differ, because setChecked with an unchanged value would not call the listener and would
     * leave refreshingToggle raised.
     */
    private void refreshLoopButton() {
        SharedPreferences prefs = hostActivity.getSharedPreferences("shared preferences", Context.MODE_PRIVATE);
        boolean usingLooping = prefs.getBoolean("looping", false);

        if (usingLooping) {
            if (!toggle.isChecked()) {
                // The flag is raised before setChecked so that the listener, which runs inside
                // that call, ignores this change.
                refreshingToggle = true;
                toggle.setChecked(true);
                useLooping = true;
            }
        } else {
            if (!usingLooping) {
                if (toggle.isChecked()) {
                    refreshingToggle = true;
                    toggle.setChecked(false);
                    useLooping = false;
                }
            }
        }
    }

    /**
     * Closes the action menu if one was shown; an exception from dismiss is logged and ignored.
     */
    public void dismissThePopUp() {
        if (popup != null) {
            try {
                popup.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Leaving the fragment pauses playback, closes any open menu and clears the edit-mode flag, so
     * the next edit-button press turns edit mode on.
     */
    @Override
    public void onPause() {
        MyMediaPlayer.getInstance(hostActivity).pauseSound();

        if (popup != null) {

            try {
                popup.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        isEditModeOn = false;
        super.onPause();
    }

}
