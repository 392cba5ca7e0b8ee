/*
 * Checks that GrayFilter weights colour channels and that VignetteFilter darkens corners while
 * leaving the centre nearly white, both on packed colour arrays. It also checks that a rotation
 * degree saved by Utils.saveBitmapToFile reads back unchanged from Utils.getPhotosInfo.
 */
package com.garleria.image.filter;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {

    @Test
    public void grayWeighsChannelsAndVignetteDarkensCorners() {
        int[] data = new int[] {Color.RED, Color.GREEN};
        new GrayFilter().onTakePicture(data, 2, 1);
        // These values fit luma weights of 0.299 and 0.587 with truncation: 255 × 0.299 = 76.2
        // gives 76, and 255 × 0.587 = 149.7 gives 149.
        assertEquals(Color.rgb(76, 76, 76), data[0]);
        assertEquals(Color.rgb(149, 149, 149), data[1]);

        data = new int[100 * 100];
        java.util.Arrays.fill(data, Color.WHITE);
        VignetteFilter vignette = new VignetteFilter();
        // onInit is given the image size before onTakePicture runs.
        vignette.onInit(100, 100);
        vignette.onTakePicture(data, 100, 100);
        // 40% of the light and a little more, as the corner pixel's centre is half a pixel in.
        assertEquals(Color.rgb(105, 105, 105), data[0]);
        assertEquals(Color.rgb(254, 254, 254), data[50 * 100 + 50]);
    }

    @Test
    public void degreeSurvivesExifRoundTrip() {
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The loop covers 0, 90, 180 and 270; the newest photo info is taken as the one just
        // saved.
        for (int degree = 0; degree < 360; degree += 90) {
            Utils.saveBitmapToFile(bmp, degree, null);
            assertEquals(degree, Utils.getPhotosInfo(1).get(0).degree);
        }
    }
}
