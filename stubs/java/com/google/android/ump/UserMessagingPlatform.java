// Stand-in for Google's User Messaging Platform (not served here): consent is not required in the
// stand-in, so there is no consent or privacy options form to load or show; the outcome is
// reported later, on the main thread, as the platform does.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    /** Error code of the stand-in's answer that no form is needed. */
    static final int NO_FORM_REQUIRED = 1;

    private static ConsentInformation information;

    private UserMessagingPlatform() {}

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (information == null) information = new ConsentInformation();
        return information;
    }

    public static void loadConsentForm(
            Context context,
            OnConsentFormLoadSuccessListener onLoaded,
            OnConsentFormLoadFailureListener onFailed) {
        mainThread(() -> onFailed.onConsentFormLoadFailure(new FormError(NO_FORM_REQUIRED)));
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener onDismissed) {
        mainThread(() -> onDismissed.onConsentFormDismissed(new FormError(NO_FORM_REQUIRED)));
    }

    static void mainThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }
}
