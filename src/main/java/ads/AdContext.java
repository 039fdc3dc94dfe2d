/*
 * Supplies ad code with an Android context, the current activity and unit ids resolved from string
 * keys.
 */
package ads;

import android.app.Activity;
import android.content.Context;

public interface AdContext {
    Context getContext();
    Activity getActivity();
    String resolveUnitId(String key);
}
