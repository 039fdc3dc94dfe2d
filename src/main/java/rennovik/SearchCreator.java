/*
 * Creates a search ad object from a context, ad size and unit id, and takes no zzbsv parameters.
 * createRemote passes these, wrapped and with 240304000, to zzce.U5. createFallback passes them to
 * the object zzaw.b(broker) returns, with null for the parameters and trailing argument 3.
 * reportUnavailable calls zzaw.r with "search" and returns a new zzew.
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

/**
 * Creates search ads.
 */
public final class SearchCreator extends ApiObjectCreator {

  public final zzaw broker;
  public final Context context;
  public final zzq adSize;
  public final String adUnitId;

  public SearchCreator(zzaw clientApiBroker, Context context, zzq adSize, String adUnitId) {
    this.context = context;
    this.adSize = adSize;
    this.adUnitId = adUnitId;
    this.broker = clientApiBroker;
  }

  @Override
  public final Object reportUnavailable() {
    zzaw.r(context, "search");
    return new zzew();
  }

  @Nullable
  @Override
  public final Object createRemote(zzce creatorService) throws RemoteException {
    return creatorService.U5(ObjectWrapper.wrap(context), adSize, adUnitId, 240304000);
  }

  @Nullable
  @Override
  public final Object createFallback() throws RemoteException {
    // Null fills the parameters slot that the banner, interstitial and app open creators fill with
    // their zzbsv value; the trailing 3 is unique to this creator.
    return zzaw.b(broker).c(context, adSize, adUnitId, null, 3);
  }
}
