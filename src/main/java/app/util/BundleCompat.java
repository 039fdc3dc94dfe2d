/*
 * Reads Parcelables from a Bundle with the class-checked getters on API 33 and later. On older
 * releases it falls back to the untyped getters, whose list result is cast without checking its
 * element type.
 */
package app.util;

import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

public final class BundleCompat {
    public static <T> T getParcelable(Bundle bundle, String key, Class<T> clazz) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return bundle.getParcelable(key, clazz);
        else return bundle.getParcelable(key);
    }

    public static <T> ArrayList<T> getParcelableArrayList(Bundle bundle, String key, Class<? extends T> clazz) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return bundle.getParcelableArrayList(key, clazz);
        else return (ArrayList<T>) bundle.getParcelableArrayList(key);
    }
}
