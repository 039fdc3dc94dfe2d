/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, no served version has this API): an ad request (it carries no targeting here). */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
