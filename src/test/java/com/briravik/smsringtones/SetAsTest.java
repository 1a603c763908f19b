/*
 * Robolectric tests that drive the save-as dialog opened from a sound row and check what each
 * choice leaves behind: the copied file, the MediaStore row and its flags, the system default in
 * Settings.System, the confirmation dialog, and for contacts the picker and the contact's custom
 * ringtone. Each test starts the app through the AppHost rule, taps a view found in what
 * openSaveAs returns, answers any permission prompt the activity raised, then idles again so the
 * queued work runs. Three static helpers read the results back: a stream's bytes, one column of
 * the first row behind a URI, and the latest dialog's message text.
 */
package com.briravik.smsringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetAsTest {
    /**
     * A fresh AppHost per test; every test here reaches the app and its time only through it.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Both contact permissions in the order the activity is expected to request them;
     * assertArrayEquals compares order, so the request must list WRITE before READ.
     */
    private static final String[] CONTACTS = {Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS};

    /**
     * Reads the stream to its end and closes it even when the read throws, so callers can pass a
     * freshly opened stream inline.
     */
    static byte[] bytes(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /**
     * Returns the named column of the first row as a string, or null when the query yields no
     * rows; the cursor is closed by try-with-resources.
     */
    static String column(ContentResolver resolver, Uri uri, String column) {
        try (Cursor row = resolver.query(uri, new String[]{column}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    /**
     * Needs a dialog to have been shown; the confirmation text is read from the standard
     * android.R.id.message view.
     */
    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenSavesTheSoundAsTheDefault() throws IOException {
        MainActivity main = host.startApp();
        ContentResolver resolver = main.getContentResolver();
        String title = main.getString(R.string.sound1);
        // Position 0 is the first sound, titled by R.string.sound1, and that title also names the
        // saved file.
        host.openSaveAs(main, 0).findViewById(R.id.ringtone_layout).performClick();
        host.idle();

        // Without the write-settings permission the activity first sends the user to the
        // manage-write-settings screen for this package.
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.intent.getAction());
        assertEquals("package:" + main.getPackageName(), ask.intent.getDataString());
        // The permission is granted before the result arrives, yet the result code is
        // RESULT_CANCELED, so passing depends on the activity checking the permission on return
        // rather than trusting the code.
        host.allowWriteSettings(true);
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        host.idle();

        // The raw resource and the copy under getExternalFilesDir must match byte for byte; the
        // file name is the title plus .mp3.
        byte[] sound = bytes(main.getResources().openRawResource(R.raw.sound1));
        assertArrayEquals(sound, bytes(new java.io.FileInputStream(
                new File(main.getExternalFilesDir(null), title + ".mp3"))));
        // RINGTONE must now hold a MediaStore URI whose row has the title, IS_RINGTONE of 1, a
        // relative path of Ringtones/ plus the English app name, and the same bytes as the
        // resource.
        Uri ringtone = Uri.parse(Settings.System.getString(resolver, Settings.System.RINGTONE));
        assertEquals(title, column(resolver, ringtone, MediaStore.MediaColumns.TITLE));
        assertEquals("1", column(resolver, ringtone, MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals("Ringtones/" + main.getString(R.string.app_name_in_english),
                column(resolver, ringtone, MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(sound, bytes(resolver.openInputStream(ringtone)));
        // The message is the title, one space, then the setasringtone text.
        assertEquals(title + " " + main.getString(R.string.setasringtone), dialogMessage());
    }

    @Test
    public void notificationAndAlarmBecomeTheirTypesDefaults() {
        MainActivity main = host.startApp();
        ContentResolver resolver = main.getContentResolver();
        // Allowed up front, so no settings screen opens and each tap saves directly; positions 1
        // and 2 map to sound2 and sound3.
        host.allowWriteSettings(true);

        host.openSaveAs(main, 1).findViewById(R.id.notification_view).performClick();
        host.idle();
        // Each type has its own Settings key, MediaStore flag and folder: NOTIFICATION_SOUND,
        // IS_NOTIFICATION and Notifications/ here; ALARM_ALERT, IS_ALARM and Alarms/ below.
        Uri notification = Uri.parse(Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
        assertEquals("1", column(resolver, notification, MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals("Notifications/" + main.getString(R.string.app_name_in_english),
                column(resolver, notification, MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(main.getString(R.string.sound2) + " " + main.getString(R.string.setasnotification), dialogMessage());

        host.openSaveAs(main, 2).findViewById(R.id.alarm_view).performClick();
        host.idle();
        Uri alarm = Uri.parse(Settings.System.getString(resolver, Settings.System.ALARM_ALERT));
        assertEquals(main.getString(R.string.sound3), column(resolver, alarm, MediaStore.MediaColumns.TITLE));
        assertEquals("1", column(resolver, alarm, MediaStore.Audio.Media.IS_ALARM));
        assertEquals("Alarms/" + main.getString(R.string.app_name_in_english),
                column(resolver, alarm, MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(main.getString(R.string.sound3) + " " + main.getString(R.string.setasalarm), dialogMessage());
    }

    /**
     * Covers both refusal paths: returning from the settings screen without the permission, and a
     * denied contacts request.
     */
    @Test
    public void aRefusedPermissionSavesNothingAndAsksToTryAgain() {
        MainActivity main = host.startApp();
        host.openSaveAs(main, 0).findViewById(R.id.ringtone_layout).performClick();
        host.idle();
        // Delivered without allowWriteSettings, so the permission is still missing when the result
        // arrives.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        host.idle();
        assertEquals(main.getString(R.string.pleasetryagainandallow), ShadowToast.getTextOfLatestToast());
        // The ringtone key stays unset, so nothing was made the default.
        assertNull(Settings.System.getString(main.getContentResolver(), Settings.System.RINGTONE));

        // Write-settings is now allowed, so the contact tap reaches the contacts request, which is
        // then denied for both permissions.
        host.allowWriteSettings(true);
        host.openSaveAs(main, 0).findViewById(R.id.contact_view).performClick();
        host.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(CONTACTS, request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, CONTACTS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        host.idle();
        assertEquals(main.getString(R.string.pleasetryagainandallow), ShadowToast.getTextOfLatestToast());
        // With contacts denied, sound1 is not copied, so the contact flow saves nothing until its
        // permissions are granted.
        assertFalse(new File(main.getExternalFilesDir(null), main.getString(R.string.sound1) + ".mp3").exists());
    }

    @Test
    public void contactAsksForContactsThenSavesAndOpensTheContactPicker() {
        MainActivity main = host.startApp();
        host.allowWriteSettings(true);
        // Position 4 is the fifth sound, titled by sound5.
        host.openSaveAs(main, 4).findViewById(R.id.contact_view).performClick();
        host.idle();

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Granted in the shadow before the callback runs, so any permission check the activity
        // makes afterwards agrees with the grant results passed in.
        shadowOf(main.getApplication()).grantPermissions(CONTACTS);
        main.onRequestPermissionsResult(request.requestCode, CONTACTS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        host.idle();

        // The picker is started with ACTION_EDIT on ChooseContactActivity, carrying as data the
        // MediaStore URI of the saved sound, flagged as a ringtone.
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, picker.getAction());
        assertEquals(ChooseContactActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(main.getString(R.string.sound5),
                column(main.getContentResolver(), picker.getData(), MediaStore.MediaColumns.TITLE));
        assertEquals("1", column(main.getContentResolver(), picker.getData(), MediaStore.Audio.Media.IS_RINGTONE));
    }

    /**
     * Inserts a contact through the app's resolver with the given name, starred flag and custom
     * ringtone, which may be null, and returns its URI for reading back.
     */
    private Uri addContact(String name, int starred, String ringtone) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        values.put(ContactsContract.Contacts.STARRED, starred);
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtone);
        return host.app().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
    }

    /**
     * From a row's gear icon to the contact picker, all permissions given; the user may take some
     * back before the picker opens.
     */
    private ChooseContactActivity openPicker(MainActivity main, String... revoked) {
        // Everything is granted before the tap so the contact flow runs through without prompts.
        host.allowWriteSettings(true);
        shadowOf(main.getApplication()).grantPermissions(CONTACTS);
        host.openSaveAs(main, 0).findViewById(R.id.contact_view).performClick();
        host.idle();
        // Revoked after the tap but before the picker starts, so only the picker runs without
        // them; with no arguments nothing is denied.
        shadowOf(main.getApplication()).denyPermissions(revoked);
        // The cast requires the next started activity to be the picker.
        return (ChooseContactActivity) host.startNext(main);
    }

    @Test
    public void thePickedContactGetsTheSoundAsItsRingtone() {
        // Bo is starred and already has a custom ringtone; Dana has neither, so her row hides the
        // ringtone icon.
        addContact("Dana", 0, null);
        Uri bo = addContact("Bo", 1, "content://media/external/audio/media/9");
        MainActivity main = host.startApp();
        ChooseContactActivity picker = openPicker(main);
        ListView list = picker.getListView();
        assertEquals(2, list.getCount());
        TextView first = list.getChildAt(0).findViewById(R.id.row_display_name);
        assertEquals("Bo", first.getText().toString());
        assertTrue(list.getChildAt(0).findViewById(R.id.row_starred).isShown());
        assertFalse(list.getChildAt(1).findViewById(R.id.row_ringtone).isShown());

        // Clicking Bo's row replaces his ringtone URI with the URI of the saved sound1 row, shows
        // success followed by the name, and finishes the picker.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        host.idle();
        String ringtone = column(picker.getContentResolver(), bo, ContactsContract.Contacts.CUSTOM_RINGTONE);
        assertEquals(main.getString(R.string.sound1),
                column(picker.getContentResolver(), Uri.parse(ringtone), MediaStore.MediaColumns.TITLE));
        assertEquals(main.getString(R.string.success) + " Bo", dialogMessage());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void theSearchBoxFiltersByNameAndAStaleRowShowsTheError() {
        addContact("Dana", 0, null);
        addContact("Andy", 0, null);
        addContact("Bo", 0, null);
        ChooseContactActivity picker = openPicker(host.startApp());
        ListView list = picker.getListView();

        ((TextView) picker.findViewById(R.id.search_filter)).setText("an");
        host.idle();
        assertEquals(2, list.getCount());

        // Position 2 is past the two remaining rows (0 and 1) and the view is null, so the click
        // must end in the default error toast with the picker left open.
        list.performItemClick(null, 2, 0);
        assertEquals(picker.getString(R.string.default_error), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
    }

    @Test
    public void withoutContactsAccessThePickerShowsTheErrorAndTypingIsHarmless() {
        addContact("Dana", 0, null);
        // With READ_CONTACTS revoked the contacts cannot be loaded, so the picker toasts the
        // default error on start.
        ChooseContactActivity picker = openPicker(host.startApp(), Manifest.permission.READ_CONTACTS);
        assertEquals(picker.getString(R.string.default_error), ShadowToast.getTextOfLatestToast());

        ((TextView) picker.findViewById(R.id.search_filter)).setText("an");
        host.idle();
        // Filtering afterwards must not throw and leaves the list empty.
        assertEquals(0, picker.getListView().getCount());
    }
}
