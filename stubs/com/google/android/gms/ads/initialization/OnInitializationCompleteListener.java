/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, no served version has this API): initialisation callback. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
