/*
 * Copies the native ad layout's view ids into plain int constants; @Keep stops code shrinking from
 * removing or renaming the class or its fields.
 */
package mediation;

import androidx.annotation.Keep;

import com.renvezo.radiobox.R;

/**
 * View ids in the native ad view layout (ResourceIds.bannerIdSecondary).
 */
@Keep
public final class NativeIds {
	/**
	 * Each value is the generated R.id of the layout view with the matching name.
	 */
	public static final int headline = R.id.headline;
	public static final int body = R.id.body;
	public static final int callToAction = R.id.callToAction;
	public static final int icon = R.id.icon;
	public static final int price = R.id.price;
	public static final int starRating = R.id.starRating;
	public static final int image = R.id.image;
	public static final int media = R.id.media;
}
