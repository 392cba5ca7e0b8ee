/*
 * Turns each NV21 preview frame into ARGB pixels, runs them through the chosen filter and draws
 * them stretched over the view's surface, with the chosen cover on top. onTakenPicture applies the
 * same filter and cover to a taken picture, so the saved photo matches the preview. The pixel
 * array and the frame bitmap are reused across frames.
 */
package com.garleria.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.garleria.image.filter.Cover;
import com.garleria.image.filter.IFilter;

/** Draws each preview frame through the chosen filter, with the chosen cover over it. */
public class FilterSurfaceView extends SurfaceViewBase {
    private IFilter mFilter;
    private Cover mCover;
    private int[] mArgb;
    // The last preview frame, reused while the preview size stays the same.
    Bitmap mFrame;

    public FilterSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilter(IFilter filter) {
        mFilter = filter;
    }

    public void addCover(Cover cover) {
        mCover = cover;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        int w = mPreviewSize.width;
        int h = mPreviewSize.height;
        // Rebuilt only when the pixel count changes; 640x480 needs 307,200 ints.
        if (mArgb == null || mArgb.length != w * h) {
            mArgb = new int[w * h];
            mFrame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        decodeNV21(data, mArgb, w, h);
        applyFilter(mArgb, w, h);
        mFrame.setPixels(mArgb, 0, w, 0, 0, w, h);

        // null while the surface is not ready: the frame is not shown.
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            canvas.drawBitmap(mFrame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()),
                    null);
            if (mCover != null) {
                mCover.draw(getContext(), canvas);
            }
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /** The taken picture, filtered, with the cover stretched over it. */
    public Bitmap onTakenPicture(int[] argb, int w, int h) {
        // Filters the caller's array in place; the cover is stretched to the picture's size, not
        // the view's.
        applyFilter(argb, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.setPixels(argb, 0, w, 0, 0, w, h);
        if (mCover != null) {
            mCover.draw(getContext(), new Canvas(bmp));
        }
        return bmp;
    }

    /**
     * onInit runs before every pass, so size-dependent filter state such as the vignette centre
     * matches this frame.
     */
    private void applyFilter(int[] argb, int w, int h) {
        if (mFilter != null) {
            mFilter.onInit(w, h);
            mFilter.onTakePicture(argb, w, h);
        }
    }

    /** YUV 4:2:0 with interleaved V and U (NV21) to ARGB, in fixed point (1.164 = 1192/1024). */
    private static void decodeNV21(byte[] nv21, int[] argb, int w, int h) {
        // Channels carry 10 fraction bits and clamp to 262143, whose top 8 of 18 bits are the
        // 0..255 value. Example with Y=V=U=200: y=1192*184=219328 and v=u=72; r and b clamp to
        // 255, and g=130552 gives 127.
        int frameSize = w * h;
        for (int j = 0, p = 0; j < h; j++) {
            // Each V,U row serves two Y rows, and its w bytes hold w/2 pairs.
            int uvp = frameSize + (j >> 1) * w;
            int u = 0;
            int v = 0;
            for (int i = 0; i < w; i++, p++) {
                int y = 1192 * Math.max((0xff & nv21[p]) - 16, 0);
                // Even columns read the next pair; odd columns reuse it.
                if ((i & 1) == 0) {
                    v = (0xff & nv21[uvp++]) - 128;
                    u = (0xff & nv21[uvp++]) - 128;
                }
                int r = clamp(y + 1634 * v);
                int g = clamp(y - 833 * v - 400 * u);
                int b = clamp(y + 2066 * u);
                argb[p] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }

    private static int clamp(int c) {
        return Math.min(Math.max(c, 0), 262143);
    }
}
