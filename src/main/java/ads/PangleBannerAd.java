/*
 * Wraps a Pangle banner request of one fixed size. load() sends the request, and onAdLoaded()
 * places the returned view in the container given by setContainer(), which must be set before the
 * result arrives, then reports the size to the listener.
 */
package ads;

import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;

public class PangleBannerAd implements BannerAd, PAGBannerAdLoadListener {

	final private String key;
	final private String adUnitId;
	final private PAGBannerSize size;

	private PAGBannerAd bannerAd;
	private ViewGroup container;
	private View bannerView;
	private BannerAd.BannerListener listener;

	public PangleBannerAd(String key, String adUnitId, PAGBannerSize size)
	{
		this.key = key;
		this.adUnitId = adUnitId;
		this.size = size;
	}

	/**
	 * True when the area fits the banner; for example, a 300x250 size fits 320x250 but not
	 * 320x240.
	 */
	public static boolean isSizeAtLeast(int width, int height, PAGBannerSize size) {
		return (width >= size.getWidth()) && (height >= size.getHeight());
	}

	private void releaseView()
	{
		// Does nothing unless both a banner and its view are held; otherwise it detaches the view
		// from its parent before destroying the banner.
		if ((bannerAd != null) && (bannerView != null)) {
			ViewGroup parent = (ViewGroup)bannerView.getParent();
			if (parent != null) parent.removeView(bannerView);
			bannerAd.destroy();
			bannerAd = null;
			bannerView = null;
		}
	}

	/**
	 * PAGBannerAdLoadListener
	 */

	@Override
	public void onAdLoaded(PAGBannerAd pagBannerAd)
	{
		if (container == null) {
			pagBannerAd.destroy();
			if (listener != null) listener.onLoadFailed(this, -1, "Container isn't set");
		} else {
			// Any banner from an earlier load is removed first, so the container holds one view
			// from this adapter.
			releaseView();
			bannerAd = pagBannerAd;
			bannerView = pagBannerAd.getBannerView();
			container.addView(bannerView);
			if (listener != null) listener.onLoaded(this, size.getWidth(), size.getHeight());
		}
	}

	@Override
	public void onError(int code, String message)
	{
		if (listener != null) listener.onLoadFailed(this, code, message);
	}

	/**
	 * BannerAd
	 */

	@Override
	public void setContainer(ViewGroup container)
	{
		this.container = container;
	}

	@Override
	public void destroy()
	{
		releaseView();
	}

	@Override
	public String getKey()
	{
		return key;
	}

	@Override
	public void setListener(BannerListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void load()
	{
		PAGBannerRequest request = new PAGBannerRequest(size);
		PAGBannerAd.loadAd(adUnitId, request, this);
	}
}
