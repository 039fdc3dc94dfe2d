/*
 * Same load as zzb, but for a plain AdRequest, with all four values fixed by the constructor.
 * run() creates a zzcaw from the context and ad unit id, then hands the converted request and the
 * callback to e. An IllegalStateException goes to zzbxw tagged "RewardedAd.load" and is not
 * thrown.
 */
package com.google.android.gms.ads.rewarded;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.internal.ads.zzbxw;
import com.google.android.gms.internal.ads.zzcaw;

public final class zzc implements Runnable {
    public final Context a;
    public final String b;
    public final RewardedAdLoadCallback d;
    public final AdRequest c;

    @Override
    public final void run() {
        try {
            zzcaw adLoader = new zzcaw(this.a, this.b);
            adLoader.e(this.c.a(), this.d);
            return;
        } catch (IllegalStateException illegalStateException) {
            zzbxw.c(this.a).b(illegalStateException, "RewardedAd.load");
            return;
        }
    }

    public zzc(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        this.a = context;
        this.b = adUnitId;
        this.c = adRequest;
        this.d = callback;
    }
}
