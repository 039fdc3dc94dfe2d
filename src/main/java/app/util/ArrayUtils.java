/*
 * Stateless static helpers for int and boolean arrays, boxed collections, delimited strings,
 * finished futures and bitmaps. The converters return null for a null input. indexOf, join and
 * splitToInts read their argument directly, so it must not be null.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ArrayUtils {
    public static boolean contains(int[] array, int elem) {
        return indexOf(array, elem) != -1;
    }

    /**
     * A linear scan that returns the first match, so {4, 7, 4} searched for 4 gives 0. It gives -1
     * when nothing matches, including for an empty array.
     */
    public static int indexOf(int[] array, int elem) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == elem) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This never blocks, because get is reached only once isDone is true and the future was not
     * cancelled. A pending, cancelled or failed future, an interrupt and a real null result all
     * give null, so callers cannot tell them apart.
     */
    public static <T> T getOrNull(Future<T> result) {
        if (!result.isDone() || result.isCancelled()) return null;
        try {
            return result.get();
        } catch (ExecutionException | InterruptedException e) {
            return null;
        }
    }

    public static int[] toIntArray(Collection<Integer> collection) {
        if (collection == null) return null;

        int[] array = new int[collection.size()];
        int i = 0;
        for (int e : collection) {
            array[i] = e;
            i++;
        }

        return array;
    }

    /**
     * The delimiter goes before every element except the first, so {1, 2, 3} with ", " gives "1,
     * 2, 3", and an empty array gives "".
     */
    public static String join(CharSequence delimiter, int[] array) {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (int i : array) {
            if (isFirst) isFirst = false;
            else sb.append(delimiter);
            sb.append(i);
        }
        return sb.toString();
    }

    public static Bitmap cropToSquare(Bitmap src) {
        // A square source is returned as the same instance. Any other shape gets a new ARGB_8888
        // bitmap, and drawing at the negative offset puts the centred square at the origin.
        if (src.getWidth() == src.getHeight()) return src;
        // Example: 200x100 gives dx 50, dy 0 and size 100, the middle square of the source.
        int size = Math.min(src.getWidth(), src.getHeight());
        int dx = (src.getWidth() - size) / 2;
        int dy = (src.getHeight() - size) / 2;
        Bitmap dest = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(src, -dx, -dy, null);
        return dest;
    }

    public static int[] splitToInts(String delimiter, String string) {
        // split treats the delimiter as a regular expression and drops trailing empty parts, so
        // "1,2," with "," gives {1, 2}.
        String[] split = string.split(delimiter);
        int[] ints = new int[split.length];
        for (int i = 0; i < split.length; i++) ints[i] = Integer.parseInt(split[i]);
        return ints;
    }

    public static ArrayList<Boolean> toBooleanList(boolean[] array) {
        if (array == null) return null;
        ArrayList<Boolean> list = new ArrayList<>(array.length);
        for (boolean b : array) list.add(b);
        return list;
    }

    public static boolean[] toBooleanArray(Collection<Boolean> collection) {
        if (collection == null) return null;

        boolean[] array = new boolean[collection.size()];
        int i = 0;
        for (boolean e : collection) {
            array[i] = e;
            i++;
        }

        return array;
    }

    public static ArrayList<Integer> toIntegerList(int[] array) {
        if (array == null) return null;
        ArrayList<Integer> list = new ArrayList<>(array.length);
        for (int i : array) list.add(i);
        return list;
    }
}
