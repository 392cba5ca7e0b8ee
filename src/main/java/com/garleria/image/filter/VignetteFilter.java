/*
 * Scales each pixel's colour by 1 minus 0.6 times its squared distance from the centre over the
 * squared centre-to-corner distance, keeping alpha; onInit must run first to set these. For
 * 160x120, the corner pixel's centre gives 9860.5/10000, a factor of about 0.41, so red 255
 * becomes 104.
 */
package com.garleria.image.filter;

/** Darkens the picture toward its corners, down to 40% of the light there. */
public class VignetteFilter implements IFilter {
    private float mCenterX;
    private float mCenterY;
    private float mMaxDist2;

    @Override
    public String getName() {
        return "Vignette";
    }

    @Override
    public void onInit(int width, int height) {
        mCenterX = width / 2f;
        mCenterY = height / 2f;
        mMaxDist2 = mCenterX * mCenterX + mCenterY * mCenterY;
    }

    @Override
    public void onTakePicture(int[] data, int width, int height) {
        for (int y = 0, i = 0; y < height; y++) {
            for (int x = 0; x < width; x++, i++) {
                float dx = x + 0.5f - mCenterX;
                float dy = y + 0.5f - mCenterY;
                float f = 1 - 0.6f * (dx * dx + dy * dy) / mMaxDist2;
                int c = data[i];
                int r = (int) (((c >> 16) & 0xff) * f);
                int g = (int) (((c >> 8) & 0xff) * f);
                int b = (int) ((c & 0xff) * f);
                data[i] = (c & 0xff000000) | (r << 16) | (g << 8) | b;
            }
        }
    }
}
