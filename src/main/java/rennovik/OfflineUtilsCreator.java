/*
 * Creates an offline utils object from a context and zzbsv parameters. createRemote sends them,
 * wrapped and with 240304000, to zzce.R6. createFallback loads DynamiteOfflineUtilsCreatorImpl
 * through zzceg.b and calls its t0 with the same values. reportUnavailable returns null and,
 * unlike the ad creators, does not call zzaw.r.
 */
package rennovik;

import android.content.Context;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.internal.client.zzaw;
import com.google.android.gms.ads.internal.client.zzce;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.zzbsv;
import com.google.android.gms.internal.ads.zzbwm;
import com.google.android.gms.internal.ads.zzbwo;
import com.google.android.gms.internal.ads.zzbwp;
import com.google.android.gms.internal.ads.zzcef;
import com.google.android.gms.internal.ads.zzceg;

/**
 * Creates offline utils implementations.
 */
public final class OfflineUtilsCreator extends ApiObjectCreator {

  public final Context context;
  public final zzbsv adParams;

  public OfflineUtilsCreator(zzaw clientApiBroker, Context context, zzbsv adParams) {
    this.context = context;
    this.adParams = adParams;
  }

  @Override
  public final Object reportUnavailable() {
    return null;
  }

  @Nullable
  @Override
  public final Object createRemote(zzce creatorService) throws RemoteException {
    return creatorService.R6(ObjectWrapper.wrap(context), adParams, 240304000);
  }

  @Nullable
  @Override
  public final Object createFallback() throws RemoteException {
    IObjectWrapper wrapper = ObjectWrapper.wrap(context);
    zzbwm result = null;
    try {
      // The binder from the loader is converted with zzbwo.A7 and cast to zzbwp before t0 is
      // called.
      zzbwp fallback = (zzbwp) zzceg.b(context,"com.google.android.gms.ads.DynamiteOfflineUtilsCreatorImpl",
          (binder) -> zzbwo.A7(binder));

      // Returns straight from the try; after a caught loader, remote or null-pointer failure,
      // control falls through and null is returned with nothing reported.
      return fallback.t0(wrapper, adParams, 240304000);
    } catch (RemoteException | NullPointerException | zzcef e) {
    }
    return result;
  }
}
