/*
 * Runs a full-screen camera screen where the user picks a live filter or frame from two swappable
 * strips, sets flash, sound, zoom and camera facing, and takes pictures. A capture goes from the
 * capture button through the preview view's takePicture to onPictureTaken, which downsamples the
 * JPEG, passes its pixels back to the preview view for the final bitmap, saves it, and either
 * returns a result and finishes or restarts the preview. The smoothed accelerometer reading in
 * mAccelerometer, frozen while mTakingPic is set, decides the saved orientation. Flash and sound
 * choices are read from preferences in onCreate and written back in onStop.
 */
package com.garleria.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garleria.image.filter.Cover;
import com.garleria.image.filter.IFilter;
import com.garleria.image.filter.Utils;
import com.garleria.widget.HorizontalListView;
import com.garleria.widget.RotatableImageView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.UMFeedbackService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraActivity extends Activity implements View.OnClickListener, Camera.PictureCallback,
        SeekBar.OnSeekBarChangeListener, SurfaceViewBase.OnCameraChangedListener {
    private static final String TAG = CameraActivity.class.getName();

    /**
     * Edge length in pixels of the square box that gallery thumbnails are scaled to fit.
     */
    private static final int THUMBNAIL_SIZE = 50;

    /**
     * Indexed by mShutterFlash, so its order must match the 0, 1, 2 cases in updateFlashIcon and
     * the stored preference index.
     */
    private static final String[] FLASH_MODELS = new String[] {
            android.hardware.Camera.Parameters.FLASH_MODE_OFF,
            android.hardware.Camera.Parameters.FLASH_MODE_ON,
            android.hardware.Camera.Parameters.FLASH_MODE_AUTO
    };

    private static final int MENU_FEEDBACK = 1;
    private static final int MENU_ABOUT = 2;

    private FilterSurfaceView mSvCameraView;
    private ImageView mCaptureBtn;
    private HorizontalListView mFiltersGallery;
    private FiltersAdapter mFilterGalleryAdapter;
    private ImageView mSettingIv;
    private ImageView mCamSwitcherIv;
    private ImageView mSoundIv;
    private ImageView mFlashIv;
    private RotatableImageView mPicGalleryIv;
    private SeekBar mZoomSb;
    private ViewGroup mSettingContainer;
    private TextView mTabFilterTv;
    private TextView mTabFrameTv;
    private HorizontalListView mFramesGallery;
    private FramesAdapter mFramesGalleryAdapter;

    /**
     * Measured once in onCreate through measureView, before any layout pass has run.
     */
    private int mPicGalleryIvHeight;
    private int mPicGalleryIvWidth;

    /**
     * Built on first use in updatePicGallery and then reused for every later capture.
     */
    private AnimationSet mUpdatePicAnim;

    /**
     * Owned here so the old thumbnail can be recycled before a new one replaces it.
     */
    private Bitmap mThumbnail;

    /**
     * Last orientation in degrees, as given by estimateDegree or onRotationChanged.
     */
    private int mDegree;
    /**
     * Amount the settings container's bottom padding goes negative to slide the strips out of
     * view.
     */
    private int mFilterGalleryHeight;

    /**
     * Low-pass smoothed accelerometer axes, updated by the sensor listener and read by
     * estimateDegree.
     */
    private float[] mAccelerometer = new float[3];
    private float[] mMagnetic = new float[3];

    private SensorManager mSensorManager;
    private Sensor mAccelerometerSensor;

    /**
     * Position of the chosen frame, only sent with analytics events.
     */
    private int mFrameIdx;
    /**
     * Null means no filter is applied to the preview.
     */
    private IFilter mFilter;
    private String mFilterName = "Orignal";
    /**
     * Set when a capture starts and cleared after the preview restarts; it blocks a second capture
     * and freezes the accelerometer smoothing.
     */
    private boolean mTakingPic = false;
    private Handler mHandler = new Handler();
    /**
     * Kept so a new panel slide can stop one still running.
     */
    private SmoothOpenRunnable mCurrentOpenRunnable;

    /**
     * Whether the settings strips are shown; starts true, matching the selected settings icon in
     * onCreate.
     */
    private boolean mOpened = true;

    private Uri mOutputUri;
    /**
     * Read from the launch intent; when it is 101, a capture is returned to the caller instead of
     * resuming the preview.
     */
    private int mLunchMode = 100;

    private boolean mShutterSound = false;
    private int mShutterFlash = 0; // 0,1,2,对应Flash_model的FLASH_MODEL_OFF, FLASH_MODEL_ON,
                                   // FLASH_MODEL_AUTO


    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops the two items from piling up, since this runs each time the menu is
        // shown.
        menu.clear();
        menu.add(Menu.NONE, MENU_FEEDBACK, Menu.NONE, R.string.feedback);
        menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.about);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_FEEDBACK:
                MobclickAgent.onEvent(this, "Feedback");
                UMFeedbackService.setGoBackButtonVisible();
                UMFeedbackService.openUmengFeedbackSDK(this);
                break;
            case MENU_ABOUT: {
                MobclickAgent.onEvent(this, "About");
                Intent aboutI = new Intent(this, AboutActivity.class);
                startActivity(aboutI);
            }
                break;
        }
        return true;
    }


    /**
     * Renders the bundled sample drawable through every non-null filter in the adapter and writes
     * each result as a PNG named after the filter under a CameraExtra folder on external storage.
     * Write failures are only printed and the loop goes on to the next filter.
     */
    public void generateIcons() {

        File outDir = new File(Environment.getExternalStorageDirectory(), "CameraExtra");
        if (!outDir.exists()) {
            outDir.mkdir();
        }

        Bitmap originBmp = BitmapFactory.decodeResource(getResources(), R.drawable.sample);
        int width = originBmp.getWidth();
        int height = originBmp.getHeight();

        int[] data = new int[width * height];
        for (IFilter filter : FiltersAdapter.mFilters) {
            if (filter == null)
                continue;
            // Each filter is sized to the sample before it processes pixels.
            filter.onInit(width, height);
            // Refilling data from the source bitmap each pass keeps one filter's changes to the
            // shared array out of the next filter's input.
            originBmp.getPixels(data, 0, width, 0, 0, width, height);
            filter.onTakePicture(data, width, height);
            Bitmap result = Bitmap.createBitmap(data, width, height, originBmp.getConfig());

            File outFile = new File(outDir, filter.getName() + ".png");

            try {
                FileOutputStream fout = new FileOutputStream(outFile);

                result.compress(Bitmap.CompressFormat.PNG, 100, fout);
                fout.flush();
                fout.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These window settings come before setContentView, since a window feature can't be
        // requested after content is set.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        // 100 is the default mode, which keeps the camera open after each shot.
        mLunchMode = intent.getIntExtra("lunch_mode", 100);
        mOutputUri = intent.getParcelableExtra("output");

        setContentView(R.layout.camera_layout);
        mCaptureBtn = (ImageView) findViewById(R.id.btn_capture);
        mSvCameraView = (FilterSurfaceView) findViewById(R.id.sv_camera_preview);
        mCamSwitcherIv = (ImageView) findViewById(R.id.iv_cam_switcher);
        mPicGalleryIv = (RotatableImageView) findViewById(R.id.iv_pic_gallery);
        mSettingIv = (ImageView) findViewById(R.id.iv_setting);
        mSettingIv.setSelected(mOpened);

        mSettingContainer = (ViewGroup) findViewById(R.id.settings_container);

        mCaptureBtn.setOnClickListener(this);
        // The switcher is hidden when no front camera exists, so its click case never runs there.
        if (CameraUtil.hasFrontFacingCamera()) {
            mCamSwitcherIv.setOnClickListener(this);
        } else {
            mCamSwitcherIv.setVisibility(View.GONE);
        }

        SharedPreferences sp = getSharedPreferences("com.jike.jicamera", Context.MODE_PRIVATE);
        mShutterSound = sp.getBoolean("cam_sound", false);
        // The stored index is used directly into FLASH_MODELS; onStop only ever writes 0, 1 or 2
        // there.
        mShutterFlash = sp.getInt("cam_flash_idx", 0);
        mSvCameraView.setCameraFlashMode(FLASH_MODELS[mShutterFlash]);

        mPicGalleryIv.setOnClickListener(this);
        mSettingIv.setOnClickListener(this);

        mSoundIv = (ImageView) findViewById(R.id.iv_cam_sound);
        mSoundIv.setOnClickListener(this);

        mFlashIv = (ImageView) findViewById(R.id.iv_cam_flash);
        mFlashIv.setOnClickListener(this);

        mSoundIv.setSelected(mShutterSound);
        updateFlashIcon();

        mZoomSb = (SeekBar) findViewById(R.id.sb_zoom);
        mZoomSb.setOnSeekBarChangeListener(this);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        mFiltersGallery = (HorizontalListView) findViewById(R.id.lv_filters);
        mFilterGalleryAdapter = new FiltersAdapter();
        mFiltersGallery.setAdapter(mFilterGalleryAdapter);
        mFiltersGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parend, View view, int position, long id) {
                // A null item stands for the unfiltered preview and sets the name back to the
                // default.
                mFilter = (IFilter) mFilterGalleryAdapter.getItem(position);
                if (mFilter != null) {
                    mFilterName = mFilter.getClass().getSimpleName();
                } else {
                    mFilterName = "Orignal";
                }

                MobclickAgent.onEvent(CameraActivity.this, "ChooseFilter", mFilterName);
                // The preview view gets the same filter object, null included, so the live image
                // and the analytics name stay in step.
                mSvCameraView.setFilter(mFilter);
                mFilterGalleryAdapter.setSelection(position);
            }
        });

        mTabFilterTv = (TextView) findViewById(R.id.tv_tab_filter);
        mTabFilterTv.setOnClickListener(this);
        mTabFilterTv.setSelected(true);
        mTabFrameTv = (TextView) findViewById(R.id.tv_tab_frame);
        mTabFrameTv.setOnClickListener(this);

        mFramesGallery = (HorizontalListView) findViewById(R.id.lv_frames);
        mFramesGalleryAdapter = new FramesAdapter();
        mFramesGallery.setAdapter(mFramesGalleryAdapter);
        mFramesGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mFrameIdx = position;
                String framePath = (String) mFramesGalleryAdapter.getItem(position);
                // A null path removes any frame from the preview; otherwise a Cover is built from
                // the asset path.
                if (framePath == null) {
                    mSvCameraView.addCover(null);
                } else {
                    mSvCameraView.addCover(new Cover(framePath));
                }

                mFramesGalleryAdapter.setSelection(position);
                MobclickAgent.onEvent(CameraActivity.this, "ChooseFrame", String.valueOf(position));
            }
        });

        mFilterGalleryHeight = getResources().getDimensionPixelSize(R.dimen.settings_gallery_height);

        // Measuring by hand lets the thumbnail size be known now, before the first layout.
        measureView(mPicGalleryIv);
        mPicGalleryIvWidth = mPicGalleryIv.getMeasuredWidth();
        mPicGalleryIvHeight = mPicGalleryIv.getMeasuredHeight();

        // Registered last, after mZoomSb and mFlashIv exist, since the callback shows or hides
        // them.
        mSvCameraView.setOnCameraChangedListener(this);
    }

    /**
     * Shows the newest saved photo, or a default image when none is found. Its file name goes into
     * the view's tag, which the gallery click sends to the gallery screen.
     */
    private void loadLastPicThumbnail() {
        List<PhotoInfo> photosInfo = Utils.getPhotosInfo(1);
        if (photosInfo != null && photosInfo.size() >= 1) {
            PhotoInfo photoInfo = photosInfo.get(0);
            mThumbnail = Utils.getFileBmp(photoInfo.fileName, THUMBNAIL_SIZE, THUMBNAIL_SIZE, false);
            mPicGalleryIv.setImageBitmap(mThumbnail);
            mPicGalleryIv.setRotation(photoInfo.degree);
            mPicGalleryIv.setTag(photoInfo.fileName);
        } else {
            mPicGalleryIv.setImageResource(R.drawable.ic_default_thumb);
            mPicGalleryIv.setRotation(0);
        }

    }

    /**
     * Returns the pitch angle in degrees from the stored accelerometer and magnetic readings, or
     * Float.MIN_VALUE as a marker when no rotation matrix can be built from them.
     */
    private float calculateOrientation() {
        float[] values = new float[3];
        float[] R = new float[9];
        float degree = Float.MIN_VALUE;

        if (SensorManager.getRotationMatrix(R, null, mAccelerometer, mMagnetic)) {
            SensorManager.getOrientation(R, values);
            degree = (float) Math.toDegrees(values[1]);
        }

        return degree;
    }

    /**
     * Smooths accelerometer events into mAccelerometer; magnetic events are ignored.
     */
    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // Skipping updates while a capture runs keeps the reading from the moment the
                    // button was pressed for estimateDegree.
                    if (!mTakingPic) {
                        // low-pass filter on the accelerometer readings
                        float[] values = event.values;
                        // Each new sample moves the stored value a fifth of the way: from 0 with a
                        // reading of 10 it becomes 2, then 3.6 on the next identical reading.
                        mAccelerometer[0] = mAccelerometer[0] * 0.8f + values[0] * 0.2f;
                        mAccelerometer[1] = mAccelerometer[1] * 0.8f + values[1] * 0.2f;
                        mAccelerometer[2] = mAccelerometer[2] * 0.8f + values[2] * 0.2f;
                    }
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        // Paired with unregisterListener in onPause so the sensor only runs while the screen is in
        // front.
        mSensorManager.registerListener(mSensorEventListener, mAccelerometerSensor,
                SensorManager.SENSOR_DELAY_NORMAL);

        // Reloaded on each resume so a photo deleted or added in the gallery shows up when
        // returning here.
        loadLastPicThumbnail();

        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {

        mSensorManager.unregisterListener(mSensorEventListener);
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        // Saved in onStop, so flash and sound choices made in this session are restored by the
        // next onCreate.
        SharedPreferences sp = getSharedPreferences("com.jike.jicamera", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("cam_flash_idx", mShutterFlash);
        editor.putBoolean("cam_sound", mShutterSound);
        editor.commit();
        super.onStop();
    }

    /**
     * Picks 0, 90, 180 or 270 from whichever smoothed axis is stronger. With x = 9.8 and y = 0.5,
     * x is positive and larger, giving 0; with x = -1 and y = 9.5, y wins and is positive, giving
     * 90. For the front camera the result is turned by 180, so 0 becomes 180 and 270 becomes 90.
     */
    private int estimateDegree() {
        int rot = 0;

        if (mAccelerometer[0] > 0) {
            if (mAccelerometer[0] > Math.abs(mAccelerometer[1])) {
                rot = 0;
            } else {
                if (mAccelerometer[1] > 0) {
                    rot = 90;
                } else {
                    rot = 270;
                }
            }
        } else {
            // A negative x that dominates y gives 180, the mirror of the positive case.
            if (-mAccelerometer[0] > Math.abs(mAccelerometer[1])) {
                rot = 180;
            } else {
                if (mAccelerometer[1] > 0) {
                    rot = 90;
                } else {
                    rot = 270;
                }
            }
        }

        if (mCamFrontFacing) {
            rot = (rot + 180) % 360;
        }

        return rot;
    }

    /**
     * Maps the 0, 1, 2 flash index to its icon; any other value leaves the icon unchanged.
     */
    private void updateFlashIcon() {
        switch (mShutterFlash) {
            case 0:
                mFlashIv.setImageResource(R.drawable.ic_flash_off);
                break;

            case 1:
                mFlashIv.setImageResource(R.drawable.ic_flash_on);
                break;

            case 2:
                mFlashIv.setImageResource(R.drawable.ic_flash_auto);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_cam_switcher: {
                MobclickAgent.onEvent(CameraActivity.this, "SwitchCamera");
                // The facing flag flips only when the view reports the switch worked, so
                // estimateDegree keeps matching the camera in use.
                if (mSvCameraView.switchCamera(!mCamFrontFacing)) {
                    mCamFrontFacing = !mCamFrontFacing;
                }

            }
                break;

            case R.id.iv_cam_sound: {
                MobclickAgent.onEvent(CameraActivity.this, "SwitchSound");
                mShutterSound = !mShutterSound;
                v.setSelected(mShutterSound);
            }
                break;

            case R.id.iv_cam_flash: {
                MobclickAgent.onEvent(this, "SwitchFlash");
                // Cycles off, on, auto and back to off: 2 + 1 wraps to 0.
                mShutterFlash = (mShutterFlash + 1) % 3;
                updateFlashIcon();
                mSvCameraView.setCameraFlashMode(FLASH_MODELS[mShutterFlash]);
            }
                break;

            case R.id.iv_pic_gallery: {
                MobclickAgent.onEvent(this, "GotoGallery");
                Intent gallery = new Intent(this, PhotosGalleryActivity.class);
                // The tag was set from the latest photo's file name, or is null when none was
                // found.
                String path = (String) v.getTag();
                gallery.putExtra("photo_file", path);
                startActivity(gallery);
            }
                break;
            case R.id.btn_capture: {
                // A tap during a running capture is dropped, so takePicture is never called twice
                // before onPictureTaken resets the flag.
                if (mTakingPic) {
                    return;
                }
                MobclickAgent.onEvent(this, "Capture", String.format("%s : %d", mFilterName,
                        mFrameIdx));
                mTakingPic = true;
                // This activity is the JPEG callback, so the result arrives in onPictureTaken.
                mSvCameraView.takePicture(mShutterCallback, null, this);
            }
                break;
            case R.id.iv_setting: {
                MobclickAgent.onEvent(this, "FilterSetting");
                mOpened = !mOpened;
                openFilterGallery(mOpened);
                v.setSelected(mOpened);
            }
                break;
            case R.id.tv_tab_filter: {
                MobclickAgent.onEvent(this, "FiltersTab");
                mFiltersGallery.setVisibility(View.VISIBLE);
                mFramesGallery.setVisibility(View.GONE);
                mTabFilterTv.setSelected(true);
                mTabFrameTv.setSelected(false);
            }
                break;
            case R.id.tv_tab_frame: {
                MobclickAgent.onEvent(this, "FramesTab");
                mFiltersGallery.setVisibility(View.GONE);
                mFramesGallery.setVisibility(View.VISIBLE);
                mTabFilterTv.setSelected(false);
                mTabFrameTv.setSelected(true);
            }
                break;
        }
    }

    /**
     * Slides the strips by animating the container's bottom padding: 0 is fully open and
     * -mFilterGalleryHeight fully closed. Any running slide is stopped first so two runnables
     * don't fight over the padding, and nothing is posted when the padding is already at the
     * target.
     */
    private void openFilterGallery(boolean open) {
        if (mCurrentOpenRunnable != null) {
            mCurrentOpenRunnable.stop();
        }

        int bottom = mSettingContainer.getPaddingBottom();

        if (open && bottom != 0) {
            mCurrentOpenRunnable = new SmoothOpenRunnable(mHandler, bottom, 0);
            mHandler.post(mCurrentOpenRunnable);
        } else if (!open && bottom > -mFilterGalleryHeight) {
            mCurrentOpenRunnable = new SmoothOpenRunnable(mHandler, bottom, -mFilterGalleryHeight);
            mHandler.post(mCurrentOpenRunnable);
        }
    }

    /**
     * Measures a view outside layout so its size can be read early. Missing layout params default
     * to match-parent width and wrap-content height; a positive height is measured exactly, and
     * any other height is left unspecified so the view takes its natural size.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * Negative bottom padding pushes the container's content down past its edge, which hides the
     * strips.
     */
    private void setFiltersContainerHeight(int bottom) {
        mSettingContainer.setPadding(0, 0, 0, bottom);
        mSettingContainer.requestLayout();
    }

    /**
     * Turns the thumbnail to match a new orientation, then animates from the old angle to the new
     * one. Going from 0 to 90 sets a rotation of 0 and starts the animation at -90, easing back to
     * 0 over 300 ms.
     */
    private void onRotationChanged(int degree) {
        if (degree != mDegree) {
            mPicGalleryIv.clearAnimation();
            mPicGalleryIv.setRotation(90 - degree);

            RotateAnimation rotateAnim = new RotateAnimation(mDegree - degree, 0,
                    mPicGalleryIvWidth / 2, mPicGalleryIvWidth / 2);
            rotateAnim.setDuration(300);
            mPicGalleryIv.startAnimation(rotateAnim);
            mDegree = degree;
        }
    }

    /**
     * Plays the shutter sound only when enabled; each player releases itself when playback ends,
     * so rapid shots don't reuse one player.
     */
    private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {

        @Override
        public void onShutter() {
            if (mShutterSound) {
                MediaPlayer mp = MediaPlayer.create(CameraActivity.this, R.raw.shutter);
                mp.start();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
            }
        }
    };

    /**
     * Scales the picture to fit the 50-pixel box and rotates it by degree, replacing and recycling
     * the old thumbnail. For 816x612 the factors are 0.061 and 0.082, and the smaller, 0.061,
     * gives about 50x38 before rotation. The rotation is baked into the bitmap, so the view's own
     * rotation is reset to 0.
     */
    private void updatePicGallery(Bitmap bmp, int degree) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        Matrix matrix = new Matrix();

        float scaleW = THUMBNAIL_SIZE / (float) w;
        float scaleH = THUMBNAIL_SIZE / (float) h;
        float scale = Math.min(scaleW, scaleH);
        matrix.setScale(scale, scale);
        matrix.postRotate(degree);

        if (mThumbnail != null) {
            mThumbnail.recycle();
            mThumbnail = null;
        }

        // The filter flag on the copy smooths the large downscale.
        mThumbnail = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
        mPicGalleryIv.setImageBitmap(mThumbnail);
        mPicGalleryIv.setRotation(0);

        // The set shrinks the thumbnail to 80 percent over 100 ms, then grows it back over 200 ms
        // starting at 100 ms, about its centre.
        if (mUpdatePicAnim == null) {
            mUpdatePicAnim = new AnimationSet(true);
            AnimationSet animationSet = mUpdatePicAnim;
            animationSet.setInterpolator(new LinearInterpolator());

            int duration = 100;
            ScaleAnimation scaleAnim = new ScaleAnimation(1f, 0.8f, 1f, 0.8f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setStartOffset(0);
            scaleAnim.setDuration(duration);
            animationSet.addAnimation(scaleAnim);

            scaleAnim = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            duration += duration;
            scaleAnim.setStartOffset(100);
            scaleAnim.setDuration(duration);
            animationSet.addAnimation(scaleAnim);
        }

        mPicGalleryIv.clearAnimation();
        // Clearing first restarts the shared animation even if the previous capture's run is still
        // going.
        mPicGalleryIv.startAnimation(mUpdatePicAnim);
    }

    @Override
    public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
        // Read before any decoding; the sensor listener has not updated the reading since the
        // button press.
        mDegree = estimateDegree();
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // A bounds-only decode gives the picture's size without allocating pixels, so the sample
        // size can be chosen first.
        BitmapFactory.decodeByteArray(data, 0, data.length, opt);

        final int MAX_SIZE = 3 * 1024 * 1024;
        final int MAX_PIXELS = MAX_SIZE / 4;
        int size = opt.outWidth * opt.outHeight;
        int scale = 1;
        // Find the smallest whole step at which width*height/scale² fits in MAX_PIXELS (3 MiB at 4
        // bytes per pixel, so 786,432 pixels). For 3264x2448 (7,990,272 pixels) the loop stops at
        // 4, which is the inSampleSize used.
        while (size * (1.0 / Math.pow(scale, 2)) > MAX_PIXELS) {
            scale++;
        }

        Bitmap bmp;
        // A scale of 1 means the picture already fits, so it is decoded at full size.
        if (scale > 1) {
            opt = new BitmapFactory.Options();
            opt.inSampleSize = scale;
            bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        } else {
            bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        // Dropping the reference lets the JPEG bytes be collected before the large pixel array is
        // allocated.
        data = null;

        int bmpW = bmp.getWidth();
        int bmpH = bmp.getHeight();
        int[] rgbaData = new int[bmpW * bmpH];
        bmp.getPixels(rgbaData, 0, bmpW, 0, 0, bmpW, bmpH);

        // Only the pixel array is needed from here on, so the decoded bitmap is freed early.
        bmp.recycle();

        // The preview view takes the raw pixels and returns the bitmap that is shown and saved.
        bmp = mSvCameraView.onTakenPicture(rgbaData, bmpW, bmpH);

        updatePicGallery(bmp, mDegree);

        // save to file
        PhotoInfo info;
        // An output target is only used in mode 101 and when the caller supplied one; otherwise
        // the default location is used.
        if (mLunchMode == 101 && mOutputUri != null) {
            info = Utils.saveBitmapToFile(bmp, mDegree, mOutputUri);
        } else {
            info = Utils.saveBitmapToFile(bmp, mDegree, null);
        }
        // Points the gallery button at the file just saved.
        mPicGalleryIv.setTag(info.fileName);
        bmp.recycle();
        System.gc();

        if (mLunchMode == 101) {
            Intent result = new Intent();
            result.putExtra("photo_info", info);

            // When this activity is embedded in a parent, the result is set on the parent so it
            // reaches the original caller.
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, result);
            } else {
                getParent().setResult(Activity.RESULT_OK, result);
            }
            finish();
        } else {
            // In the normal mode the preview is restarted and the capture flag cleared, which
            // allows the next shot and lets the accelerometer smoothing resume.
            mSvCameraView.resetPreviewCallback();
            camera.startPreview();

            mTakingPic = false;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is divided by 100 before it goes to the view, so 50 becomes 0.5.
        float process = progress / 100f;
        mSvCameraView.setCameraZoom(process);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        MobclickAgent.onEvent(this, "CamZoom");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Eases the bottom padding from one value to another over about 190 ms, reposting itself on
     * the shared handler every 16 ms until it reaches the target or is stopped.
     */
    final class SmoothOpenRunnable implements Runnable {

        static final int ANIMATION_FPS = 16;
        static final int ANIMATION_DURATION_MS = 190;

        private final Interpolator mInterpolator;
        private final int mScrollFromY;
        private final int mScrollToY;
        private final Handler mHandler;

        private boolean mContinueRunning = true;
        /**
         * -1 marks that no frame has run yet; the first run only records the start time.
         */
        private long mStartTime = -1;
        /**
         * Starts at -1 so the first run still reposts, unless the target itself is -1.
         */
        private int mCurrentY = -1;

        public SmoothOpenRunnable(Handler handler, int fromY, int y) {
            mHandler = handler;
            mScrollFromY = fromY;
            mScrollToY = y;
            mInterpolator = new AccelerateDecelerateInterpolator();
        }

        @Override
        public void run() {
            if (mStartTime == -1) {
                mStartTime = System.currentTimeMillis();
            } else {
                // Elapsed time as thousandths of the duration, clamped to 0 to 1000. At 95 ms it
                // is 500, which the interpolator maps to 0.5; from -120 to 0 that gives deltaY =
                // -60, so the padding becomes -60.
                long normalizedTime = (1000 * (System.currentTimeMillis() - mStartTime)) / ANIMATION_DURATION_MS;
                normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);

                final int deltaY = Math.round((mScrollFromY - mScrollToY)
                        * mInterpolator.getInterpolation(normalizedTime / 1000f));

                mCurrentY = mScrollFromY - deltaY;
                setFiltersContainerHeight(mCurrentY);
            }

            // It stops once the padding reaches the target, which happens at the end since the
            // interpolation is 1 at 1000.
            if (mContinueRunning && mScrollToY != mCurrentY) {
                mHandler.postDelayed(this, ANIMATION_FPS);
            }
        }

        /**
         * Clearing the flag and removing pending posts both matter: the flag stops a run already
         * in progress from reposting itself.
         */
        public void stop() {
            mContinueRunning = false;
            mHandler.removeCallbacks(this);
        }
    }

    /**
     * Tracks which camera is active; it is read by estimateDegree and flipped only after a
     * successful switch.
     */
    private boolean mCamFrontFacing = false;

    /**
     * The zoom bar shows when either kind of zoom is supported, and the flash icon hides when the
     * camera reports no flash mode, which Android does for cameras without a flash.
     */
    @Override
    public void onCameraParamsChanged(Camera.Parameters params) {
        if (params.isSmoothZoomSupported() || params.isZoomSupported()) {
            mZoomSb.setVisibility(View.VISIBLE);
        } else {
            mZoomSb.setVisibility(View.GONE);
        }

        if (params.getFlashMode() == null) {
            mFlashIv.setVisibility(View.GONE);
        } else {
            mFlashIv.setVisibility(View.VISIBLE);
        }
    }
}
