/*
 * Robolectric test of ArrayUtils.cropToSquare: it paints a red bitmap with a green 20x20 block at
 * its centre, crops it, and expects a green 20x20 result, for both a wide bitmap and a tall one.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArrayUtilsTest {

    /**
     * Station logos are cropped to their middle square: of red | green | red, the green, whether
     * the logo is wide or tall.
     */
    @Test
    public void cropToSquareKeepsTheMiddleSquare() {
        assertMiddleSquareIsGreen(60, 20);
        assertMiddleSquareIsGreen(20, 60);
    }

    private static void assertMiddleSquareIsGreen(int width, int height) {
        Bitmap logo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        // For 60x20, x runs from 20 to 39 and y from 0 to 19, so green fills exactly the middle
        // third.
        for (int x = (width - 20) / 2; x < (width + 20) / 2; x++)
            for (int y = (height - 20) / 2; y < (height + 20) / 2; y++)
                logo.setPixel(x, y, Color.GREEN);
        Bitmap square = ArrayUtils.cropToSquare(logo);
        assertEquals(20, square.getWidth());
        assertEquals(20, square.getHeight());
        // Checking opposite corners shows the crop starts exactly at the centre offset; a crop
        // shifted by one pixel would include a red column or row at one corner.
        assertEquals(Color.GREEN, square.getPixel(0, 0));
        assertEquals(Color.GREEN, square.getPixel(19, 19));
    }
}
