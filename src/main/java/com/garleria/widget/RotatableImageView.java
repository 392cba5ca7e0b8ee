package com.garleria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView that CameraActivity turns with setRotation and rotate animations. */
public class RotatableImageView extends ImageView {

    public RotatableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
