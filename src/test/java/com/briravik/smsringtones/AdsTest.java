/*
 * Checks, under Robolectric, which ad units the app loads at start and in what order, and that the
 * banner container hides while a save-as dialog is open. Each test starts the app through AppHost,
 * which runs the splash and then the MainActivity it opens.
 */
package com.briravik.smsringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Reads every log entry under the "Ads" tag in logging order and keeps only the text after
     * each message's last space. For example, a message "load unit abc" yields "abc".
     */
    private static List<String> adLoads() {
        return ShadowLog.getLogsForTag("Ads").stream()
                .map(log -> log.msg.substring(log.msg.lastIndexOf(' ') + 1))
                .collect(Collectors.toList());
    }

    @Test
    public void bannerAndAppOpenAdsTryTheirThreeUnitsInTurnAndNoInterstitialLoads() throws Exception {
        MainActivity main = host.startApp();
        // Ad loads arrive from the app's own threads, so the test polls until at least six entries
        // exist rather than idling once.
        host.await(() -> adLoads().size() >= 6);
        // Lets 31 more seconds pass. A load scheduled in that time would add an entry and break
        // the exact list comparison below.
        host.idle(Duration.ofSeconds(31));

        // The list must match exactly: three app-open units, then three banner units. Any
        // interstitial load would add an entry and fail this.
        assertEquals(List.of(main.getString(R.string.appopen1), main.getString(R.string.appopen2),
                main.getString(R.string.appopen3), main.getString(R.string.admob_banner_1),
                main.getString(R.string.admob_banner_2), main.getString(R.string.admob_banner_3)), adLoads());
        ViewGroup container = main.findViewById(R.id.ad_view_container);
        assertTrue(container.getChildAt(0) instanceof AdView);
    }

    @Test
    public void theBannerHidesWhileTheSaveAsDialogIsOpen() {
        MainActivity main = host.startApp();
        View container = main.findViewById(R.id.ad_view_container);
        assertEquals(View.VISIBLE, container.getVisibility());

        Dialog saveAs = host.openSaveAs(main, 0);
        // INVISIBLE rather than GONE, so the banner keeps its space in the layout. After txtclose
        // the looper must idle before visibility returns.
        assertEquals(View.INVISIBLE, container.getVisibility());
        saveAs.findViewById(R.id.txtclose).performClick();
        host.idle();
        assertEquals(View.VISIBLE, container.getVisibility());
    }
}
