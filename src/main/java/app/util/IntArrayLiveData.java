package app.util;

import androidx.lifecycle.LiveData;

import java.util.Arrays;

public class IntArrayLiveData extends LiveData<int[]> {
    @Override
    public void l(int[] value) {
        int[] old = getValue();
        // Null counts as equal only to null; a change between null and an array is always
        // dispatched.
        if (old == null || value == null) {
            if (old != null || value != null) super.l(value);
        } else {
            if (Arrays.equals(old, value)) return;
            super.l(value);
        }
    }
}
