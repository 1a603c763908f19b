// Stand-in for the User Messaging Platform SDK (not served here): it answers as for a user outside any consent region.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Consent is not required and ads may be requested; no form is ever needed or shown. */
public class UserMessagingPlatform {
    private static final int FORM_UNAVAILABLE = 2;

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                                 OnConsentInfoUpdateSuccessListener onSuccess,
                                                 OnConsentInfoUpdateFailureListener onFailure) {
                // Ignores params and never calls onFailure, whereas the SDK can report a failed
                // update.
                later(onSuccess::onConsentInfoUpdateSuccess);
            }

            @Override
            public boolean canRequestAds() {
                // This is fixed at true, whereas the SDK answers from the consent it has stored.
                return true;
            }

            @Override
            public int getConsentStatus() {
                return ConsentStatus.NOT_REQUIRED;
            }

            @Override
            public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
                return PrivacyOptionsRequirementStatus.NOT_REQUIRED;
            }
        };
    }

    /** No form is required, so the listener hears at once that there is nothing to show. */
    public static void loadAndShowConsentFormIfRequired(
            Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        later(() -> listener.onConsentFormDismissed(null));
    }

    public static void showPrivacyOptionsForm(
            Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        later(() -> listener.onConsentFormDismissed(noForm()));
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        later(() -> onFailure.onConsentFormLoadFailure(noForm()));
    }

    private static FormError noForm() {
        return new FormError(FORM_UNAVAILABLE, "No consent form is available.");
    }

    private static void later(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
