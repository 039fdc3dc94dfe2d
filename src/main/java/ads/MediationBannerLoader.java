/*
 * Tries banner networks one after another, in the order given by the networks array, until one
 * loads. loadBanner stores the slot size and starts the chain at the NONE key. Each failed or
 * skipped step recurses through loadNetwork with the key just tried, and getNextNetwork finds the
 * entry after it. A network is skipped if it has no unit id, its SDK is not initialized, the size
 * does not fit, or its id cannot be parsed. When the list runs out, the no-op banner becomes
 * current. The loader is every ad's listener, and onLoaded swaps the shown ad and toggles the
 * container's visibility.
 */
package ads;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.google.android.gms.ads.AdSize;
import com.inmobi.sdk.InMobiSdk;

public class MediationBannerLoader implements BannerAd.BannerListener
{
    public final AdContext host;
    public final ViewGroup container;
    public final String[] networks;

    /**
     * current is the ad whose view is shown, and pending is the last ad whose load was started.
     * They are the same object once that ad succeeds.
     */
    public BannerAd current;
    public BannerAd pending;

    /**
     * The slot size set by loadBanner. Each step of the chain checks it against what the network
     * can serve.
     */
    public int width;
    public int height;

    public MediationBannerLoader(AdContext host, String[] networks, ViewGroup container)
    {
        this.host = host;
        this.networks = networks;
        this.container = container;
    }

    @Override
    public void onLoaded(BannerAd loaded, int expectedWidth, int expectedHeight)
    {
        // The old ad is destroyed only when a different one replaces it, so an ad that reloads and
        // succeeds again is not torn down.
        if (current != null && current != loaded)
            current.destroy();

        current = loaded;
        updateVisibility(loaded.getKey());
    }

    @Override
    public void onLoadFailed(BannerAd ad, int errorCode, String error)
    {
        // If the shown ad fails to refresh, it is kept on screen while the chain continues after
        // its key. Any other failed ad is destroyed at once.
        if (current != ad)
            ad.destroy();

        loadNetwork(ad.getKey(), errorCode, error);
    }

    public final Pair<BannerAd.BannerType, String> getNextNetwork(String networkName)
    {
        BannerAd.BannerType networkType = BannerAd.BannerType.NONE;

        // Starting at -1 with the NONE key makes the next loop begin at index 0. For networks
        // {"a","b"}, a name of "a" stops at 0 and then moves to "b". A name that is not listed
        // leaves i at the array length, so the result is null.
        int i = -1;
        if (!BannerAd.BannerType.NONE.key.equals(networkName))
            for (i = 0; i < networks.length; ++i)
                if (TextUtils.equals(networks[i], networkName))
                    break;

        String nextNetworkName = null;
        // Entries that BannerType.fromKey rejects are logged and skipped, so a typo in the list
        // costs one step instead of ending the chain.
        for (i++; i < networks.length; ++i)
        {
            try
            {
                networkType = BannerAd.BannerType.fromKey(networks[i]);
                nextNetworkName = networks[i];
                break;
            } catch (IllegalArgumentException e)
            {
                Log.w("MediationBanner", e);
            }
        }

        // A null result ends the chain. That happens when no valid entry follows, or when the next
        // entry maps to NONE.
        if (networkType == BannerAd.BannerType.NONE || TextUtils.isEmpty(nextNetworkName))
            return null;

        return Pair.create(networkType, nextNetworkName);
    }

