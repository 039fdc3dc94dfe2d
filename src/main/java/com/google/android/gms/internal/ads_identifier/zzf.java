package com.google.android.gms.internal.ads_identifier;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Every call crosses a binder and can throw RemoteException.
 */
public interface zzf extends IInterface {
    boolean l() throws RemoteException;

    boolean r1(boolean flag) throws RemoteException;

    String zzc() throws RemoteException;
}
