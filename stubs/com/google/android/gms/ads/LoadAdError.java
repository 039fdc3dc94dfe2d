/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, no served version has this API): a load failure. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
