/*
 * Creates a signal generator from a context and zzbsv parameters. createRemote sends them, wrapped
 * and with 240304000, to zzce.g5. createFallback loads DynamiteSignalGeneratorCreatorImpl through
 * zzceg.b and calls its t0 with the same values. reportUnavailable returns null without calling
 * zzaw.r.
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
import com.google.android.gms.internal.ads.zzcct;
import com.google.android.gms.internal.ads.zzccv;
import com.google.android.gms.internal.ads.zzccw;
import com.google.android.gms.internal.ads.zzcef;
import com.google.android.gms.internal.ads.zzceg;

/**
 * Creates signal generators.
 */
public final class SignalGeneratorCreator extends ApiObjectCreator {

  public final Context context;
  public final zzbsv adParams;

  public SignalGeneratorCreator(zzaw clientApiBroker, Context context, zzbsv adParams) {
    this.context = context;
    this.adParams = adParams;
  }

  @Override
  public final Object reportUnavailable() { return null; }

  @Nullable
  @Override
  public final Object createRemote(zzce creatorService) throws RemoteException {
    return creatorService.g5(ObjectWrapper.wrap(context), adParams, 240304000);
  }

  @Nullable
  @Override
  public final Object createFallback() throws RemoteException {
    IObjectWrapper wrapper = ObjectWrapper.wrap(context);
    zzcct result = null;
    try {
      zzccw fallback;
      // The loader's binder is converted by zzccv.A7 and cast to zzccw before t0 is called.
      fallback = (zzccw) zzceg.b(
          context,"com.google.android.gms.ads.DynamiteSignalGeneratorCreatorImpl",
          (binder) -> zzccv.A7(binder));
      // Returns directly from the try; a caught loader, remote or null-pointer failure falls
      // through to return null, with nothing reported.
      return fallback.t0(wrapper, adParams, 240304000);
    } catch (RemoteException | NullPointerException | zzcef e) {
    }
    return result;
  }
}
