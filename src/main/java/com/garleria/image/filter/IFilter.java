package com.garleria.image.filter;

public interface IFilter {
    String getName();

    /** Called with the size of the picture before it is filtered. */
    void onInit(int width, int height);

    /** Filters the ARGB pixels in place. */
    void onTakePicture(int[] data, int width, int height);
}
