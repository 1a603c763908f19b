/*
 * Shows a splash screen while it gathers ad consent, starts the Mobile Ads SDK, loads an app-open
 * ad and then opens MainActivity. Several paths can finish first. An 8-second CountDownTimer saves
 * a timestamp and asks MyApplication to show an ad. The SDK init callback opens MainActivity at
 * once when planningToShow is false, and the consent callback opens it when the timer has already
 * run out. planningToShow is true when more than minutesBetweenAds have passed since the
 * "lastShown" time in "my_prefs". Every launch path checks StartMainActCalled.
 */
package com.briravik.smsringtones;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SplashActivity extends AppCompatActivity {

    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    /**
     * 180 minutes, that is 3 hours, between app-open ads.
     */
    private final int minutesBetweenAds = 180;
    /**
     * With getAndSet the SDK start runs once, though onCreate and the consent callback can both
     * call it.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Set by the consent callback; onShowAdComplete opens MainActivity only after this is set or
     * while ads may already be requested.
     */
    private final AtomicBoolean gatherConsentFinished = new AtomicBoolean(false);
    private CountDownTimer countDownTimer;
    private static final long COUNTER_TIME_MILLISECONDS = 8000L;
    /**
     * Updated on each tick and set to 0 in onFinish, which lets the consent callback tell that the
     * timer has ended.
     */
    private long secondsRemaining;
    private boolean StartMainActCalled = false;
    public boolean countDownStarted = false;
    public boolean planningToShow = false;
    public long adShownTime = 0;
    private TextView loadingText;
    private View loadingView;
    private ImageView loadingImageView;
    public boolean isStartMainActCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        SharedPreferences prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // Reads 0 when nothing was saved, so the first launch always counts as more than 180
        // minutes since the last ad.
        adShownTime = prefs.getLong("lastShown", 0);

        // Create a timer so the SplashActivity will be displayed for a fixed amount of time.
        createTimer(COUNTER_TIME_MILLISECONDS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        loadingText = findViewById(R.id.loadingText);
        loadingView = findViewById(R.id.animationView);
        loadingImageView = findViewById(R.id.appIcon);

        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        // If consent arrives after the timer has run out, onShowAdComplete may have skipped the
        // launch, so this callback opens MainActivity itself.
        googleMobileAdsConsentManager.gatherConsent(this, consentError -> {
            gatherConsentFinished.set(true);

            if (googleMobileAdsConsentManager.canRequestAds()) {
                initializeMobileAdsSdk();
            }

            if (secondsRemaining <= 0 && countDownStarted) {
                startMainActivity(2);
            }
        });

        // Both branches start the SDK; only planningToShow differs, and it decides whether the
        // init callback goes straight to MainActivity.
        if (googleMobileAdsConsentManager.canRequestAds()) {
            if (wasLoadTimeMoreThanNMinsAgo(minutesBetweenAds)) {
                planningToShow = true;
                initializeMobileAdsSdk();
            } else {
                planningToShow = false;
                initializeMobileAdsSdk();
            }
        }
    }

    private void createTimer(long milliseconds) {
        if (countDownStarted) return;
        countDownStarted = true;
        countDownTimer = new CountDownTimer(milliseconds, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // toSeconds truncates, so the +1 rounds up: 7400 ms left gives 7 + 1 = 8 seconds.
                secondsRemaining = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1;
            }

            @Override
            public void onFinish() {
                // If the SDK path already opened MainActivity, the timer zeroes the counter and
                // asks for no ad.
                if (StartMainActCalled) {
                    secondsRemaining = 0;
                    return;
                }
                secondsRemaining = 0;
                // The timestamp is saved before MyApplication is asked to show an ad, whatever the
                // outcome.
                saveAdShownTimestamp();

                ((MyApplication) getApplication()).showAdIfAvailable(
                        SplashActivity.this,
                        new MyApplication.OnShowAdCompleteListener() {
                            @Override
                            public void onShowAdComplete() {
                                // While consent is still being gathered, its callback opens
                                // MainActivity instead.
                                if (googleMobileAdsConsentManager.canRequestAds() || gatherConsentFinished.get()) {
                                    startMainActivity(1);
                                }
                            }
                        });
            }
        };
        countDownTimer.start();
    }


    private void initializeMobileAdsSdk() {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK on a background thread.
        new Thread(() -> {
            // When planningToShow is false, the completion callback opens MainActivity without
            // waiting for the timer.
            MobileAds.initialize(SplashActivity.this, initializationStatus -> {
                if (!planningToShow) {
                    startMainActivityNow();
                }
            });

            // Load an ad on the main thread.
            runOnUiThread(() -> ((MyApplication) getApplication()).loadAd(SplashActivity.this));
        }).start();
    }

    /**
     * While an app-open ad is showing, this only hides the loading views; otherwise it opens
     * MainActivity once.
     */
    public void startMainActivity(int fc) {
        if (!((MyApplication) getApplicationContext()).isAnAppOpenAdShowing()) {
            if (!StartMainActCalled) {
                StartMainActCalled = true;
                loadingText.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
                loadingImageView.setVisibility(View.INVISIBLE);
                Intent intent = new Intent(this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK clears the existing task, so Back from MainActivity
                // does not return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
        else {
            loadingText.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.INVISIBLE);
            loadingImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts MainActivity unless it was already started, without waiting for an app-open ad.
     */
    public void startMainActivityNow() {
        if (!StartMainActCalled) {
            StartMainActCalled = true;

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private boolean wasLoadTimeMoreThanNMinsAgo(long numMinutes) {
        // For 180 minutes the gap must exceed 180 × 60000 = 10,800,000 ms.
        long dateDifference = (new Date()).getTime() - this.adShownTime;
        long numMilliSecondsPerMinute = 60000;
        return dateDifference > (numMilliSecondsPerMinute * numMinutes);
    }

    private void saveAdShownTimestamp() {
        // Stored in milliseconds to match the adShownTime read in onCreate.
        long currentTimeMillis = System.currentTimeMillis();
        SharedPreferences prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastShown", currentTimeMillis);
        editor.apply();
    }

}
