/*
 * Builds an ad overlay object for an activity through three overrides of ApiObjectCreator.
 * createRemote passes the wrapped activity to zzce.N0. reportUnavailable calls zzaw.r with
 * "ad_overlay" and returns null. createFallback first calls zzbgc.a(activity) and reads a boolean
 * via zzba.c() for key zzbgc.ia, which chooses how the overlay is built.
 */
package rennovik;

import android.app.Activity;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzaw;
import com.google.android.gms.ads.internal.client.zzba;
import com.google.android.gms.ads.internal.client.zzce;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.zzbgc;
import com.google.android.gms.internal.ads.zzbws;
import com.google.android.gms.internal.ads.zzbwt;
import com.google.android.gms.internal.ads.zzbwv;
import com.google.android.gms.internal.ads.zzbww;
import com.google.android.gms.internal.ads.zzbxw;
import com.google.android.gms.internal.ads.zzcef;
import com.google.android.gms.internal.ads.zzceg;

/**
 * Creates ad overlays.
 */
public final class AdOverlayCreator extends ApiObjectCreator {

  public final Activity activity;
  public final zzaw broker;

  public AdOverlayCreator(zzaw clientApiBroker, Activity activity) {
    this.activity = activity;
    this.broker = clientApiBroker;
  }

  @Override
  public final Object reportUnavailable() {
    zzaw.r(activity, "ad_overlay");
    return null;
  }

  @Override
  public final Object createRemote(zzce creatorService) throws RemoteException {
    return creatorService.N0(ObjectWrapper.wrap(activity));
  }

  @Override
  public final Object createFallback() throws RemoteException {
    zzbwt clientAdOverlay = null;
    zzbgc.a(activity);
    // When true, the overlay comes from a dynamically loaded ChimeraAdOverlayCreatorImpl; when
    // false, from the object zzaw.l returns for the broker.
    if (((Boolean) zzba.c().a(zzbgc.ia)).booleanValue()) {
      try {
        IObjectWrapper wrap = ObjectWrapper.wrap(activity);
        zzbww fallback = (zzbww) zzceg.b(activity,
            "com.google.android.gms.ads.ChimeraAdOverlayCreatorImpl",
            (binder) -> zzbwv.A7(binder));

        clientAdOverlay = zzbws.A7(fallback.zze(wrap));
      } catch (zzcef | RemoteException | NullPointerException e) {
        zzaw.q(broker, zzbxw.c(activity.getApplicationContext()));
        zzaw.n(broker).b(e, "ClientApiBroker.createAdOverlay");
      }
    } else {
      clientAdOverlay = zzaw.l(broker).c(activity);
    }
    return clientAdOverlay;
  }
}
