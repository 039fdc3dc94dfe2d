/*
 * Stand-in for Google UMP's com.google.android.ump.ConsentForm: a loaded consent form; showing it
 * stands for the user giving consent.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener onConsentFormDismissedListener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
