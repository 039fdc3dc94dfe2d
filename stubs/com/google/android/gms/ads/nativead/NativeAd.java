/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, no served version has this API): a native ad: its assets. The stand-in's ads have texts only (no icon, images, media, price or rating). */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

import java.util.Collections;
import java.util.List;

public class NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;

    public NativeAd(String headline, String body, String callToAction) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public Image getIcon() {
        return null;
    }

    public List<Image> getImages() {
        return Collections.emptyList();
    }

    public MediaContent getMediaContent() {
        return null;
    }

    public String getPrice() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public void destroy() {
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
