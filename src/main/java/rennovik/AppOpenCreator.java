/*
 * Creates an app open ad object from a context, ad size, unit id and zzbsv parameters.
 * createRemote passes them, with the wrapped context and 240304000, to zzce.q5. createFallback
 * hands them to the object zzaw.b(broker) returns, with trailing argument 4. reportUnavailable
 * calls zzaw.r with "app_open" and returns a new zzew.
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
 * Creates app open ads.
 */
public final class AppOpenCreator extends ApiObjectCreator {

  public final zzaw broker;
  public final Context context;
  public final zzq adSize;
  public final String adUnitId;
  public final zzbsv adParams;

  public AppOpenCreator(zzaw clientApiBroker, Context context, zzq adSize, String adUnitId,
      zzbsv adParams) {
    this.context = context;
    this.adSize = adSize;
    this.adUnitId = adUnitId;
    this.adParams = adParams;
    this.broker = clientApiBroker;
  }

  @Override
  public final Object reportUnavailable() {
    zzaw.r(context, "app_open");
    return new zzew();
  }

  @Nullable
  @Override
  public final Object createRemote(zzce creatorService) throws RemoteException {
    return creatorService.q5(ObjectWrapper.wrap(context), adSize, adUnitId, adParams, 240304000);
  }

  @Nullable
  @Override
  public final Object createFallback() throws RemoteException {
    // The trailing 4 is the only argument that differs from the banner, interstitial and search
    // creators, which pass 1, 2 and 3 to this same call.
    return zzaw.b(broker).c(context, adSize, adUnitId, adParams, 4);
  }
}