    /**
     * key is the network that was just tried, or NONE at the start. Each recursive call moves at
     * least one entry forward, so the depth is bounded by the length of networks.
     */
    public final void loadNetwork(String key, int errorCode, String error)
    {
        Log.v("MediationBanner", "_onFailed: " + key
                + " (" + errorCode + ": " + error + ")");

        Pair<BannerAd.BannerType, String> next = getNextNetwork(key);
        if (next == null)
        {
            // With no network left, the no-op banner becomes current through the normal onLoaded
            // path. It never gets a listener or container, so nothing else calls back.
            onLoaded(BannerAd.noOpBanner, 0, 0);
            return;
        }

        BannerAd.BannerType type = next.first;
        String network = next.second;
        String adUnitId = host.resolveUnitId(network);
        // An empty unit id skips this network by retrying the chain with its name as the key.
        if (TextUtils.isEmpty(adUnitId))
        {
            loadNetwork(network, 0, "no value");
            return;
        }

        Log.v("MediationBanner", "_onFailed: " + key
                + "; next " + type + "/" + network + "/" + adUnitId);

        BannerAd ad = null;
        switch (type)
        {
            case AL_BANNER:
                // Each AppLovin, InMobi and Pangle case first checks that its account-level id
                // resolves and that its SDK is initialized. If either check fails, ad stays null
                // and the chain moves on below.
                if (!TextUtils.isEmpty(host.resolveUnitId("APPLOVIN_SDK_KEY")))
                {
                    if (AppLovinSdk.getInstance(host.getContext()).isInitialized())
                    {
                        // findAdSize returns null when no AppLovin banner size fits the slot,
                        // which leaves ad null.
                        AppLovinAdSize bannerSize = AppLovinBannerAdapter.findAdSize(width, height);
                        if (bannerSize != null)
                            ad = new AppLovinBannerAdapter(host.getContext(), network, adUnitId, bannerSize, 320);
                    }
                    else
                        Log.i("MediationBanner", "_onFailed: " + network + ": AppLovin SDK not initialized");
                }
                break;

            case AL_MREC:
                if (!TextUtils.isEmpty(host.resolveUnitId("APPLOVIN_SDK_KEY")))
                {
                    if (AppLovinSdk.getInstance(host.getContext()).isInitialized())
                    {
                        if (AppLovinBannerAdapter.fitsMrec(width, height))
                            ad = new AppLovinBannerAdapter(host.getContext(), network, null, AppLovinAdSize.MREC, 300);
                    }
                    else
                        Log.i("MediationBanner", "_onFailed: " + network + ": AppLovin SDK not initialized");
                }
                break;

            case IM_BANNER:
                if (!TextUtils.isEmpty(host.resolveUnitId("INMOBI_ACCOUNT_ID")))
                {
                    if (InMobiSdk.isSDKInitialized())
                    {
                        if (InMobiBannerAd.isValidSize(width, height))
                        {
                            try
                            {
                                // InMobi unit ids are placement ids and must parse as a positive
                                // long.
                                long placementId = Long.parseLong(adUnitId);
                                if (placementId > 0)
                                    ad = new InMobiBannerAd(host.getContext(), network, placementId);
                            } catch (NumberFormatException e)
                            {
                                ad = null;
                            }
                        }
                    }
                    else
                        Log.i("MediationBanner", "_onFailed: " + network + ": InMobi SDK not initialized");
                }
                break;

            case IM_NATIVE:
                if (!TextUtils.isEmpty(host.resolveUnitId("INMOBI_ACCOUNT_ID")))
                {
                    if (InMobiSdk.isSDKInitialized())
                    {
                        // Native formats here need a slot at least 250 high, in the units passed
                        // to loadBanner. Placement ids follow the same positive-long rule as the
                        // banner case. A maxWidth of 0 means the native view is not width-capped.
                        if (height >= 250)
                        {
                            try
                            {
                                long placementId = Long.parseLong(adUnitId);
                                if (placementId > 0)
                                    ad = new InMobiNativeAdapter(host.getContext(), network, placementId, 0);
                            } catch (NumberFormatException e)
                            {
                                ad = null;
                            }
                        }
                    }
                    else
                        Log.i("MediationBanner", "_onFailed: " + network + ": InMobi SDK not initialized");
                }
                break;

            case AM_BANNER:
                AdSize admobSize = AdMobBannerAdapter.findAdSize(width, height);
                if (admobSize != null)
                    ad = new AdMobBannerAdapter(host.getContext(), network, adUnitId, admobSize);
                break;

            case AM_ADAPTIVE:
                // The adaptive AdMob case has no size or SDK checks, so it is always created when
                // reached.
                ad = new AdMobBannerAdapter(host.getContext(), network, adUnitId, width, height);
                break;

            case AM_NATIVE2:
                if (height >= 250)
                    ad = new NativeBannerAd(host.getContext(), network, adUnitId, 0);
                break;

            case PG_BANNER_300_250:
                if (!TextUtils.isEmpty(host.resolveUnitId("PANGLE_APPLICATION_ID")))
                {
                    if (PAGSdk.isInitSuccess())
                    {
                        if (PangleBannerAd.isSizeAtLeast(width, height, PAGBannerSize.BANNER_W_300_H_250))
                            ad = new PangleBannerAd(network, adUnitId, PAGBannerSize.BANNER_W_300_H_250);
                    }
                    else
                        Log.i("MediationBanner", "_onFailed: " + network + ": Pangle SDK not initialized");
                }
                break;

            case PG_BANNER_320_50:
                if (!TextUtils.isEmpty(host.resolveUnitId("PANGLE_APPLICATION_ID")))
                {
                    if (PAGSdk.isInitSuccess())
                    {
                        if (PangleBannerAd.isSizeAtLeast(width, height, PAGBannerSize.BANNER_W_320_H_50))
                            ad = new PangleBannerAd(network, adUnitId, PAGBannerSize.BANNER_W_320_H_50);
                    }
                    else
                        Log.i("MediationBanner", "_onFailed: " + network + ": Pangle SDK not initialized");
                }
                break;

            case HW_BANNER:
                BannerStub.createSize(width, height);
                break;

            case HW_NATIVE:
                if (height >= 250)
                    ad = new UnsupportedBannerAd(host.getContext(), network, adUnitId, 0);
                break;
        }

        // Every case that could not build an ad ends up here and moves on to the entry after this
        // network.
        if (ad == null)
        {
            loadNetwork(network, 0, "try next...");
            return;
        }

        // The listener and container are wired before load, because load may call back at once.
        // pending tracks the ad so destroy can release it if it never becomes current.
        ad.setListener(this);
        ad.setContainer(container);
        pending = ad;
        ad.load();
    }

    public final void updateVisibility(String key)
    {
        Log.v("MediationBanner", "_onLoaded: " + key);
        // The container is hidden only for the NONE key, meaning the chain produced nothing to
        // show.
        if (BannerAd.BannerType.NONE.key.equals(key))
            container.setVisibility(View.GONE);
        else
            container.setVisibility(View.VISIBLE);
    }

    public void destroy()
    {
        // Releasing pending first, and skipping it when it is current, avoids destroying the shown
        // ad twice.
        destroyPending();
        if (current != null)
            current.destroy();
    }

    public void loadBanner(int width, int height)
    {
        // The size is stored even when no load starts, so later chain steps for this loader use
        // the newest size.
        this.width = width;
        this.height = height;

        // start the network chain only when nothing is shown yet
        if (current == null)
            loadNetwork(BannerAd.BannerType.NONE.key, 0, "loading...");
    }

    public void destroyPending()
    {
        if (pending != null && pending != current)
        {
            pending.destroy();
            pending = null;
        }
    }
}
