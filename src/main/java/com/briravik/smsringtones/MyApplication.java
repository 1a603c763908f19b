/*
 * Shows full-screen app-open ads when the process comes back to the foreground, and exposes the ad
 * state to activities. The Application registers itself for activity callbacks, so it always knows
 * the most recently started activity, and for process lifecycle events, so a return to the
 * foreground can trigger a show on the main activity. An inner manager holds the single loaded ad,
 * its load and show timestamps, per-session caps and a failure count that steps through three ad
 * unit IDs. The static shouldHideBanner flag is set true before a show attempt and posted false on
 * the paths that end it.
 */
package com.briravik.smsringtones;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {

    /**
     * Set true in onStart just before a show attempt, then posted false when the ad is skipped,
     * dismissed or fails to show; postValue lets the ad callbacks update it from any thread.
     */
    public static MutableLiveData<Boolean> shouldHideBanner = new MutableLiveData<>();

    /**
     * Called when a show attempt ends without an ad, or after the ad is dismissed or fails to
     * show; it is not called when another ad is already on screen.
     */
    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    private AppOpenAdManager appOpenAdManager;
    /**
     * Last started activity, kept by onActivityStarted; onStart uses its class name to decide
     * whether to show, and it hosts the ad and the reload after an unavailable ad.
     */
    private Activity currentActivity;
    private static final String TAG = "MyApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        // Observing the process lifecycle makes onStart fire when the app as a whole moves to the
        // foreground, not once per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Created in onCreate because the manager's consent field calls getApplicationContext(),
        // and onActivityStarted reads the manager's isShowingAd.
        appOpenAdManager = new AppOpenAdManager();
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);

        // Both conditions must hold; with adShownTime still 0 at startup, the elapsed time is the
        // whole epoch value, so the first foregrounding passes the 3-minute cooldown.
        if (currentActivity.getClass().getSimpleName().startsWith("MainA")
                && hasEnoughTimePassedBtwnAppOpenAds()) {
            // Hidden before the attempt; every path in showAdIfAvailable(Activity) posts false
            // again, except a call made while an ad is already showing.
            shouldHideBanner.postValue(true);
            appOpenAdManager.showAdIfAvailable(currentActivity);
        }
    }

    /**
     * ActivityLifecycleCallback methods.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    /**
     * Freezing currentActivity while an ad is showing keeps an activity started during the ad from
     * replacing the host.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        // Track the current activity unless an ad is showing
        if (!appOpenAdManager.isShowingAd) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    /**
     * Goes through the manager's guard, so a call during a load, while a fresh ad is held, or past
     * the caps does nothing.
     */
    public void loadAd(Activity activity) {
        appOpenAdManager.loadAd(activity);
    }
    public boolean isAnAppOpenAvailableToShow() {
        return appOpenAdManager.isAdAvailable();
    }
    /**
     * Becomes true on the third consecutive load failure; nothing here sets it back to false.
     */
    public boolean anAppOpenAdFailedToLoad() {
        return appOpenAdManager.adFailedToLoad;
    }
    public boolean hasEnoughTimePassedBtwnAppOpenAds() {
        return appOpenAdManager.didEnoughTimePassBetweenAds();
    }
    public boolean isAnAppOpenAdShowing() {
        return appOpenAdManager.isShowingAd;
    }
    /**
     * Restarts the cooldown, so didEnoughTimePassBetweenAds is false for the next 3 minutes, or 5
     * once an ad has been shown.
     */
    public void UpdateAdShownTime() {
        appOpenAdManager.adShownTime = new Date().getTime();
    }
    public void showAdIfAvailable(@NonNull final Activity activity, @NonNull OnShowAdCompleteListener onShowAdCompleteListener) {
        appOpenAdManager.showAdIfAvailable(activity, onShowAdCompleteListener);
    }

    /**
     * Inner class that loads and shows app open ads.
     */
    private class AppOpenAdManager {
        /**
         * Epoch millis of the last shown ad, a failed show, or the third load failure; 0 means
         * none yet, which lets the cooldown check pass.
         */
        public long adShownTime;

        /**
         * Consecutive load failures, from 0 to 3: the count picks the next ad unit and blocks
         * loading at 3, and a successful load resets it to 0.
         */
        public int appOpenFailedTimes;
        /**
         * Used instead of the string resources only when useTestAds is true.
         */
        private static final String testAD_UNIT_ID_1 = "ca-app-pub-3940256099942544/9257395921";
        private static final String testAD_UNIT_ID_2 = "ca-app-pub-3940256099942544/9257395921";
        private static final String testAD_UNIT_ID_3 = "ca-app-pub-3940256099942544/9257395921";
        /**
         * Both are set false in the constructor and never changed here, so resource IDs are used
         * and loading stays enabled.
         */
        private boolean useTestAds;
        private boolean disableAdLoading;
        private static final String LOG_TAG = "AppOpenAdManager";
        /**
         * Checked before each reload after a show attempt; when it reports that requests are not
         * allowed, no new load starts.
         */
        private final GoogleMobileAdsConsentManager googleMobileAdsConsentManager =
                GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        private AppOpenAd appOpenAd = null;
        /**
         * Cleared in both load callbacks before any retry, so the retry is not rejected as an
         * overlapping load.
         */
        private boolean isLoadingAd = false;
        /**
         * True from just before show() until the ad is dismissed or fails to show.
         */
        private boolean isShowingAd = false;
        private boolean adFailedToLoad = false;
        private long loadTime = 0;
        /**
         * Caps of 2 shown ads and 6 load attempts; the counters are never reset here, so they last
         * as long as the Application.
         */
        private static final int MAX_APP_OPEN_ADS_PER_SESSION = 2;
        private static final int MAX_LOAD_ADS_ATTEMPTS_PER_SESSION = 6;
        private int numberOfLoadAttempts;
        private int appOpenAdCount;
        public AppOpenAdManager() {
            useTestAds = false;
            disableAdLoading = false;
            appOpenFailedTimes = 0;
            adShownTime = 0;
            appOpenAdCount = 0;
            numberOfLoadAttempts = 0;
        }

        /**
         * Load an ad.
         *
         * @param context the context of the activity that loads the ad
         */
        private void loadAd(Context context) {
            // Counted before the guard, so rejected calls also use up an attempt; one load plus
            // two failure retries already spend 3.
            numberOfLoadAttempts++;

            // Because isAdAvailable also requires the cooldown, a held ad does not block a new
            // load during the cooldown, and a successful load replaces it.
            if (numberOfLoadAttempts > MAX_LOAD_ADS_ATTEMPTS_PER_SESSION
                    || appOpenAdCount >= MAX_APP_OPEN_ADS_PER_SESSION
                    || isLoadingAd || isAdAvailable() || disableAdLoading
                    || (appOpenFailedTimes >= 3)) {
                return;
            }

            String AD_UNIT_ID = getString(R.string.appopen1);

            // A failure count of 0 picks the first unit, 1 the second and 2 the third; 3 cannot
            // reach here because the guard returned.
            if (!useTestAds) {
                if (appOpenFailedTimes == 0) {
                    AD_UNIT_ID = getString(R.string.appopen1);} else
                if (appOpenFailedTimes == 1) {
                    AD_UNIT_ID = getString(R.string.appopen2);} else
                if (appOpenFailedTimes == 2) {
                    AD_UNIT_ID = getString(R.string.appopen3);}
            } else {
                if (appOpenFailedTimes == 0) {
                    AD_UNIT_ID = testAD_UNIT_ID_1;} else
                if (appOpenFailedTimes == 1) {
                    AD_UNIT_ID = testAD_UNIT_ID_2;} else
                if (appOpenFailedTimes == 2) {
                    AD_UNIT_ID = testAD_UNIT_ID_3;}
            }

            // Set before the asynchronous load so that calls arriving before a callback are
            // rejected.
            isLoadingAd = true;
            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(
                    context,
                    AD_UNIT_ID,
                    request,
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull AppOpenAd ad) {
                            appOpenAd = ad;
                            isLoadingAd = false;
                            loadTime = (new Date()).getTime();
                            // Success resets the chain, so the next load starts again from the
                            // first unit.
                            appOpenFailedTimes = 0;
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // Each failure advances the count and retries at once with the next
                            // unit; the retry passes the guard again and uses an attempt. The
                            // third failure ends the chain and starts a cooldown.
                            if (appOpenFailedTimes == 0) {
                                appOpenFailedTimes = 1;
                                isLoadingAd = false;
                                loadAd(context);
                            } else if (appOpenFailedTimes == 1) {
                                appOpenFailedTimes = 2;
                                isLoadingAd = false;
                                loadAd(context);
                            } else {
                                appOpenFailedTimes = 3;
                                isLoadingAd = false;
                                adFailedToLoad = true;
                                UpdateAdShownTime();
                            }
                        }
                    });
        }

        /**
         * Check if ad was loaded less than n hours ago.
         *
         * @param numHours the number of hours
         */
        private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
            // Example: a difference of 14,000,000 ms against 4 × 3,600,000 = 14,400,000 gives
            // true; with loadTime 0 the difference is the full epoch value, so false.
            long dateDifference = (new Date()).getTime() - this.loadTime;
            long numMilliSecondsPerHour = 3600000;
            return (dateDifference < (numMilliSecondsPerHour * numHours));
        }

        /**
         * Measures from adShownTime, not loadTime, with a strict comparison: exactly 180,000 ms
         * after a show, with numMins 3, is still false.
         */
        private boolean wasLoadTimeMoreThanNMinsAgo(long numMins) {
            long dateDifference = (new Date()).getTime() - this.adShownTime;
            long numMilliSecondsPerMin = 60000;
            return (dateDifference > (numMilliSecondsPerMin * numMins));
        }

        /**
         * Check if ad exists and can be shown.
         */
        public boolean isAdAvailable() {
            // The cooldown term makes a loaded ad read as unavailable until enough time has passed
            // since the last show.
            return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4) && didEnoughTimePassBetweenAds();
        }

        /**
         * The cooldown is 3 minutes until an ad has actually been displayed, then 5; firstAdShown
         * is set in onAdShowedFullScreenContent.
         */
        private final int minutesBetweenAds = 3;
        private final int subsequentMinutesBetweenAds = 5;
        boolean firstAdShown = false;

        public boolean didEnoughTimePassBetweenAds() {
            if (!firstAdShown) {
                return wasLoadTimeMoreThanNMinsAgo(minutesBetweenAds);
            } else {
                return wasLoadTimeMoreThanNMinsAgo(subsequentMinutesBetweenAds);
            }
        }

        private void showAdIfAvailable(@NonNull final Activity activity) {
            // Unhide the banner once the ad flow completes.
            showAdIfAvailable(activity, () -> {
                shouldHideBanner.postValue(false);});
        }

        private void showAdIfAvailable(@NonNull final Activity activity,
                                       @NonNull OnShowAdCompleteListener onShowAdCompleteListener) {

            // When the cooldown or the cap blocks, the flow ends at once and no load is started.
            if (!didEnoughTimePassBetweenAds() || appOpenAdCount >= MAX_APP_OPEN_ADS_PER_SESSION) {
                shouldHideBanner.postValue(false);
                onShowAdCompleteListener.onShowAdComplete();
                return;
            }

            // Returns without calling the listener; the showing ad's callbacks will call it later.
            if (isShowingAd) {
                return;
            }
            // With no usable ad, the flow ends now and a load is started for a later
            // foregrounding, hosted by currentActivity rather than the passed activity.
            if (!isAdAvailable()) {
                onShowAdCompleteListener.onShowAdComplete();
                shouldHideBanner.postValue(false);

                if (googleMobileAdsConsentManager.canRequestAds()) {
                    loadAd(currentActivity);
                }
                return;
            }

            // Set before show() so that the dismiss, failure and shown events reach these
            // handlers.
            appOpenAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Dropping the used ad makes isAdAvailable false, so the reload below
                            // passes its guard.
                            appOpenAd = null;
                            isShowingAd = false;
                            shouldHideBanner.postValue(false);

                            onShowAdCompleteListener.onShowAdComplete();
                            if (googleMobileAdsConsentManager.canRequestAds()) {
                                loadAd(activity);
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            appOpenAd = null;
                            isShowingAd = false;
                            shouldHideBanner.postValue(false);

                            onShowAdCompleteListener.onShowAdComplete();
                            if (googleMobileAdsConsentManager.canRequestAds()) {
                                // A show failure starts the cooldown only when ads can be
                                // requested.
                                adShownTime = new Date().getTime();
                                loadAd(activity);
                            }
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Only a displayed ad counts toward the 2-ad cap and switches the
                            // cooldown to 5 minutes.
                            firstAdShown = true;
                            adShownTime = new Date().getTime();
                            appOpenAdCount++;
                        }
                    });
            // Set before show() so that a repeated request returns at the isShowingAd check and
            // currentActivity stays fixed.
            isShowingAd = true;
            appOpenAd.show(activity);

        }
    }
}
