package app.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArrayUtilsTest {

    /** Station logos are cropped to their middle square: of red | green | red, the green. */
    @Test
    public void cropToSquareKeepsTheMiddleSquare() {
        Bitmap logo = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        for (int x = 20; x < 40; x++)
            for (int y = 0; y < 20; y++)
                logo.setPixel(x, y, Color.GREEN);
        Bitmap square = ArrayUtils.cropToSquare(logo);
        assertEquals(20, square.getWidth());
        assertEquals(20, square.getHeight());
        assertEquals(Color.GREEN, square.getPixel(0, 0));
        assertEquals(Color.GREEN, square.getPixel(19, 19));
    }
}
