package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each call sends one transaction through t2 and reads a single value from the reply.
 */
public final class zzd extends zza implements zzf {
    @Override
    public final boolean l() throws RemoteException {
        // t2 has already recycled the request parcel, so only the reply is recycled here.
        Parcel parcel = this.t2(6, this.O0());
        boolean result = zzc.b(parcel);
        parcel.recycle();
        return result;
    }

    @Override
    public final boolean r1(boolean flag) throws RemoteException {
        Parcel parcel = this.O0();
        zzc.a(parcel, true);
        parcel = this.t2(2, parcel);
        flag = zzc.b(parcel);
        parcel.recycle();
        return flag;
    }

    @Override
    public final String zzc() throws RemoteException {
        Parcel parcel = this.t2(1, this.O0());
        // readString gives null if the remote side wrote a null string.
        String value = parcel.readString();
        parcel.recycle();
        return value;
    }

    public zzd(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }
}
