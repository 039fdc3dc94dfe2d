/*
 * Holds a static, volatile zzh, initialised to DefaultAdvertisingIdProvider, so any thread sees a
 * replacement; zzb and zza do nothing.
 */
package com.google.android.gms.internal.ads_identifier;

import android.annotation.TargetApi;

import advertising.DefaultAdvertisingIdProvider;

public final class zzi {
    public static volatile zzh zza = new DefaultAdvertisingIdProvider();

    public static void zzb(int n) {}

    @TargetApi(value=28)
    public static void zza() {}
}
