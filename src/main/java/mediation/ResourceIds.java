package mediation;

import androidx.annotation.Keep;

@Keep
@SuppressWarnings("unused")
public final class ResourceIds {
	/**
	 * Kept so the banner id string resources survive resource shrinking.
	 */
	public static final int bannerIdPrimary = R.string.banner_id_primary;
	public static final int bannerIdSecondary = R.string.banner_id_secondary;
}
