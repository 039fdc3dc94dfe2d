/*
 * Runnable that loads a rewarded ad for an AdManagerAdRequest. Its public fields must be set
 * before run(), which builds a zzcaw from context a and string b, then calls its e method with the
 * converted request and the callback. An IllegalStateException is reported through zzbxw under
 * "RewardedAd.loadAdManager" and is not thrown.
 */
package com.google.android.gms.ads.rewarded;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.internal.ads.zzbxw;
import com.google.android.gms.internal.ads.zzcaw;

public final class zzb implements Runnable {
    public Context a;
    public String b;
    public RewardedAdLoadCallback d;
    public AdManagerAdRequest c;

    @Override
    public final void run() {
        try {
            zzcaw adLoader = new zzcaw(this.a, this.b);
            AdRequest adRequest = this.c;
            RewardedAdLoadCallback callback = this.d;
            adLoader.e(adRequest.a(), callback);
            return;
        } catch (IllegalStateException illegalStateException) {
            zzbxw.c(this.a).b(illegalStateException, "RewardedAd.loadAdManager");
            return;
        }
    }
}
