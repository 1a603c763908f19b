/*
 * Exercises the Favorites page (tab 1). Favorites are first added through All sounds' save-as
 * dialog, then the grid's cards are played, removed in edit mode, or handled through the
 * long-press popup. The stored "favorite list" string is the state that removal and re-adding are
 * checked against. The ringtone choice is checked against the system setting and the host's media
 * table.
 */
package com.briravik.smsringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    @Rule
    public final AppHost host = new AppHost();

    /** Adds the rows' sounds as favorites on All sounds, then opens the Favorites tab. */
    private RecyclerView favorites(MainActivity main, int... rows) {
        // Rows are added in the given order, which sets the grid order. For example, rows 0 and 2
        // put sound1 at position 0 and sound3 at position 1.
        for (int row : rows) {
            host.openSaveAs(main, row).findViewById(R.id.btn_favorite).performClick();
            host.idle();
        }
        host.showTab(main, 1);
        RecyclerView grid = main.findViewById(R.id.recyclerview_id);
        return grid;
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out. The tests
     * only use the first couple of cards, which are on screen.
     */
    private static View card(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Gives the raw stored favorites string, or "" when nothing was ever saved.
     */
    private static String stored(MainActivity main) {
        return main.getSharedPreferences("shared preferences", Context.MODE_PRIVATE).getString("favorite list", "");
    }

    @Test
    public void aCardPlaysOnceOrRepeatedAfterTheLoopingPreference() {
        MainActivity main = host.startApp();
        RecyclerView grid = favorites(main, 0, 2);
        // With favorites present, the column count equals the spancount resource and the
        // empty-list text is GONE.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(main.getResources().getInteger(R.integer.spancount),
                ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(main.getString(R.string.sound3),
                ((TextView) card(grid, 1).findViewById(R.id.sound_title_id)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.no_favorites_text).getVisibility());

        card(grid, 1).findViewById(R.id.sound_xml_button_id).performClick();
        assertEquals("sound3", host.lastSound());
        // The looping flag starts false, so a card plays once.
        assertFalse(host.lastLoops());

        // Both All sounds and Favorites use the ids toggle and stopBtn. Searching from the grid's
        // parent keeps the lookup on the Favorites page.
        View favoritesPage = (View) grid.getParent();
        // As on All sounds, the toggle stores looping true, toasts and stops what plays. The next
        // card played then loops.
        favoritesPage.findViewById(R.id.toggle).performClick();
        assertTrue(main.getSharedPreferences("shared preferences", Context.MODE_PRIVATE).getBoolean("looping", false));
        assertEquals(main.getString(R.string.looping_enabled), ShadowToast.getTextOfLatestToast());
        assertFalse(host.lastPlays());

        card(grid, 0).findViewById(R.id.sound_xml_button_id).performClick();
        assertEquals("sound1", host.lastSound());
        assertTrue(host.lastLoops());
        favoritesPage.findViewById(R.id.stopBtn).performClick();
        assertFalse(host.lastPlays());
    }

    @Test
    public void withNoFavoritesTheGridIsEmptyAndSaysSo() {
        MainActivity main = host.startApp();
        // With no rows given, nothing is added: the adapter is empty and the no-favorites text
        // shows.
        RecyclerView grid = favorites(main);
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_favorites_text).getVisibility());
    }

    @Test
    public void editModeRemovesAFavoriteFromTheGridAndTheStoredList() {
        MainActivity main = host.startApp();
        RecyclerView grid = favorites(main, 0, 1);
        ((View) grid.getParent()).findViewById(R.id.help).performClick();
        host.idle();
        host.idle(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, card(grid, 1).findViewById(R.id.remove_btn).getVisibility());

        // Removing card 0 takes sound1 out of both the adapter and the stored string, while sound2
        // stays.
        card(grid, 0).findViewById(R.id.remove_btn).performClick();
        host.idle();
        assertEquals(1, grid.getAdapter().getItemCount());
        assertFalse(stored(main).contains("\"sound1\""));
        assertTrue(stored(main).contains("\"sound2\""));

        // Removed, the sound can be added again.
        host.openSaveAs(main, 0).findViewById(R.id.btn_favorite).performClick();
        assertTrue(stored(main).contains("\"sound1\""));
    }

    /**
     * Sends DOWN at the card's center, lets one second pass so that Android's long-press timeout
     * elapses and the long press fires, then sends UP. The card's left and top are already in the
     * grid's coordinates, which is where the events go.
     */
    private void longPress(RecyclerView grid, View card) {
        long down = SystemClock.uptimeMillis();
        float x = card.getLeft() + card.getWidth() / 2f;
        float y = card.getTop() + card.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        host.idle(Duration.ofSeconds(1));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.idle();
    }

    @Test
    public void aLongPressOffersTheSaveChoicesAndRemove() {
        MainActivity main = host.startApp();
        RecyclerView grid = favorites(main, 3);
        // Granting write-settings lets the popup's ringtone choice change the system setting. The
        // player count is saved to show that the long press starts no sound.
        host.allowWriteSettings(true);
        int players = host.players.size();

        longPress(grid, card(grid, 0));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Five menu entries, and no new player. RecyclerItemClickListener takes the rest of the
        // gesture after a long press, so the UP is not treated as a play tap.
        assertEquals(5, popup.getMenu().size());
        assertEquals(players, host.players.size());
        View banner = main.findViewById(R.id.ad_view_container);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        // Calls the popup's click listener directly with the ringtone item. The RINGTONE setting
        // must then point at a media row whose title is sound4's, and the dialog must confirm it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.setringtone));
        host.idle();
        Uri ringtone = Uri.parse(Settings.System.getString(main.getContentResolver(), Settings.System.RINGTONE));
        assertEquals(main.getString(R.string.sound4),
                SetAsTest.column(main.getContentResolver(), ringtone, MediaStore.MediaColumns.TITLE));
        assertEquals(main.getString(R.string.sound4) + " " + main.getString(R.string.setasringtone),
                SetAsTest.dialogMessage());

        longPress(grid, card(grid, 0));
        popup = ShadowPopupMenu.getLatestPopupMenu();
        // The remove entry does not delete at once. It turns on edit mode, showing the card's
        // remove button. With the popup gone, the banner is visible again.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.removefav));
        host.idle();
        host.idle(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, card(grid, 0).findViewById(R.id.remove_btn).getVisibility());
        assertEquals(View.VISIBLE, banner.getVisibility());
    }
}
