/*
 * Binder proxy base class. zza() starts a request parcel holding the interface token fixed in the
 * constructor. zzb() sends that parcel under a transaction code, rethrows any exception the remote
 * side wrote via readException, and returns the reply. The request parcel is recycled in every
 * case; the caller must recycle the reply, except when a RuntimeException escapes, in which case
 * zzb recycles it.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zza implements IInterface {
    public final IBinder zza;
    public final String zzb;

    public final Parcel zza(){
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.zzb);
        return parcel;
    }

    public final Parcel zzb(int code, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.zza.transact(code, parcel, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException runtimeException) {
            reply.recycle();
            throw runtimeException;
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return this.zza;
    }

    public zza(IBinder binder, String descriptor) {
        this.zza = binder;
        this.zzb = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }
}
