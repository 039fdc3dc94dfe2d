package mediation;

import androidx.annotation.Keep;

import com.renvezo.radiobox.R;

@Keep
@SuppressWarnings("unused")
public final class ResourceIds {
	/**
	 * Kept so the native banner layouts survive resource shrinking.
	 */
	public static final int bannerIdPrimary = R.layout.banner_id_primary;
	public static final int bannerIdSecondary = R.layout.banner_id_secondary;
}
