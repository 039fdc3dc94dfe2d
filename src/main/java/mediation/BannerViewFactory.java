/*
 * Builds the Flutter platform views that host mediated banners. create reads a comma-separated
 * network order and an optional background colour from the creation arguments and wraps them in a
 * BannerView. Each BannerView waits for its container's first global layout, converts that pixel
 * size to dp and asks its MediationBannerLoader for a banner of that size. When the loader reports
 * a load, the size is passed to the SizeListener together with the view id. dispose unregisters
 * the layout callback and destroys the loader.
 */
package mediation;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

import ads.AdContext;
import ads.BannerAd;
import ads.MediationBannerLoader;

public class BannerViewFactory extends PlatformViewFactory {

	/**
	 * Called from BannerView's onLoaded override with the platform view id and the loaded banner's
	 * size in dp.
	 */
	public interface SizeListener {
		void onBannerSized(int viewId, int widthDp, int heightDp);
	}

	public final AdContext adContext;
	public final SizeListener listener;

	public BannerViewFactory(@NonNull AdContext adContext, @NonNull SizeListener listener) {
		// StandardMessageCodec decodes the creation arguments, so a map sent from Dart arrives in
		// create as a Map.
		super(StandardMessageCodec.INSTANCE);
		this.adContext = adContext;
		this.listener = listener;
	}

	@NonNull
	@Override
	@SuppressWarnings("unchecked")
	public PlatformView create(Context context, int viewId, @Nullable Object args) {
		// Stays empty when args is not a map or has no "order"; "a,b" gives {"a","b"}, and
		// String.split drops trailing empties, so "a,b," gives the same.
		String[] order = new String[0];
		// Null leaves the container's default background untouched.
		Integer backgroundColor = null;
		if (args instanceof Map) {
			Map<String, Object> map = (Map<String, Object>)args;
			String orderStr = (String)map.get("order");
			if (orderStr != null)
				order = orderStr.split(",");
			// The codec delivers the colour as an Integer, or as a Long when it needs more than 31
			// bits (alpha from 0x80); intValue keeps the low 32 bits as an ARGB int.
			Number color = (Number)map.get("color");
			if (color != null) {
				backgroundColor = color.intValue();
			}
		}
		BannerView result = new BannerView(adContext, viewId, order, backgroundColor);
		// The constructor only registers the layout callback, and loadBanner is requested from
		// that callback, so the listener is set before any load begins.
		result.setSizeListener(listener);
		return result;
	}

	public static class BannerView implements PlatformView {

		public final int viewId;
		public final MediationBannerLoader banner;
		public final FrameLayout container;
		/**
		 * Read in onLoaded; while null, size reports are dropped.
		 */
		public SizeListener sizeListener;

		public BannerView(@NonNull AdContext adContext, int viewId, @NonNull String[] order, @Nullable Integer backgroundColor) {
			this.viewId = viewId;

			container = new FrameLayout(adContext.getContext());
			if (backgroundColor != null) {
				container.setBackgroundColor(backgroundColor);
			}
			// The override keeps the superclass behaviour and then forwards the size, using the
			// captured viewId.
			banner = new MediationBannerLoader(adContext, order, container) {
				@Override
				public void onLoaded(@NonNull BannerAd banner, int widthDp, int heightDp) {
					super.onLoaded(banner, widthDp, heightDp);
					if (sizeListener != null) {
						sizeListener.onBannerSized(viewId, widthDp, heightDp);
					}
				}
			};

			// Field initializers run before the constructor body, so layoutListener is already
			// assigned here even though it is declared further down.
			container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		}

		@Override
		public View getView() {
			return container;
		}

		@Override
		public void dispose() {
			Log.v("BannerView", "dispose: #" + viewId);
			// Covers a dispose that comes before the first layout, so the callback cannot request
			// a banner for a disposed view.
			container.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			banner.destroy();
		}

		/**
		 * One-shot: it sizes and starts the banner on the first layout pass only.
		 */
		public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so later layout passes, such as those after the banner is added,
				// do not start another load.
				container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				float density = container.getResources().getDisplayMetrics().density;
				// Pixels to dp, rounded: 1080 px at density 2.75 gives 392.7, then 393 dp.
				int width = Math.round(container.getWidth() / density);
				int height = Math.round(container.getHeight() / density);
				banner.loadBanner(width, height);
			}
		};

		public void setSizeListener(@Nullable SizeListener sizeListener) {
			this.sizeListener = sizeListener;
		}
	}
}
