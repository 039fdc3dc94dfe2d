package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each call sends one transaction through zzb and reads a single value from the reply.
 */
public final class zzd extends zza implements zzf {
    @Override
    public final boolean zzd() throws RemoteException {
        // zzb has already recycled the request parcel, so only the reply is recycled here.
        Parcel parcel = this.zzb(6, this.zza());
        boolean result = zzc.zzb(parcel);
        parcel.recycle();
        return result;
    }

    @Override
    public final boolean zze(boolean flag) throws RemoteException {
        Parcel parcel = this.zza();
        zzc.zza(parcel, true);
        parcel = this.zzb(2, parcel);
        flag = zzc.zzb(parcel);
        parcel.recycle();
        return flag;
    }

    @Override
    public final String zzc() throws RemoteException {
        Parcel parcel = this.zzb(1, this.zza());
        // readString gives null if the remote side wrote a null string.
        String value = parcel.readString();
        parcel.recycle();
        return value;
    }

    public zzd(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }
}
