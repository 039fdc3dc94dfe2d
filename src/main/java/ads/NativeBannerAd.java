/*
 * Loads a Google native ad and shows it as a banner inside a container the caller supplies. The
 * constructor builds an AdLoader that calls back into this object. load requests an ad;
 * onNativeAdLoaded then releases any earlier ad, inflates and fills a NativeAdView, optionally
 * caps its width, adds it to the container and reports the result. setContainer must be called
 * before the ad arrives, because inflation and attachment both use the container. destroy and each
 * new load result go through release, which destroys the held ad and detaches its view.
 */
package ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.List;

import mediation.NativeIds;
import mediation.ResourceIds;

@SuppressLint("VisibleForTests")
public class NativeBannerAd extends AdListener implements BannerAd, NativeAd.OnNativeAdLoadedListener {
    /**
     * Used for inflation and for converting dp to pixels.
     */
    private final Context context;
    private final String key;
    private final AdLoader adLoader;
    /**
     * Width cap in dp; zero or less means the view is added without any cap.
     */
    private final int width;
    /**
     * Null until setContainer runs; onNativeAdLoaded reports failure -1 while it is null.
     */
    private ViewGroup container;

    private BannerListener listener;
    /**
     * nativeAd and nativeAdView are both non-null only after a successful load, and release clears
     * both.
     */
    private NativeAd nativeAd;
    private NativeAdView nativeAdView;

    public NativeBannerAd(
            Context context,
            String key,
            String adUnitId,
            int width
    ) {
        this.context = context;
        this.key = key;
        this.width = width;
        // This object is both the native-ad callback and the ad listener, so results come back to
        // onNativeAdLoaded or onAdFailedToLoad.
        this.adLoader = new AdLoader.Builder(context, adUnitId)
                .forNativeAd(this)
                .withAdListener(this)
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();
    }

