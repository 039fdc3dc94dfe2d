/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, no served version has this API): media of a native ad. */
package com.google.android.gms.ads;

public interface MediaContent {
    boolean hasVideoContent();
}
