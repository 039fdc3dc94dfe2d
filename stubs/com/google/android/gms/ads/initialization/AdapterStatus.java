/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, no served version has this API): one mediation adapter's initialisation status. */
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    String getDescription();

    int getLatency();
}
