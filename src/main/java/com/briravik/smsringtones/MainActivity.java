/*
 * Hosts a six-tab pager and manages a banner and a settings interstitial around it. onCreate
 * either gathers ad consent first or starts a countdown timer directly. The timer's first tick
 * loads the banner, and its finish may start loading the interstitial. Both ad loaders step
 * through up to three unit ids on load failure, counting failures in fields. Tab selection, a
 * shared shouldHideBanner observable and the save-settings dialog all change the banner
 * container's visibility, with bannersAreHidden recording tab-driven hiding so ShowBanner respects
 * it.
 */
package com.briravik.smsringtones;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.tabs.TabLayout;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity {

    /**
     * When true, tab selection hides the navigation bar and sets the banner container to GONE,
     * removing it from layout, instead of showing or hiding it in place.
     */
    boolean takingScreenShots = false;
    private final boolean useTestAds = false;

    private AdView adView;
    private FrameLayout adContainerView;
    private InterstitialAd mInterstitialAd;
    /**
     * Length of the countdown started by createTimer. With one-second ticks, 30 gives about 30
     * onTick calls before onFinish runs the interstitial logic.
     */
    private long secondsBeforeLoadingAds = 30;
    /**
     * Gates every interstitial path: onFinish, StartAllFullScreenAdLogic and loadAdMob all check
     * it before doing anything.
     */
    boolean useSettingsFSAds = false;
    /**
     * When false, loadBanner marks firstBannerShown at once so no request ever carries the
     * collapsible extras.
     */
    boolean useCollapsibleBanners = true;
    boolean usingNativeAds = false;
    boolean enableBanners = true;

    /**
     * Master switch checked by loadBanner, both interstitial loaders, initializeMobileAdsSdk's
     * timer start and showFullScreenAd.
     */
    boolean disableAdLoading = false;
    /**
     * Chooses the startup path in onCreate: consent gathering followed by SDK init, or an
     * immediate timer.
     */
    boolean needtoInitAdsConsentinMainAct = false;

    /**
     * Set to the activity in onCreate and returned by getInstance, so it is null until the first
     * onCreate.
     */
    private static MainActivity instance;

    /**
     * Mirrors the last tab handled by onTabSelected. The back handler reads it to step one tab
     * left.
     */
    int tabPosition;
    ViewPager2 viewPager2;
    FragmentAdapter fragmentAdapter;
    TabLayout tabLayout;
    private boolean checkOnce;
    private SharedPreferences prefs;

    /**
     * While false, banner requests include the collapsible extras. It becomes true after the first
     * successful banner load.
     */
    private boolean firstBannerShown = false;
    private boolean isRunning = true;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    private ConsentForm consentForm;
    private ConsentInformation consentInformation;
    /**
     * Selects which interstitial unit id is tried next. It is reset to 0 when a shown interstitial
     * is dismissed.
     */
    int admobFailedTimes = 0;
    private boolean fullScreenShown = false; // set once an interstitial has been shown
    private long mLastFullScreenAdTime = 0L;
    private static final String AD_LOAD_TIME_KEY = "adLoadTime";

    boolean nativeAdFailed = false;
    int nativeFailedTimes = 0;
    private boolean nativeAdShown = false;
    /**
     * Static so that code outside this activity can read it. onPause clears it and onResume sets
     * it, and the timer's onFinish checks it.
     */
    public static boolean isAppInForeground = true;
    private static final String PREFS_NAME = "MyPrefs";
    /**
     * Makes StartAllFullScreenAdLogic start the interstitial load chain only once per activity.
     */
    private boolean InitAdAlreadyCalled;

    boolean nativeAdReady = false;

    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Counts ticks across the timer's whole run; tick 1 triggers the banner load.
     */
    private int timerCount = 0;
    /**
     * Index of the banner unit id to use: 0 to 2 map to the three ids, and any higher value stops
     * banner loading.
     */
    private int bannerFailedTimes = 0;
    /**
     * True while the current tab keeps the banner invisible. ShowBanner refuses to show it in that
     * case.
     */
    private boolean bannersAreHidden = false;
    /**
     * Kept so onDestroy can cancel a timer that is still running.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On the consent path the timer is not started here; initializeMobileAdsSdk starts it once
        // the SDK is initialized.
        if (needtoInitAdsConsentinMainAct){
            if (!checkOnce){
                CheckMobileConsent();
            }
        } else {
            createTimer(secondsBeforeLoadingAds);
        }

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // The observer is bound to this activity's lifecycle. True hides the container, and false
        // shows it unless the current tab keeps it hidden.
        MyApplication.shouldHideBanner.observe(this, shouldHide -> {
            if (shouldHide) {
                HideBanner();
            } else {
                // Restore banner visibility logic here
                ShowBanner();
            }
        });



        // requireNonNull turns a missing action bar into a NullPointerException, which is
        // swallowed so startup continues.
        try {
            Objects.requireNonNull(getSupportActionBar()).hide();
        } catch (NullPointerException ignored) {
        }
        setupOnBackPressed();

        instance = this;

        // Marks a full-screen reference time using the monotonic clock, which does not jump when
        // the wall clock is changed.
        mLastFullScreenAdTime = SystemClock.elapsedRealtime();//get last time a full screen ad displayed

        // Keeps the screen awake and runs the window fullscreen for the whole activity.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );

        tabLayout = findViewById(R.id.tab_layout);
        viewPager2 = findViewById(R.id.view_pager2);
        FragmentManager fm = getSupportFragmentManager();
        // The adapter is tied to this activity's fragment manager and lifecycle, so its pages are
        // kept in step with the activity's state.
        fragmentAdapter = new FragmentAdapter(fm, getLifecycle());
        viewPager2.setAdapter(fragmentAdapter);

        // Tabs are added at indices 0 to 5 in this order, and listeners map tab index directly to
        // pager page, so the order must match the adapter's pages.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.all_sounds)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.favorites)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_text_5)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.simple_timer_text)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.adv_timer_text)));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.info));

        // Each selection moves the pager, then sets banner visibility and tabPosition. For
        // example, selecting index 2 without screenshots makes the container INVISIBLE, which
        // keeps its space, and sets bannersAreHidden so a later ShowBanner leaves it hidden.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager2.setCurrentItem(tab.getPosition(), true);
                // Index 1 behaves like index 0: the banner is visible and bannersAreHidden is
                // cleared.
                if (tab.getPosition() == 1) {
                    if (takingScreenShots) {
                        HideNavigationBar();
                        if (adContainerView != null) {
                            adContainerView.setVisibility(View.GONE);
                        }
                    } else {
                        if (adContainerView != null) {
                            adContainerView.setVisibility(View.VISIBLE);
                            bannersAreHidden = false;
                        }
                    }
                    tabPosition = 1;
                } else if (tab.getPosition() == 2) {
                    if (takingScreenShots) {
                        HideNavigationBar();
                        if (adContainerView != null) {
                            adContainerView.setVisibility(View.GONE);
                        }
                    } else {
                        if (adContainerView != null) {
                            adContainerView.setVisibility(View.INVISIBLE);
                            bannersAreHidden = true;
                        }
                    }
                    tabPosition = 2;
                } else if (tab.getPosition() == 3) {
                    if (takingScreenShots) {
                        HideNavigationBar();
                        if (adContainerView != null) {
                            adContainerView.setVisibility(View.GONE);
                        }
                    } else {
                        if (adContainerView != null) {
                            adContainerView.setVisibility(View.INVISIBLE);
                            bannersAreHidden = true;
                        }
                    }

                    tabPosition = 3;
                } else if (tab.getPosition() == 4){
                    if (takingScreenShots) {
                        HideNavigationBar();
                        if (adContainerView != null) {
                            adContainerView.setVisibility(View.GONE);
                        }
                    } else {
                        if (adContainerView != null) {
                            adContainerView.setVisibility(View.INVISIBLE);
                            bannersAreHidden = true;
                        }
                    }
                    tabPosition = 4;
                } else if (tab.getPosition() == 5) {
                    if (adContainerView != null) {
                        adContainerView.setVisibility(View.INVISIBLE);
                        bannersAreHidden = true;
                    }
                    tabPosition = 5;
                } else if (tab.getPosition() == 6) {
                    if (adContainerView != null) {
                        adContainerView.setVisibility(View.INVISIBLE);
                        bannersAreHidden = true;
                    }
                    tabPosition = 6;
                } else if (tab.getPosition() == 7) {
                    if (adContainerView != null) {
                        adContainerView.setVisibility(View.INVISIBLE);
                        bannersAreHidden = true;
                    }
                    tabPosition = 7;
                } else {
                    if (takingScreenShots) {
                        HideNavigationBar();
                        if (adContainerView != null) {
                            adContainerView.setVisibility(View.GONE);
                        }
                    } else {
                        if (adContainerView != null) {
                            adContainerView.setVisibility(View.VISIBLE);
                            bannersAreHidden = false;
                        }
                    }
                    tabPosition = 0;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Keeps the tab strip in step with swipes. selectTab fires onTabSelected, so banner state
        // and tabPosition update for swipes too.
        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                tabLayout.selectTab(tabLayout.getTabAt(position));
            }
        });
    }

    private void CheckMobileConsent() {
        // Runs consent gathering through the consent manager singleton, built from the application
        // context.
        googleMobileAdsConsentManager =
                GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        googleMobileAdsConsentManager.gatherConsent(
                this,
                consentError -> {
                    // After gathering finishes, with or without an error, the SDK is initialized
                    // only if ads may be requested.
                    if (googleMobileAdsConsentManager.canRequestAds()) {
                        initializeMobileAdsSdk();
                    }
                });

        // Attempt to load ads using consent obtained in a previous session.
        if (googleMobileAdsConsentManager.canRequestAds()) {
            // Uses consent stored from an earlier session. Both this call and the callback can
            // reach initializeMobileAdsSdk, which is why that method guards itself.
            initializeMobileAdsSdk();
        }
    }

    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    private void initializeMobileAdsSdk() {
        // getAndSet returns the previous value, so only the first caller gets past this point,
        // even if the consent callback and the direct call overlap.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this);
        // The timer, and so the banner, starts only when ad loading is enabled.
        if (!disableAdLoading) {
            createTimer(secondsBeforeLoadingAds);
        }
    }

    private void createTimer(long seconds) {
        // Total duration is seconds × 1000 ms with a tick every 1000 ms. For 30 this gives roughly
        // 30 ticks, then onFinish.
        countDownTimer = new CountDownTimer(seconds * 1000, 1000) {


            @Override
            public void onTick(long millisUntilFinished) {
                timerCount += 1;
                // On the first tick the container is looked up and loadBanner is posted to it, so
                // it runs after layout and getAdSize can read a measured width.
                if (timerCount == 1) {
                    adContainerView = findViewById(R.id.ad_view_container);
                    adContainerView.post(new Runnable() {
                        @Override
                        public void run() {
                            loadBanner();
                        }
                    });
                }
                if (timerCount == 10) {
                    if (usingNativeAds) {
                        if (!disableAdLoading) {
                        }
                    }
                }
            }

            @Override
            public void onFinish() {
                // The interstitial load starts only if the app is in the foreground when the
                // countdown ends.
                if (isAppInForeground) {
                    if (useSettingsFSAds && !disableAdLoading) {
                        StartAllFullScreenAdLogic();
                    }
                }
                this.cancel();
            }
        };
        countDownTimer.start(); // start timer
    }

    private void loadBanner() {
        if (disableAdLoading) return;
        if (!enableBanners) return;

        // Marking the banner as already shown makes the collapsible extras below never apply.
        if (!useCollapsibleBanners)
            firstBannerShown = true; // so that we don't use collapsible anchors
        adView = new AdView(this);
        // Picks the unit id from the failure count. At 3 or more it returns before the container
        // is touched.
        switch (bannerFailedTimes) {
            case 0:
                adView.setAdUnitId(getString(R.string.admob_banner_1));
                break;
            case 1:
                adView.setAdUnitId(getString(R.string.admob_banner_2));
                break;
            case 2:
                adView.setAdUnitId(getString(R.string.admob_banner_3));
                break;
            default:
                return;
        }

        // Clears any earlier AdView, such as one that failed, so the container holds only the new
        // one.
        adContainerView.removeAllViews();
        adContainerView.addView(adView);

        AdSize adSize = getAdSize();
        // Set the adaptive ad size to the ad view.
        adView.setAdSize(adSize);
        // Start loading the ad in the background.
        Bundle extras = new Bundle();
        // Only requests made before the first successful banner ask for a bottom collapsible, each
        // with a fresh random request id.
        if (!firstBannerShown){
            extras.putString("collapsible", "bottom");
            extras.putString("collapsible_request_id", UUID.randomUUID().toString());
        }
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                // A click reports a new ad-shown time to the application object.
                SendNewDateTimeToAppOpenManager();
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // retry with the next banner unit id
                if (bannerFailedTimes < 2){
                    // For example, a failure at count 0 destroys this view, sets the count to 1
                    // and reloads with the second id. A failure at count 2 stops retrying.
                    adView.destroy();
                    bannerFailedTimes += 1;
                    loadBanner();
                }
            }

            @Override
            public void onAdImpression() {
            }

            @Override
            public void onAdLoaded() {
                // After the first success, later calls to loadBanner request a plain anchored
                // banner.
                if (!firstBannerShown)
                {
                    firstBannerShown = true;
                }
            }

            @Override
            public void onAdOpened() {
            }
        });
    }

    private void SendNewDateTimeToAppOpenManager()
    {
        // The cast requires the application class to be MyApplication, or it throws
        // ClassCastException.
        MyApplication myApplication = (MyApplication) getApplicationContext();
        if (myApplication != null) {
            myApplication.UpdateAdShownTime();
        }
    }

    private void HideNavigationBar(){
        View decorView = getWindow().getDecorView();
        // Immersive sticky hides the navigation and status bars. The layout-stable and
        // layout-fullscreen flags stop content from resizing as the bars come and go.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Loads the consent form and shows it while the status is REQUIRED. Each dismissal calls
     * loadForm again, so the form keeps reappearing until the status changes. Load failures are
     * ignored.
     */
    public void loadForm(){
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        UserMessagingPlatform.loadConsentForm(this, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            @Override
            public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                MainActivity.this.consentForm = consentForm;
                if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED){
                    consentForm.show(
                            MainActivity.this,
                            new ConsentForm.OnConsentFormDismissedListener() {
                                @Override
                                public void onConsentFormDismissed(FormError formError) {
                                    loadForm();
                                }
                            }
                    );
                }
            }
        }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
            @Override
            public void onConsentFormLoadFailure(FormError formError) {

            }
        });
    }

    // Starts loading the settings interstitial once
    private void StartAllFullScreenAdLogic() {
        // Each entry point rechecks the switches, because the timer may finish after they change.
        if (disableAdLoading) return;
        if (!useSettingsFSAds) return;
        // load admob 1st
        if (!InitAdAlreadyCalled) {
            // Starts the interstitial chain with the first settings id; failures move on to the
            // second and third ids in loadAdMob.
            loadAdMob(getString(R.string.admob_settings_1));//Load Default ID on 1st load
            InitAdAlreadyCalled = true;
        }

    }

    /**
     * Loads one interstitial and stores it in mInterstitialAd. On failure it retries with the next
     * settings id: count 1 tries the second id, count 2 the third, and count 3 stops.
     */
    private void loadAdMob(String adUnitId) {
        if (disableAdLoading) return;
        if (!useSettingsFSAds) return;
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(MainActivity.this, adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                // Called when fullscreen content failed to show.
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                fullScreenShown = true;
                                mInterstitialAd = null;
                                SendNewDateTimeToAppOpenManager();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                admobFailedTimes = 0;
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        mInterstitialAd = null;
                        admobFailedTimes += 1;
                        if (admobFailedTimes == 1) {//2nd ID
                            // The retry ids are read through the base context, unlike the first
                            // id.
                            loadAdMob(getBaseContext().getString(R.string.admob_settings_2));
                        } else if (admobFailedTimes == 2) { //3rd ID
                            loadAdMob(getBaseContext().getString(R.string.admob_settings_3));
                        }
                    }
                });
    }

    public void showSaveSettingsDialog(String message, boolean isScreenShot) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        // Builds a one-button message dialog whose button only dismisses it.
        builder.setMessage(message)
                .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();

        // Dismissing by any route calls ShowBanner, which still keeps the banner hidden on tabs
        // that hide it.
        dialog.setOnDismissListener(dialogInterface -> ShowBanner());

        dialog.show();
    }

    /**
     * Returns true only when show was called. It returns false when loading is disabled, an
     * interstitial was already shown, or none has loaded yet.
     */
    public boolean showFullScreenAd() {
        if (disableAdLoading) return false;

        // Check if the ad has already been shown
        if (fullScreenShown) {
            return false;
        }

        if (mInterstitialAd != null) {
            mInterstitialAd.show(MainActivity.this);
            //Once shown, it returns OnAdShowedFullScreen() code
            return true;
        } else {
            return false;
        }
    }

    public boolean isAdLoadTimeMoreThanMinsAgo(int mins) {//To check to see howlong it has been since last ad loaded
        // Reads epoch milliseconds from the "shared preferences" file, which is not the file
        // behind the prefs field.
        SharedPreferences settings = getBaseContext().getSharedPreferences("shared preferences", MODE_PRIVATE);
        long startDate = settings.getLong(AD_LOAD_TIME_KEY, 0);
        // No load time stored yet
        if (startDate == 0) {
            // A stored value of 0 is treated as no recorded load time.
            return false;
        }
        Date date1 = new Date(startDate);
        Date date2 = new Date();
        long difference = date2.getTime() - date1.getTime();//get diff in ms
        // Convert the difference to minutes and compare with the given minutes
        long mins1 = TimeUnit.MILLISECONDS.toMinutes(difference);
        // toMinutes truncates and the comparison is strict. For example, a load 630000 ms ago
        // gives 10 minutes, so mins = 10 returns false.
        return mins1 > mins;
    }

    /**
     * Converts the container width from pixels to dp for an anchored adaptive banner. For example,
     * 1080 px at density 2.75 gives 392 dp after truncating 392.7.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        float adWidthPixels = adContainerView.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            // Before layout the container width is 0, so the full screen width is used.
            adWidthPixels = widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this, adWidth);
    }

    private void setupOnBackPressed() {
        // Each back press moves one tab left; on the first tab it sends the task to the background
        // instead of finishing. For example, tabPosition 3 goes to page 2, and the page callback
        // then selects tab 2 and updates tabPosition.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (this.isEnabled()) {
                    if (viewPager2 != null) {
                        if (tabPosition > 0) {
                            viewPager2.setCurrentItem(tabPosition - 1, true);
                        } else if (tabPosition == 0) {
                            MainActivity.this.moveTaskToBack(true);
                        }
                    }
                }
            }
        });
    }
    @Override
    public void onPause() {
        // The banner is paused before super.onPause and resumed after super.onResume.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
        isAppInForeground = false; //used to not load in background and this is used for FS_Logic;
    }
    /** Called when returning to the activity. */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        isAppInForeground = true;  //used to not load in background and this is used for FS_Logic;
    }
    /** Called before the activity is destroyed. */
    @Override
    public void onDestroy() {
        // Cancelling stops any later tick or finish from loading ads into a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
    // Hides the banner container
    public void HideBanner()
    {
        if (adContainerView!= null){
            adContainerView.setVisibility(View.INVISIBLE);
        }
    }

    // Shows the banner unless the current tab keeps it hidden
    public void ShowBanner()
    {
        if (adContainerView!= null && !bannersAreHidden){
            adContainerView.setVisibility(View.VISIBLE);
        }
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Returns the same value the back handler uses, 0 for the first tab.
     */
    public int TabPosition() {
        return tabPosition;
    }

}