    /**
     * Returns a view bound to ad, or null if no inflater or no view is obtained. The layout's root
     * must be a NativeAdView, or the cast throws ClassCastException.
     */
    private NativeAdView inflateView(NativeAd ad) {
        LayoutInflater inflater = LayoutInflater.from(context);

        if (inflater == null) {
            return null;
        }

        // container only supplies the layout params, because attachToRoot is false; the caller
        // adds the view itself.
        NativeAdView adView = (NativeAdView) inflater.inflate(ResourceIds.bannerIdSecondary, container, false);

        if (adView == null) {
            return null;
        }

        // Asset views that the layout lacks come back null, and every fill step below skips them.
        adView.setHeadlineView(adView.findViewById(NativeIds.headline));
        adView.setBodyView(adView.findViewById(NativeIds.body));
        adView.setCallToActionView(adView.findViewById(NativeIds.callToAction));
        adView.setIconView(adView.findViewById(NativeIds.icon));
        adView.setPriceView(adView.findViewById(NativeIds.price));
        adView.setStarRatingView(adView.findViewById(NativeIds.starRating));
        adView.setImageView(adView.findViewById(NativeIds.image));
        adView.setMediaView(adView.findViewById(NativeIds.media));

        // Set View data
        TextView headlineView = (TextView) adView.getHeadlineView();
        if (headlineView != null) {
            headlineView.setText(ad.getHeadline());
        }

        TextView bodyView = (TextView) adView.getBodyView();
        if (bodyView != null) {
            bodyView.setText(ad.getBody());
        }

        TextView callToActionView = (TextView) adView.getCallToActionView();
        if (callToActionView != null) {
            callToActionView.setText(ad.getCallToAction());
        }

        ImageView iconView = (ImageView) adView.getIconView();
        if (iconView != null) {
            NativeAd.Image image = ad.getIcon();
            if (image != null) {
                iconView.setImageDrawable(image.getDrawable());
            } else {
                // A missing icon clears the drawable instead of leaving an earlier one in place.
                iconView.setImageDrawable(null);
            }
        }

        ImageView imageView = (ImageView) adView.getImageView();
        MediaView mediaView = adView.getMediaView();

        MediaContent mediaContent = ad.getMediaContent();

        // Either the media view or the static image is shown, never both. With media content the
        // image is hidden; otherwise the media view is hidden and the first image is shown if
        // there is one.
        if (mediaContent != null) {
            // Media exist
            // Remove static image
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }

            if (mediaView != null) {
                mediaView.setMediaContent(mediaContent);
            }
        } else {
            if (mediaView != null) {
                mediaView.setVisibility(View.GONE);
            }

            if(imageView != null) {
                List<NativeAd.Image> images = ad.getImages();
                // An empty or null list, or a null first entry, hides the image view.
                if(images != null && !images.isEmpty()) {
                    NativeAd.Image image = images.get(0);
                    if(image != null) {
                        imageView.setImageDrawable(image.getDrawable());
                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        }

        TextView priceView = (TextView) adView.getPriceView();
        if (priceView != null) {
            String price = ad.getPrice();
            // A null price hides its view instead of showing empty text.
            if (price != null) {
                priceView.setVisibility(View.VISIBLE);
                priceView.setText(price);
            } else {
                priceView.setVisibility(View.GONE);
            }
        }

        RatingBar starRatingView = (RatingBar) adView.getStarRatingView();
        if (starRatingView != null) {
            Double starRating = ad.getStarRating();
            // Ratings under 3.5 are hidden: 4.2 is shown, while 3.0 or a missing rating hides the
            // bar.
            if (starRating != null && starRating >= 3.5) {
                starRatingView.setRating(starRating.floatValue());
                starRatingView.setVisibility(View.VISIBLE);
            } else {
                starRatingView.setVisibility(View.GONE);
            }
        }

        // Assign native ad
        adView.setNativeAd(ad);
        return adView;
    }

    private void release() {
        // Each step checks for null, so with nothing loaded the method does nothing; afterwards
        // both fields are null.
        if (nativeAd != null && nativeAdView != null) {
            MediaContent mediaContent = nativeAd.getMediaContent();
            // For video content, the MediaView is unbound and the ad is
            // re-registered before destroy.
            if (mediaContent != null && mediaContent.hasVideoContent()) {
                nativeAdView.setMediaView(null);
                nativeAdView.setNativeAd(nativeAd);
            }
        }

        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }

        if (nativeAdView != null) {
            // The view is removed from whichever parent holds it, which need not be the current
            // container.
            ViewGroup parent = (ViewGroup) nativeAdView.getParent();
            if (parent != null) {
                parent.removeView(nativeAdView);
            }
            nativeAdView = null;
        }
    }

    @Override
    public void setContainer(ViewGroup container) {
        // Only stores the container; nothing is added until an ad loads, so a change affects only
        // later load results.
        this.container = container;
    }

    @Override
    public void destroy() {
        // Performs the same cleanup that runs before each new ad; the AdLoader and listener stay
        // set, so load can be called again.
        release();
    }

    @Override
    public void onNativeAdLoaded(NativeAd nativeAd) {
        // Without a container nothing can be inflated or attached, so the ad is reported as a
        // failure with -1.
        if (container == null) {
            if (listener != null) {
                listener.onLoadFailed(this, -1, "Container isn't set");
            }
            return;
        }

        // Clears the previous ad and view first, so a new result replaces the earlier view instead
        // of stacking another one in the container.
        release();

        nativeAdView = inflateView(nativeAd);
        if (nativeAdView == null) {
            if (listener != null) {
                listener.onLoadFailed(this, -2, "Can't create View");
            }

            return;
        }

        // Limit the ad view to the requested width (dp) when the available space is wider
        int adWidth = -1;
        // Example: width 320 dp at density 2.0 gives bannerWidth 640 px. A parent measured at 1080
        // px with 16 px margins on each side leaves 1048, which exceeds 640, so the view gets
        // width 640 and adWidth becomes 320. With a 600 px parent no cap applies and adWidth stays
        // -1.
        if(width > 0) {
            ViewGroup.LayoutParams params = nativeAdView.getLayoutParams();
            // The available width comes from the container's parent. Before that parent is
            // measured its measured width is 0, so no cap is applied.
            ViewGroup parent = (ViewGroup) container.getParent();
            if(parent != null) {
                int parentWidth = parent.getMeasuredWidth();
                // The container's layout params must be FrameLayout.LayoutParams or null, or the
                // cast throws ClassCastException.
                FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) container.getLayoutParams();
                if(containerParams != null) {
                    parentWidth -= containerParams.leftMargin + containerParams.rightMargin;
                }

                int bannerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, context.getResources().getDisplayMetrics());
                if (parentWidth > bannerWidth) {
                    adWidth = width;
                    if (params == null) {
                        params = new ViewGroup.LayoutParams(bannerWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    } else {
                        params.width = bannerWidth;
                    }
                }
            }

            // Adds the view with its inflated layout params, width-capped when the branch above
            // applied.
            container.addView(nativeAdView, params);
        } else {
            container.addView(nativeAdView);
        }

        // Stored only after the view is attached, so release on the next result finds both the ad
        // and its view.
        this.nativeAd = nativeAd;
        if (listener != null) {
            // Reports the capped width in dp or -1, and height always as -1.
            listener.onLoaded(this, adWidth, -1);
        }
    }

    // BannerAd
    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    @Override
    public void load() {
        // Skips the call while a request is in progress, so repeated load calls do not stack
        // requests.
        if(!adLoader.isLoading()) {
            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    // AdListener
    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        if (listener != null) {
            // Passes the SDK's error code and message through unchanged.
            listener.onLoadFailed(this, loadAdError.getCode(), loadAdError.getMessage());
        }
    }
}
