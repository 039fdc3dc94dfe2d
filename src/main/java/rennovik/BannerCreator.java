/*
 * Creates a banner ad object from a context, ad size, unit id and zzbsv parameters. createRemote
 * sends them, with the wrapped context and 240304000, to zzce.L5. createFallback passes them to
 * the object zzaw.b(broker) returns, with trailing argument 1. reportUnavailable calls zzaw.r with
 * "banner" and returns a new zzew.
 */
package rennovik;

import android.content.Context;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.internal.client.zzaw;
import com.google.android.gms.ads.internal.client.zzce;
import com.google.android.gms.ads.internal.client.zzew;
import com.google.android.gms.ads.internal.client.zzq;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.zzbsv;

/**
 * Creates banner ads.
 */
public final class BannerCreator extends ApiObjectCreator {

  public final zzaw broker;
  public final Context context;
  public final zzq adSize;
  public final String adUnitId;
  public final zzbsv adParams;

  public BannerCreator(zzaw clientApiBroker, Context context, zzq adSize, String adUnitId,
      zzbsv adParams) {
    this.context = context;
    this.adSize = adSize;
    this.adUnitId = adUnitId;
    this.adParams = adParams;
    this.broker = clientApiBroker;
  }

  @Override
  public final Object reportUnavailable() {
    zzaw.r(context, "banner");
    return new zzew();
  }

  @Nullable
  @Override
  public final Object createRemote(zzce creatorService) throws RemoteException {
    return creatorService.L5(ObjectWrapper.wrap(context), adSize, adUnitId, adParams, 240304000);
  }

  @Nullable
  @Override
  public final Object createFallback() throws RemoteException {
    // The trailing 1 is what sets this apart from the app open, interstitial and search creators,
    // which share this call with 4, 2 and 3.
    return zzaw.b(broker).c(context, adSize, adUnitId, adParams, 1);
  }
}
