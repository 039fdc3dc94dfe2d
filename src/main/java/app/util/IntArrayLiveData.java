/*
 * LiveData of int arrays that skips setValue when the new array holds the same elements in the
 * same order, or both are null.
 */
package app.util;

import androidx.lifecycle.LiveData;

import java.util.Arrays;

public class IntArrayLiveData extends LiveData<int[]> {
    @Override
    public void setValue(int[] value) {
        int[] old = getValue();
        if (old == null || value == null) {
            if (old != null || value != null) super.setValue(value);
        } else {
            if (Arrays.equals(old, value)) return;
            super.setValue(value);
        }
    }
}
