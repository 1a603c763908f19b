/*
 * Shows a screen with a rate button, contact-us and privacy buttons, and six promotional banners.
 * onCreateView inflates the layout, fetches the consent manager when a context exists, sends every
 * button and banner click to onClick, and applies the banner visibility flag. Each click plays a
 * bounce animation and records the time in the application object. It then opens, by view id, a
 * store listing, the developer page, a URL chooser or the consent privacy form. Store links try
 * the store app first, then any handler for the web address, and finally show a toast.
 */
package com.briravik.smsringtones;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

public class Fragment3 extends Fragment implements View.OnClickListener  {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private View rootView;
    /**
     * Flipped by toggleBannerVisibility. False hides all six banners with GONE.
     */
    private boolean areBannersVisible = true;
    /**
     * When true, banner1 opens the developer page instead of the app1 listing. Nothing shown here
     * changes it.
     */
    private boolean linkToDevPageBanner1 = true;
    Context context;

    /**
     * Obtained from the shared instance in onCreateView, and only when the fragment has a context.
     */
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    public Fragment3() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Fragment3.
     */
    public static Fragment3 newInstance(String param1, String param2) {
        Fragment3 fragment = new Fragment3();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // The fragment manager keeps the arguments set here and restores them when it re-creates
        // the fragment through the empty constructor.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the plain constructor rather than
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_3, container, false);

        // Initialize GoogleMobileAdsConsentManager only if context is not null
        context = getContext();
        if (context != null) {
            googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(context);
        }

        Button buttonAngry = rootView.findViewById(R.id.angry_btn);
        buttonAngry.setOnClickListener(this);

        Button buttonContactUs = rootView.findViewById(R.id.contact_us_btn);
        buttonContactUs.setOnClickListener(this);

        Button buttonPrivacyPolicy = rootView.findViewById(R.id.privacy_policy_btn);
        buttonPrivacyPolicy.setOnClickListener(this);

        ConstraintLayout banner1 = rootView.findViewById(R.id.banner1);
        banner1.setOnClickListener(this);

        ConstraintLayout banner2 = rootView.findViewById(R.id.banner2);
        banner2.setOnClickListener(this);

        ConstraintLayout banner3 = rootView.findViewById(R.id.banner3);
        banner3.setOnClickListener(this);

        ConstraintLayout banner4 = rootView.findViewById(R.id.banner4);
        banner4.setOnClickListener(this);

        ConstraintLayout banner5 = rootView.findViewById(R.id.banner5);
        banner5.setOnClickListener(this);

        ConstraintLayout banner6 = rootView.findViewById(R.id.banner6);
        banner6.setOnClickListener(this);

        // Runs after the listeners are set and reapplies the current flag, so a re-created view
        // keeps the banners hidden if they were toggled off.
        updateBannerVisibility(); // Set initial visibility based on the flag

