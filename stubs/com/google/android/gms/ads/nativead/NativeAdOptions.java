/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, no served version has this API): native ad options (defaults only). */
package com.google.android.gms.ads.nativead;

public class NativeAdOptions {
    public static class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
