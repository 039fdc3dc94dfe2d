/*
 * LiveData that skips setValue when the new value compares equal to the current one or both are
 * null, so observers see only changes.
 */
package app.util;

import androidx.lifecycle.LiveData;

public class ComparableLiveData<T extends Comparable<T>> extends LiveData<T> {

    @Override
    public void setValue(T value) {
        T old = getValue();
        if (old == null || value == null) {
            if (old != null || value != null) super.setValue(value);
        } else {
            if (old.compareTo(value) == 0) return;
            super.setValue(value);
        }
    }
}
