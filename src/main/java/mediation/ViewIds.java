/*
 * Copies the native banner layout's view ids into int constants, which @Keep protects from removal
 * or renaming by code shrinking.
 */
package mediation;

import androidx.annotation.Keep;

import com.renvezo.radiobox.R;

/**
 * View ids in the InMobi native banner layout (ResourceIds.bannerIdPrimary).
 */
@Keep
public final class ViewIds {
	public static final int adTitle = R.id.adTitle;
	public static final int adDescription = R.id.adDescription;
	public static final int adCta = R.id.adCta;
	public static final int adIcon = R.id.adIcon;
	public static final int adRating = R.id.adRating;
	public static final int mediaContainer = R.id.mediaContainer;
}
