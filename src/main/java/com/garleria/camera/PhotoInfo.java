/*
 * Serializable pair of a photo's absolute path and its rotation in degrees.
 */
package com.garleria.camera;

import java.io.Serializable;

public class PhotoInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String fileName;
    public int degree;
}
