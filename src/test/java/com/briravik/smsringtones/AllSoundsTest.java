/*
 * Drives the All sounds page (tab 0): playing a row by tapping it or its thumbnail, stopping with
 * a second tap or the stop button, the loop toggle and its stored flag, the help dialog, and
 * adding a favorite through the save-as dialog. What plays is read from the last MediaPlayer that
 * AppHost recorded.
 */
package com.briravik.smsringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AllSoundsTest {
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Returns the page's ListView. Callers index it with getChildAt, which counts visible
     * children, so indexes equal adapter rows only while the list sits at its top.
     */
    private ListView list(MainActivity main) {
        Fragment allSounds = host.showTab(main, 0);
        return allSounds.requireView().findViewById(R.id.listView);
    }

    /**
     * Gives the drawable resource id that Robolectric recorded for a row's thumbnail, so it can be
     * compared with R.drawable ids.
     */
    private int imageOf(ListView list, int row) {
        ImageView thumb = list.getChildAt(row).findViewById(R.id.thumb);
        return shadowOf(thumb.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aTapPlaysTheRowsSoundAndASecondTapOrStopEndsIt() {
        MainActivity main = host.startApp();
        ListView list = list(main);
        // Row indexes run one below the numbers in the names. For example, row 1 shows sound2 with
        // button_2, and row 3 plays sound4.
        assertEquals(60, list.getAdapter().getCount());
        assertEquals(main.getString(R.string.sound2),
                ((TextView) list.getChildAt(1).findViewById(R.id.itemText)).getText().toString());
        assertEquals(R.drawable.button_2, imageOf(list, 1));

        // The first tap starts the row's sound and swaps its image to the stop drawable. A second
        // tap on the same row stops it and puts back the row's own image.
        list.getChildAt(1).performClick();
        host.idle();
        assertEquals("sound2", host.lastSound());
        assertTrue(host.lastPlays());
        assertEquals(R.drawable.stop, imageOf(list, 1));

        list.getChildAt(1).performClick();
        host.idle();
        assertFalse(host.lastPlays());
        assertEquals(R.drawable.button_2, imageOf(list, 1));

        // A tap on the thumbnail plays too. The shared stopBtn then ends playback and also
        // restores row 3's image.
        list.getChildAt(3).findViewById(R.id.thumb).performClick();
        host.idle();
        assertEquals("sound4", host.lastSound());
        main.findViewById(R.id.stopBtn).performClick();
        host.idle();
        assertFalse(host.lastPlays());
        assertEquals(R.drawable.button_4, imageOf(list, 3));
    }

    @Test
    public void theLoopToggleFlipsTheStoredPreferenceAndStopsWhatPlays() {
        MainActivity main = host.startApp();
        ListView list = list(main);
        // The app keeps its settings in the preferences file named "shared preferences". The
        // "looping" flag is read from there.
        SharedPreferences prefs = main.getSharedPreferences("shared preferences", Context.MODE_PRIVATE);
        list.getChildAt(0).performClick();
        host.idle();

        // Each toggle flips the stored flag, shows the matching toast and stops the current
        // player. The next tap creates a player whose looping follows the new flag.
        main.findViewById(R.id.toggle).performClick();
        assertTrue(prefs.getBoolean("looping", false));
        assertEquals(main.getString(R.string.looping_enabled), ShadowToast.getTextOfLatestToast());
        assertFalse(host.lastPlays());
        list.getChildAt(0).performClick();
        assertTrue(host.lastLoops());

        main.findViewById(R.id.toggle).performClick();
        assertFalse(prefs.getBoolean("looping", true));
        assertEquals(main.getString(R.string.looping_disabled), ShadowToast.getTextOfLatestToast());
        list.getChildAt(0).performClick();
        assertFalse(host.lastLoops());
    }

    @Test
    public void helpShowsTheAboutBoxWithVersionAndLinks() {
        MainActivity main = host.startApp();
        list(main);
        // The help button opens an AlertDialog. The test checks that the text starts with the
        // version line, names the company, carries two links, and has a positive button labelled
        // close.
        main.findViewById(R.id.help).performClick();

        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = about.findViewById(R.id.aboutText);
        String message = text.getText().toString();
        assertTrue(message.startsWith("Version 4.6"));
        assertTrue(message.contains(main.getString(R.string.company_name)));
        assertEquals(2, text.getUrls().length);
        assertEquals(main.getString(R.string.close), about.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void theFavoriteChoiceStoresTheSoundOnce() {
        // Row 2 is sound3. The first favorite click stores a JSON entry with FileName sound3 and
        // toasts "added". The second click only toasts "already a favorite" and leaves the stored
        // string byte for byte unchanged, so a sound is never listed twice.
        MainActivity main = host.startApp();
        String title = main.getString(R.string.sound3);

        host.openSaveAs(main, 2).findViewById(R.id.btn_favorite).performClick();
        host.idle();
        String stored = main.getSharedPreferences("shared preferences", Context.MODE_PRIVATE)
                .getString("favorite list", "");
        assertTrue(stored.contains("\"FileName\":\"sound3\""));
        assertEquals(title + " " + main.getString(R.string.added_to_favs), ShadowToast.getTextOfLatestToast());

        host.openSaveAs(main, 2).findViewById(R.id.btn_favorite).performClick();
        host.idle();
        assertEquals(title + " " + main.getString(R.string.is_already_fav), ShadowToast.getTextOfLatestToast());
        assertEquals(stored, main.getSharedPreferences("shared preferences", Context.MODE_PRIVATE)
                .getString("favorite list", ""));
    }
}