        return rootView;
    }

    private void updateBannerVisibility() {
        // GONE, unlike INVISIBLE, removes the banners from layout so the remaining content closes
        // the gap.
        int visibility = areBannersVisible ? View.VISIBLE : View.GONE;

        // Get references to the ConstraintLayouts
        ConstraintLayout banner1 = rootView.findViewById(R.id.banner1);
        ConstraintLayout banner2 = rootView.findViewById(R.id.banner2);
        ConstraintLayout banner3 = rootView.findViewById(R.id.banner3);
        ConstraintLayout banner4 = rootView.findViewById(R.id.banner4);
        ConstraintLayout banner5 = rootView.findViewById(R.id.banner5);
        ConstraintLayout banner6 = rootView.findViewById(R.id.banner6);

        // Set visibility for the banners
        banner1.setVisibility(visibility);
        banner2.setVisibility(visibility);
        banner3.setVisibility(visibility);
        banner4.setVisibility(visibility);
        banner5.setVisibility(visibility);
        banner6.setVisibility(visibility);

    }

    // Toggle the visibility of the banners
    public void toggleBannerVisibility() {
        // Needs onCreateView to have run first, because updateBannerVisibility looks the banners
        // up in rootView.
        areBannersVisible = !areBannersVisible;
        updateBannerVisibility();
    }

    public void onClick(View v) {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
        // Recorded before any branch below starts another activity, so the time is stored on every
        // click, including clicks on views with no matching id.
        SendNewDateTimeToAppOpenManager();
        v.startAnimation(animation);

        int id = v.getId();

        if (id == R.id.angry_btn) {
            showRateApp();
        } else if (id == R.id.banner1) {
            // Banner1 goes to the developer page while the flag is true. Banners 2 to 6 each map
            // to their own listing-id string resource.
            if (linkToDevPageBanner1) {
                LinkToDeveloperPage();
            } else {
                LinkToAppListing(getString(R.string.app1_id));
            }
        } else if (id == R.id.banner2) {
            LinkToAppListing(getString(R.string.app2_id));
        } else if (id == R.id.banner3) {
            LinkToAppListing(getString(R.string.app3_id));
        } else if (id == R.id.banner4) {
            LinkToAppListing(getString(R.string.app4_id));
        } else if (id == R.id.banner5) {
            LinkToAppListing(getString(R.string.app5_id));
        } else if (id == R.id.banner6) {
            LinkToAppListing(getString(R.string.app6_id));
        } else if (id == R.id.contact_us_btn) {
            OpenURL(getString(R.string.contact_us_url));
        } else if (id == R.id.privacy_policy_btn) {
            // The consent form is shown only when the manager says privacy options are required
            // and an activity is attached. A form error appears as a toast. Every other case opens
            // the privacy URL in a browser chooser.
            if (googleMobileAdsConsentManager.isPrivacyOptionsRequired()) {
                Activity activity = getActivity();
                if (activity != null) {
                    googleMobileAdsConsentManager.showPrivacyOptionsForm(
                            activity,
                            formError -> {
                                if (formError != null) {
                                    Toast.makeText(activity, formError.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                } else {
                    OpenURL(getString(R.string.privacy_url));
                }
            } else {
                OpenURL(getString(R.string.privacy_url));
            }
        }
    }

    private void SendNewDateTimeToAppOpenManager() {
        Activity activity = getActivity();
        if (activity != null) {
            // Casting the application context relies on the manifest declaring MyApplication as
            // the application class.
            MyApplication myAppObj = (MyApplication) activity.getApplicationContext();
            if (myAppObj != null) {
                myAppObj.UpdateAdShownTime();
            }
        }
    }

    private void OpenURL(String url) {
        Intent externalLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // createChooser makes the system show the app picker each time, even if a default browser
        // is set.
        startActivity(Intent.createChooser(externalLinkIntent, getString(R.string.choose_browser)));
    }

    private void LinkToDeveloperPage() {
        final String developerId = getString(R.string.publisher);

        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("http://play.google.com/store/apps/developer?id=" + developerId));
            // Restricting the intent to the store app's package throws ActivityNotFoundException
            // when that app is missing. The catch then retries without a package so a browser can
            // open the same address.
            marketIntent.setPackage("com.android.vending");
            startActivity(marketIntent);
        } catch (ActivityNotFoundException anf) {
            try {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("http://play.google.com/store/apps/developer?id=" + developerId));
                startActivity(marketIntent);
            } catch (ActivityNotFoundException anf2) {
                // Reached only when neither the store app nor any other handler accepts the
                // address.
                Toast toast = Toast.makeText(getActivity(),
                        requireActivity().getString(R.string.no_google_play_or_browser),
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    private void showRateApp() {
        // The rate button reuses the listing flow with the package name from the package_url
        // resource.
        final String target_pname = getString(R.string.package_url);
        LinkToAppListing(target_pname);
    }

    private void LinkToAppListing(String pname) {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + pname));
            marketIntent.setPackage("com.android.vending");
            startActivity(marketIntent);
        } catch (android.content.ActivityNotFoundException anf) {
            try {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pname));
                startActivity(marketIntent);
            } catch (android.content.ActivityNotFoundException anf2) {
                Toast toast = Toast.makeText(getActivity(),
                        requireActivity().getString(R.string.no_google_play_or_browser),
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
}
