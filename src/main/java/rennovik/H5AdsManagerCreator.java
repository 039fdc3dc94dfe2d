/*
 * Creates an H5 ads manager tied to an OnH5AdsEventListener. Both creation routes wrap the context
 * and pass the zzbsv parameters, 240304000 and a new zzbob built around the listener. createRemote
 * does this through zzce.q3. createFallback does it through a DynamiteH5AdsManagerCreatorImpl
 * loaded by zzceg.b. reportUnavailable returns a new zzboo without calling zzaw.r, unlike the
 * banner and interstitial creators.
 */
package rennovik;

import android.content.Context;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.h5.OnH5AdsEventListener;
import com.google.android.gms.ads.internal.client.zzaw;
import com.google.android.gms.ads.internal.client.zzce;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.zzbob;
import com.google.android.gms.internal.ads.zzboh;
import com.google.android.gms.internal.ads.zzboj;
import com.google.android.gms.internal.ads.zzbok;
import com.google.android.gms.internal.ads.zzboo;
import com.google.android.gms.internal.ads.zzbsv;
import com.google.android.gms.internal.ads.zzcef;
import com.google.android.gms.internal.ads.zzceg;

/** Creates H5 ads manager implementations. */
public final class H5AdsManagerCreator extends ApiObjectCreator {

  public final Context context;
  public final zzbsv adParams;
  public final OnH5AdsEventListener listener;

  public H5AdsManagerCreator(
      zzaw clientApiBroker,
      Context context,
      zzbsv adParams,
      OnH5AdsEventListener h5AdsEventListener) {
    this.context = context;
    this.adParams = adParams;
    this.listener = h5AdsEventListener;
  }

  @Override
  public final Object reportUnavailable() {
    return new zzboo();
  }

  @Nullable
  @Override
  public final Object createRemote(zzce creatorService) throws RemoteException {
    IObjectWrapper wrapper = ObjectWrapper.wrap(context);
    // The listener is never passed directly; a fresh zzbob is built around it on each call.
    zzbob h5ListenerSafeDelegate = new zzbob(this.listener);
    return creatorService.q3(wrapper, this.adParams, 240304000, h5ListenerSafeDelegate);
  }

  @Nullable
  @Override
  public final Object createFallback() throws RemoteException {
    IObjectWrapper wrapper = ObjectWrapper.wrap(context);
    zzboh result = null;
    try {
      // The loader converts the returned binder with zzboj.A7 before it is cast to zzbok.
      zzbok fallback = (zzbok) zzceg.b(context,"com.google.android.gms.ads.DynamiteH5AdsManagerCreatorImpl", (binder) -> zzboj.A7(binder));

      result =
          fallback
              .i6(
                  wrapper, this.adParams, 240304000, new zzbob(this.listener));
    } catch (zzcef | RemoteException | NullPointerException e) {
    }
    // Stays null when loading, the remote call or a null pointer fails, and nothing is reported in
    // that case.
    return result;
  }
}
