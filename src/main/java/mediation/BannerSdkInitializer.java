/*
 * Provides a static banner start-up hook that is kept through code shrinking.
 */
package mediation;

import android.content.Context;

import androidx.annotation.Keep;

@Keep
public class BannerSdkInitializer {

	public static void initialize(Context context) {
	}
}
