/*
 * Robolectric tests for the buttons on the settings pages, checking the intent each tap starts.
 * tap clicks a button in a page and takes the next started activity from the shadow, null when
 * none was started. The first test expects store links aimed at the store package and
 * chooser-wrapped URLs for contact and privacy; the second registers only an https browser and
 * checks the web fallback and the toast shown when no activity takes the link.
 */
package com.briravik.smsringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Clicks the button, then takes and consumes the next started intent, or null if the click
     * started nothing.
     */
    private Intent tap(MainActivity main, View page, int button) {
        page.findViewById(button).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void rateBannersContactAndPrivacyOpenTheirPages() {
        MainActivity main = host.startApp();
        Fragment settings = host.showTab(main, 2);
        View page = settings.requireView();

        Intent rate = tap(main, page, R.id.angry_btn);
        assertEquals("market://details?id=" + main.getString(R.string.package_url), rate.getDataString());
        // Setting the package means the rate link resolves only to the store app.
        assertEquals("com.android.vending", rate.getPackage());
        assertEquals("http://play.google.com/store/apps/developer?id=" + main.getString(R.string.publisher),
                tap(main, page, R.id.banner1).getDataString());
        assertEquals("market://details?id=" + main.getString(R.string.app6_id),
                tap(main, page, R.id.banner6).getDataString());

        Intent contact = tap(main, page, R.id.contact_us_btn);
        assertEquals(Intent.ACTION_CHOOSER, contact.getAction());
        // Contact and privacy come wrapped in a chooser; the real link is the inner EXTRA_INTENT.
        assertEquals(main.getString(R.string.contact_us_url),
                contact.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());
        Intent privacy = tap(main, page, R.id.privacy_policy_btn);
        assertEquals(main.getString(R.string.privacy_url),
                privacy.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());
    }

    @Test
    public void withoutAStoreTheBrowserOpensTheListingAndWithoutEitherAToastSaysSo() {
        MainActivity main = host.startApp();
        View page = host.showTab(main, 5).requireView();
        // With checkActivities on, starting an intent no registered activity resolves fails, which
        // is how a missing store and browser are modelled.
        shadowOf(main.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        // The browser takes only VIEW intents in the default category with an https scheme.
        web.addDataScheme("https");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, web);

        assertEquals("https://play.google.com/store/apps/details?id=" + main.getString(R.string.app2_id),
                tap(main, page, R.id.banner2).getDataString());

        // No activity resolves banner1's link or any fallback it tries, so nothing starts and the
        // toast says so.
        assertNull(tap(main, page, R.id.banner1));
        assertEquals(main.getString(R.string.no_google_play_or_browser), ShadowToast.getTextOfLatestToast());
    }
}
