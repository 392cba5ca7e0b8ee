package com.garleria.image.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

/** A frame image among the app's assets, drawn over the picture. */
public class Cover {
    private final String mPath;
    private Bitmap mBitmap;

    public Cover(String path) {
        mPath = path;
    }

    /** Draws the frame stretched over the whole canvas; it is loaded at the first draw. */
    public void draw(Context context, Canvas canvas) {
        if (mBitmap == null) {
            try {
                InputStream in = context.getAssets().open(mPath);
                mBitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        canvas.drawBitmap(mBitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
    }
}
