/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, no served version has this API): initialisation status, one AdapterStatus per mediation adapter. */
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
