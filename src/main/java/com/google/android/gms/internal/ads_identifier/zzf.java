/*
 * Remote interface that zzd implements: two boolean calls and one String call, each able to throw
 * RemoteException.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface zzf extends IInterface {
    boolean zzd() throws RemoteException;

    boolean zze(boolean flag) throws RemoteException;

    String zzc() throws RemoteException;
}
