/*
 * Lists every photo in the photo folder, newest first, and shows them in a Gallery of screen-sized
 * images, each decoded when its view is asked for and turned by its saved rotation. The start item
 * is the photo whose path matches the intent's extra; with no match, the first and newest photo is
 * shown.
 */
package com.garleria.camera;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.garleria.image.filter.Utils;

import java.util.List;

/** The saved photos, newest first, one a screen, starting at the extra "photo_file". */
public class PhotosGalleryActivity extends Activity {
    private List<PhotoInfo> mPhotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPhotos = Utils.getPhotosInfo(Integer.MAX_VALUE);
        Gallery gallery = new Gallery(this);
        gallery.setAdapter(new PhotosAdapter());
        String photoFile = getIntent().getStringExtra("photo_file");
        // There is no break, but with unique paths at most one index matches; a missing extra
        // never matches, since equals(null) is false.
        for (int i = 0; i < mPhotos.size(); i++) {
            if (mPhotos.get(i).fileName.equals(photoFile)) {
                gallery.setSelection(i);
            }
        }
        setContentView(gallery);
    }

    private class PhotosAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPhotos.size();
        }

        @Override
        public Object getItem(int position) {
            return mPhotos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new view on each call and decodes the file halved only while it still
            // covers the screen, so large JPEGs are not loaded at full resolution.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            PhotoInfo info = mPhotos.get(position);
            ImageView iv = new ImageView(PhotosGalleryActivity.this);
            iv.setLayoutParams(new Gallery.LayoutParams(dm.widthPixels, dm.heightPixels));
            iv.setImageBitmap(Utils.getFileBmp(info.fileName, dm.widthPixels, dm.heightPixels, false));
            iv.setRotation(info.degree);
            return iv;
        }
    }
}
