/*
 * Robolectric tests of the splash screen's hand-off to MainActivity under three setups: the plain
 * timer, an app-open ad shown recently, and consent gathered with ads not allowed. Each launches
 * the splash through AppHost, moves time forward and inspects the activities the splash started.
 * The last one swaps the consent manager's ConsentInformation by reflection and resets its
 * singleton afterwards.
 */
package com.briravik.smsringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void splashOpensMainActivityOnceAfterItsTimer() {
        Activity splash = host.launchSplash();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loadingText).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.appIcon).getVisibility());

        // At 7 s nothing has started, and by 9 s MainActivity has, so the timer fires between the
        // two.
        host.idle(Duration.ofSeconds(7));
        assertNull(shadowOf(splash).peekNextStartedActivity());

        host.idle(Duration.ofSeconds(2));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // NEW_TASK with CLEAR_TASK leaves MainActivity in a new task with the splash cleared from
        // it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.loadingText).getVisibility());

        // Ten further seconds start nothing more, so the hand-off happens once.
        host.idle(Duration.ofSeconds(10));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void withNoAppOpenAdPlannedMainActivityOpensWhenTheAdsSdkIsReady() throws Exception {
        // An app-open ad was shown ten minutes ago, under the 180 minutes between two.
        host.app().getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit()
                .putLong("lastShown", System.currentTimeMillis() - 10 * 60_000).commit();
        Activity splash = host.launchSplash();

        // Waits on the condition rather than a set delay, since the start follows the ads SDK
        // reporting ready.
        host.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // The timer firing later must not start MainActivity a second time.
        host.idle(Duration.ofSeconds(9));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** A user in a consent region who gave no consent: gathering ends, and ads may not be requested. */
    private static class NoConsent implements ConsentInformation {
        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            // Success is reported at once inside the call, so consent gathering ends immediately.
            onSuccess.onConsentInfoUpdateSuccess();
        }

        @Override
        public boolean canRequestAds() {
            // False keeps the splash from requesting ads, so the timer is what starts
            // MainActivity.
            return false;
        }

        @Override
        public int getConsentStatus() {
            return ConsentStatus.REQUIRED;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return PrivacyOptionsRequirementStatus.REQUIRED;
        }
    }

    @Test
    public void withConsentGatheredButNoAdsAllowedMainActivityOpensAfterTheTimer() throws Exception {
        // The private field of the shared instance is replaced before the launch, so the splash
        // sees NoConsent.
        Field information = GoogleMobileAdsConsentManager.class.getDeclaredField("consentInformation");
        information.setAccessible(true);
        information.set(GoogleMobileAdsConsentManager.getInstance(host.app()), new NoConsent());
        try {
            Activity splash = host.launchSplash();
            host.idle(Duration.ofSeconds(9));
            Intent main = shadowOf(splash).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        } finally {
            // Resets the static singleton so the swapped-in NoConsent is not kept for later tests.
            Field instance = GoogleMobileAdsConsentManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
