/*
 * Creates an out-of-context tester from a context and zzbsv parameters, gated by a boolean read
 * via zzba.c() for key zzbgc.m9 after zzbgc.a(context) is called. Both createRemote and
 * createFallback check this value themselves and return null when it is false. When it is true
 * they use zzce.X1 and a loaded DynamiteOutOfContextTesterCreatorImpl respectively.
 * reportUnavailable calls zzaw.r with "out_of_context_tester" and returns null.
 */
package rennovik;

import android.content.Context;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.internal.client.zzab;
import com.google.android.gms.ads.internal.client.zzaw;
import com.google.android.gms.ads.internal.client.zzba;
import com.google.android.gms.ads.internal.client.zzce;
import com.google.android.gms.ads.internal.client.zzdj;
import com.google.android.gms.ads.internal.client.zzdk;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.zzbgc;
import com.google.android.gms.internal.ads.zzbsv;
import com.google.android.gms.internal.ads.zzbxw;
import com.google.android.gms.internal.ads.zzcef;
import com.google.android.gms.internal.ads.zzceg;

/**
 * Creates out of context testers.
 */
public final class OutOfContextTesterCreator extends ApiObjectCreator {

  public final Context context;
  public final zzbsv adParams;

  public OutOfContextTesterCreator(zzaw clientApiBroker, Context context, zzbsv adParams) {
    this.context = context;
    this.adParams = adParams;
  }

  @Override
  public final Object reportUnavailable() {
    zzaw.r(context, "out_of_context_tester");
    return null;
  }

  @Nullable
  @Override
  public final Object createRemote(zzce creatorService) throws RemoteException {
    IObjectWrapper wrapper = ObjectWrapper.wrap(context);
    zzbgc.a(context);
    // With the value false no remote call is made and null is returned, the same outcome as the
    // fallback below.
    if (((Boolean) zzba.c().a(zzbgc.m9)).booleanValue()) {
      return creatorService.X1(wrapper, adParams, 240304000);
    }
    return null;
  }

  @Nullable
  @Override
  public final Object createFallback() throws RemoteException {
    IObjectWrapper wrapper = ObjectWrapper.wrap(context);
    zzbgc.a(context);
    zzdj result = null;
    if (((Boolean) zzba.c().a(zzbgc.m9)).booleanValue()) {
      try {
        zzdk fallback = (zzdk) zzceg.b(context,"com.google.android.gms.ads.DynamiteOutOfContextTesterCreatorImpl",
            zzab.a);
        result = fallback.X4(wrapper, adParams, 240304000);
      } catch (zzcef | RemoteException | NullPointerException e) {
        // A failure leaves the result null and hands the exception, with the label
        // ClientApiBroker.getOutOfContextTester, to the object zzbxw.c returns for the context.
        zzbxw.c(context).b(e, "ClientApiBroker.getOutOfContextTester");
      }
    }
    return result;
  }
}
