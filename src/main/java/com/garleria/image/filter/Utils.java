/*
 * Stores and reads photos in a folder on external storage. Saving writes a JPEG and records the
 * rotation as an EXIF orientation; listing sorts the file names in reverse and reads the
 * orientation back into degrees, so each photo keeps its turn. getFileBmp picks a power-of-two
 * sample size from the file's bounds before decoding.
 */
package com.garleria.image.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import com.garleria.camera.PhotoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {

    // EXIF orientations for 0, 90, 180 and 270 degrees.
    private static final int[] ORIENTATIONS = new int[] {
            ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_90,
            ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_270
    };

    private static File getPhotoDir() {
        return new File(Environment.getExternalStorageDirectory(), "DCIM/GarleriaCamera");
    }

    /**
     * Writes the JPEG into the file of the output Uri, or into a new time-named file of the photo
     * folder when it is null, with the degree as its EXIF orientation.
     */
    public static PhotoInfo saveBitmapToFile(Bitmap bmp, int degree, Uri output) {
        File file;
        if (output != null) {
            file = new File(output.getPath());
        } else {
            File dir = getPhotoDir();
            dir.mkdirs();
            // The time pattern sorts as text in time order, which getPhotosInfo relies on to put
            // the newest first; milliseconds keep shots taken in the same second apart.
            file = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US)
                    .format(new Date()) + ".jpg");
        }

        PhotoInfo info = new PhotoInfo();
        info.fileName = file.getAbsolutePath();
        info.degree = degree;
        // Failures are only logged: the info is still returned with the intended path and degree.
        try {
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            ExifInterface exif = new ExifInterface(info.fileName);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                    String.valueOf(ORIENTATIONS[degree / 90 % 4]));
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return info;
    }

    /** The photo folder's pictures, newest first (the names are times), at most max. */
    public static List<PhotoInfo> getPhotosInfo(int max) {
        List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
        File dir = getPhotoDir();
        String[] names = dir.list();
        // null when the folder is missing or unreadable.
        if (names == null) {
            return photos;
        }
        Arrays.sort(names, Collections.reverseOrder());
        // Every entry is listed whatever its name; max only caps the count.
        for (int i = 0; i < names.length && i < max; i++) {
            PhotoInfo info = new PhotoInfo();
            info.fileName = new File(dir, names[i]).getAbsolutePath();
            try {
                int orientation = new ExifInterface(info.fileName).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // An orientation outside the table, or unreadable EXIF data, leaves degree at 0.
                for (int d = 0; d < ORIENTATIONS.length; d++) {
                    if (ORIENTATIONS[d] == orientation) {
                        info.degree = d * 90;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            photos.add(info);
        }
        return photos;
    }

    /** Decodes the file halved as often as it stays at least width x height. */
    public static Bitmap getFileBmp(String path, int width, int height, boolean mutable) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first pass reads only the size. Example: a 2000x1600 file for 480x800 tries
        // 1000x800, which still covers both, so sample is 2; 500x400 falls short in height, so it
        // stops there and decodes 1000x800.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        int sample = 1;
        while (opt.outWidth / (sample * 2) >= width && opt.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        opt = new BitmapFactory.Options();
        opt.inSampleSize = sample;
        opt.inMutable = mutable;
        return BitmapFactory.decodeFile(path, opt);
    }
}
