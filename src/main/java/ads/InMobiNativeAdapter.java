/*
 * Loads an InMobi native ad and renders it as a banner-style view inside a caller-supplied
 * container. setContainer must be called before the load succeeds: the success callback inflates
 * the shared banner layout, fills in the title, description, call-to-action, icon and rating, and
 * sizes the SDK's media view to the available width. Only then does it report onLoaded with the
 * width it settled on. adView tracks the inflated view, so a reload or destroy can first detach
 * the previous one.
 */
package ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNative;
import com.inmobi.ads.listeners.NativeAdEventListener;
import com.squareup.picasso.Picasso;

import mediation.ResourceIds;
import mediation.ViewIds;

public class InMobiNativeAdapter extends NativeAdEventListener implements BannerAd
{
	public final String key;
	public final Context context;
	public final InMobiNative nativeAd;
	public final int maxWidth;

	public View adView;
	public ViewGroup container;

	public BannerListener listener;


	public InMobiNativeAdapter(Context context, String key, long placementId, int maxWidth)
	{
		this.context = context;
		this.key = key;
		this.maxWidth = maxWidth;
		nativeAd = new InMobiNative(context, placementId, this);
	}

	@Override
	public void setContainer(ViewGroup container)
	{
		this.container = container;
	}


	@Override
	public void destroy()
	{
		removeAdView();
		nativeAd.destroy();
	}


	/**
	 * Detaches the last inflated view from whatever parent holds it. The reference stays set, and
	 * calling this again is harmless because an already-detached view has no parent.
	 */
	public final void removeAdView()
	{
		if (adView != null)
		{
			ViewGroup parent = (ViewGroup) adView.getParent();
			if (parent != null)
				parent.removeView(adView);
		}
	}

	@Override
	public void onAdLoadFailed(InMobiNative inMobiNative, InMobiAdRequestStatus requestStatus)
	{
		super.onAdLoadFailed(inMobiNative, requestStatus);
		if (listener != null)
			listener.onLoadFailed(this, -2, requestStatus.getMessage());
	}

	@Override
	public String getKey()
	{
		return key;
	}


	@Override
	public void onAdLoadSucceeded(InMobiNative inMobiNative, AdMetaInfo adMetaInfo)
	{
		super.onAdLoadSucceeded(inMobiNative, adMetaInfo);
		// Without a container there is nowhere to attach the view, so success is turned into a
		// load failure with code -1. This keeps it separate from SDK failures, which use -2.
		if (container == null)
		{
			if (listener != null)
				listener.onLoadFailed(this, -1, "Container isn't set");
			return;
		}

		// A reload would otherwise stack a second banner next to the old one in the container.
		removeAdView();

		// Inflating with the container as parent but attachToRoot false gives the view the
		// container's layout params without adding it yet. It is added only once the media view is
		// in place.
		View bannerView = LayoutInflater.from(context).inflate(ResourceIds.bannerIdPrimary, container, false);
		((TextView) bannerView.findViewById(ViewIds.adTitle)).setText(inMobiNative.getAdTitle());
		((TextView) bannerView.findViewById(ViewIds.adDescription)).setText(inMobiNative.getAdDescription());

		TextView adCtaView = bannerView.findViewById(ViewIds.adCta);
		adCtaView.setText(inMobiNative.getAdCtaText());
		adCtaView.setOnClickListener(view -> reportClick(inMobiNative, view));

		ImageView adIconView = bannerView.findViewById(ViewIds.adIcon);

		Picasso.get().load(inMobiNative.getAdIconUrl()).into(adIconView);

		RatingBar adStars = bannerView.findViewById(ViewIds.adRating);
		float rating = inMobiNative.getAdRating();
		// Ratings below 3.5 are hidden entirely rather than shown as a low star count.
		if (rating >= 3.5)
			adStars.setRating(rating);
		else
			adStars.setVisibility(View.GONE);

		// Height is always reported as -1, so the listener gets no fixed height from this adapter.
		int bannerHeight = -1;

		int expectedWidth = 300;

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Fallback when the container has no parent: 300dp converted to pixels, for example 600 px
		// at density 2, with 300 reported as the expected width.
		int measuredWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, dm);

		ViewGroup parent = (ViewGroup) container.getParent();
		if (parent != null)
		{
			measuredWidth = parent.getMeasuredWidth();

			// The cast assumes the container sits in a FrameLayout. Any other params type throws
			// ClassCastException here. The margins are already pixels, so they are subtracted
			// directly.
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
			if (lp != null)
				measuredWidth -= (lp.leftMargin + lp.rightMargin);

			// width is only reported when it is capped by maxWidth
			expectedWidth = -1;
			// With maxWidth 320dp at density 2, the cap is 640 px. A parent 1080 px wide with 16
			// px margins on each side gives 1048 px, which is over the cap, so the width becomes
			// 640 px and 320 is reported. A maxWidth of 0 or less means no cap.
			if (this.maxWidth > 0)
			{
				int maxWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.maxWidth, dm);
				if (measuredWidth > maxWidthPx)
				{
					expectedWidth = this.maxWidth;
					measuredWidth = maxWidthPx;
				}
			}
		}

		ViewGroup mediaContainer = bannerView.findViewById(ViewIds.mediaContainer);

		// The media view gets the banner width minus the banner's own horizontal padding, so it
		// fits inside the inflated layout.
		int primaryWidth = measuredWidth - (bannerView.getPaddingLeft() + bannerView.getPaddingRight());
		View primaryView = inMobiNative.getPrimaryViewOfWidth(context, mediaContainer, container, primaryWidth);
		mediaContainer.addView(primaryView);

		adView = bannerView;
		container.addView(bannerView);

		if (listener != null)
			listener.onLoaded(this, expectedWidth, bannerHeight);
	}

	/**
	 * Only the call-to-action view is wired to this, so taps elsewhere on the banner do not open
	 * the landing page.
	 */
	public static void reportClick(InMobiNative adNative, View clickedView)
	{
		adNative.reportAdClickAndOpenLandingPage();
	}


	@Override
	public void setListener(BannerListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void load()
	{
		nativeAd.load();
	}
}
