/*
 * Replaces each pixel's red, green and blue with its integer luma and keeps alpha. The weights sum
 * to 256, so white stays 255 and pure red becomes 76.
 */
package com.garleria.image.filter;

public class GrayFilter implements IFilter {

    @Override
    public String getName() {
        return "Gray";
    }

    @Override
    public void onInit(int width, int height) {
    }

    @Override
    public void onTakePicture(int[] data, int width, int height) {
        for (int i = 0; i < data.length; i++) {
            int c = data[i];
            // Luma weights 0.299, 0.587, 0.114 in 1/256ths.
            int y = (77 * ((c >> 16) & 0xff) + 150 * ((c >> 8) & 0xff) + 29 * (c & 0xff)) >> 8;
            data[i] = (c & 0xff000000) | (y << 16) | (y << 8) | y;
        }
    }
}
