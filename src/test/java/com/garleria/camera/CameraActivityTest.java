/*
 * Drives CameraActivity through its views under Robolectric, with two cameras and an accelerometer
 * registered in setUp. JpegCamera replaces takePicture so that a click on the capture button saves
 * a prepared JPEG at once. Helpers tap strip items with real touch events, tilt the phone before a
 * capture and read back the newest saved photo. Assertions cover preview filtering, the strips,
 * saving with rotation, caller output, settings kept across a restart, the photo gallery and the
 * menu.
 */
package com.garleria.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garleria.image.filter.Utils;
import com.garleria.widget.HorizontalListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Installs JpegCamera for every Camera used in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest {

    /** Delivers sJpeg as a device does: the preview stops and its callback is dropped. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Set by capture before each shot; static so the shadow can read it.
         */
        static byte[] sJpeg;
        @RealObject
        private Camera mReal;

        /**
         * Runs the callbacks synchronously, so the photo is saved before the click returns, and
         * the raw callback is never called. Because the preview is stopped here, the tests show
         * that the activity restarts it.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            mReal.stopPreview();
            mReal.setPreviewCallback(null);
            shutter.onShutter();
            jpeg.onPictureTaken(sJpeg, mReal);
        }
    }

    /**
     * Colour expected at the edge of the first frame image; it is compared with a tolerance
     * because saved pictures pass through JPEG.
     */
    private static final int FRAME_RED = Color.rgb(229, 57, 53);
    private ActivityController<CameraActivity> mController;
    private CameraActivity mActivity;
    private FilterSurfaceView mPreview;
    private Sensor mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Before
    public void setUp() {
        // Camera 0 faces back and camera 1 faces front, so the switcher test expects id 1.
        StartCamera.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        StartCamera.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        shadowOf(sensorManager()).addSensor(mAccelerometer);
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(
                Context.SENSOR_SERVICE);
    }

    /**
     * Each start rebinds mActivity and mPreview, so earlier references belong to the finished
     * activity.
     */
    private void start(Intent intent) {
        mController = StartCamera.start(intent);
        mActivity = mController.get();
        mPreview = view(R.id.sv_camera_preview);
    }

    /**
     * Full teardown and a fresh start, so anything seen afterwards comes from saved preferences or
     * files, not from the old instance.
     */
    private void restart() {
        mController.pause().stop().destroy();
        start(new Intent());
    }

    private <T extends View> T view(int id) {
        return mActivity.findViewById(id);
    }

    /** The view that an activity set as its content. */
    private static <T extends View> T content(Activity activity) {
        // Child 0 of the content frame is the view passed to setContentView; this is used for
        // activities that set a single view.
        return (T) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void click(int id) {
        view(id).performClick();
        // Runs whatever the click posted to the main looper before the test checks its effect.
        ShadowLooper.idleMainLooper();
    }

    private void tap(int listId, int position) {
        HorizontalListView list = view(listId);
        View item = list.getChildAt(position);
        // This is the child's centre in content coordinates; it equals the touch x only while the
        // strip is not scrolled, which holds in these tests.
        float x = (item.getLeft() + item.getRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        // An up 10 ms after the down at the same spot reads as a single tap, not a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A picture of one colour taken through the preview view. */
    private Bitmap taken(int color) {
        // Goes through onTakenPicture, so the current filter and cover apply just as they do to a
        // real shot; 160x120 keeps it small.
        return mPreview.onTakenPicture(solid(160, 120, color), 160, 120);
    }

    private static int[] solid(int w, int h, int color) {
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, color);
        return pixels;
    }

    /** Tilts the phone, then shoots a picture of one colour; returns the saved photo. */
    private PhotoInfo capture(float x, float y, int w, int h) {
        // The tilt sent here decides the saved degree: (0, 10) gives 90 in
        // captureSavesFilteredFramedPhotoAndRestartsPreview.
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(mAccelerometer).setValues(new float[] {x, y, 0}).build());
        Bitmap bmp = Bitmap.createBitmap(solid(w, h, Color.BLUE), w, h, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        JpegCamera.sJpeg = jpeg.toByteArray();
        click(R.id.btn_capture);
        // This is the newest photo, since getPhotosInfo sorts the time-named files newest first.
        return Utils.getPhotosInfo(1).get(0);
    }

    private static Camera.Parameters zoomParams() {
        // Sets zoom support on camera 0's parameters before start; the zoom tests rely on the
        // activity's camera seeing them.
        Camera.Parameters params = Camera.open(0).getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", 30);
        return params;
    }

    /**
     * Channels may differ by 2, which leaves room for JPEG rounding in saved photos.
     */
    private static void assertGray(int c) {
        assertEquals(Color.red(c), Color.green(c), 2);
        assertEquals(Color.green(c), Color.blue(c), 2);
    }

    private static void assertColor(int expected, int c) {
        assertEquals(Color.red(expected), Color.red(c), 12);
        assertEquals(Color.green(expected), Color.green(c), 12);
        assertEquals(Color.blue(expected), Color.blue(c), 12);
    }

    @Test
    public void startOpensCameraAndShowsItsControls() {
        // An empty flash-mode list should hide the flash button, while zoom support shows the zoom
        // bar.
        shadowOf(zoomParams()).setSupportedFlashModes();
        start(new Intent());
        assertTrue(shadowOf(mPreview.mCamera).isPreviewing());
        assertEquals(View.VISIBLE, view(R.id.sb_zoom).getVisibility());
        assertEquals(View.GONE, view(R.id.iv_cam_flash).getVisibility());
    }

    @Test
    public void previewFrameRunsThroughChosenFilter() {
        start(new Intent());
        tap(R.id.lv_filters, 1);
        // 640*480 bytes of Y plus half as many of interleaved V,U. Filling them with 200 decodes
        // to about (255, 127, 255), so a gray result shows that the filter ran.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 200);
        shadowOf(mPreview.mCamera).invokePreviewCallback(nv21);
        assertEquals(640, mPreview.mFrame.getWidth());
        assertGray(mPreview.mFrame.getPixel(10, 10));
    }

    @Test
    public void filterStripChoosesFilter() {
        start(new Intent());
        HorizontalListView filters = view(R.id.lv_filters);
        tap(R.id.lv_filters, 1);
        // Yellow marks the chosen item after the strip is rebuilt.
        assertEquals(Color.YELLOW, ((TextView) filters.getChildAt(1)).getCurrentTextColor());
        // Red through the gray filter gives 76 in each channel.
        assertGray(taken(Color.RED).getPixel(0, 0));
        tap(R.id.lv_filters, 0);
        assertEquals(Color.RED, taken(Color.RED).getPixel(0, 0));
    }

    @Test
    public void frameStripChoosesCover() {
        start(new Intent());
        click(R.id.tv_tab_frame);
        tap(R.id.lv_frames, 1);
        // (2,2) lies on the frame, while (80,60), the centre, still shows the picture.
        assertColor(FRAME_RED, taken(Color.BLUE).getPixel(2, 2));
        assertEquals(Color.BLUE, taken(Color.BLUE).getPixel(80, 60));
        tap(R.id.lv_frames, 0);
        // Item 0 has no cover, so the edge shows the picture again.
        assertEquals(Color.BLUE, taken(Color.BLUE).getPixel(2, 2));
    }

    @Test
    public void tabsSwitchStrips() {
        start(new Intent());
        click(R.id.tv_tab_frame);
        assertEquals(View.VISIBLE, view(R.id.lv_frames).getVisibility());
        assertEquals(View.GONE, view(R.id.lv_filters).getVisibility());
        assertTrue(view(R.id.tv_tab_frame).isSelected());
        click(R.id.tv_tab_filter);
        assertEquals(View.GONE, view(R.id.lv_frames).getVisibility());
        assertTrue(view(R.id.tv_tab_filter).isSelected());
        assertFalse(view(R.id.tv_tab_frame).isSelected());
    }

    private int paddingAfterAnimation() throws InterruptedException {
        // Sleeps in real time, then runs a second of looper time, so the panel animation can
        // finish before the padding is read.
        Thread.sleep(250);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        return view(R.id.settings_container).getPaddingBottom();
    }

    @Test
    public void settingButtonClosesAndOpensPanel() throws Exception {
        start(new Intent());
        int height = mActivity.getResources().getDimensionPixelSize(R.dimen.settings_gallery_height);
        click(R.id.iv_setting);
        // The panel hides with a negative bottom padding as tall as the settings strip, and shows
        // again at 0.
        assertEquals(-height, paddingAfterAnimation());
        click(R.id.iv_setting);
        assertEquals(0, paddingAfterAnimation());
    }

    @Test
    public void captureSavesFilteredFramedPhotoAndRestartsPreview() {
        start(new Intent());
        tap(R.id.lv_filters, 1);
        click(R.id.tv_tab_frame);
        tap(R.id.lv_frames, 1);
        PhotoInfo photo = capture(0, 10, 320, 240);

        // Tilt (0, 10) gives a 90 degree turn, and the thumbnail's tag holds the new file's path.
        assertEquals(90, photo.degree);
        assertEquals(photo.fileName, view(R.id.iv_pic_gallery).getTag());
        Bitmap saved = BitmapFactory.decodeFile(photo.fileName);
        // (160,120) is the centre of the 320x240 shot and is gray from the filter; (3,3) lies on
        // the frame.
        assertGray(saved.getPixel(160, 120));
        assertColor(FRAME_RED, saved.getPixel(3, 3));
        // JpegCamera stopped the preview and dropped its callback; a non-null mFrame after a frame
        // is sent shows that both were restored.
        assertTrue(shadowOf(mPreview.mCamera).isPreviewing());
        shadowOf(mPreview.mCamera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertNotNull(mPreview.mFrame);
    }

    @Test
    public void largePictureIsDecodedAtReducedSize() {
        start(new Intent());
        // 2000x1600 needs a step of 3 to fit 786,432 pixels.
        Bitmap saved = BitmapFactory.decodeFile(capture(10, 0, 2000, 1600).fileName);
        // 3*1024*1024/4 is 786,432. Step 2 would give 1000x800, which is 800,000 pixels and just
        // over; step 3 gives about 667x534.
        assertTrue(saved.getWidth() * saved.getHeight() <= 3 * 1024 * 1024 / 4);
        assertEquals(667, saved.getWidth(), 1);
    }

    @Test
    public void captureForCallerWritesOutputAndReturns() {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.jpg");
        // Extra lunch_mode 101 with an output Uri: the shot is written there, returned as
        // photo_info, and the activity finishes.
        start(new Intent().putExtra("lunch_mode", 101).putExtra("output", Uri.fromFile(out)));
        click(R.id.btn_capture);
        assertTrue(out.length() > 0);
        PhotoInfo info = (PhotoInfo) shadowOf(mActivity).getResultIntent()
                .getSerializableExtra("photo_info");
        assertEquals(out.getAbsolutePath(), info.fileName);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void soundSettingPlaysShutterAndIsKept() {
        // Registers the shutter sound's duration so the shadow player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + "com.garleria.camera/" + R.raw.shutter), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Collects each player's shadow as it is created, so the test can read the first one's
        // state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start(new Intent());
        click(R.id.iv_cam_sound);
        capture(10, 0, 64, 48);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        restart();
        // After the restart the sound button is still selected, so the setting was stored.
        assertTrue(view(R.id.iv_cam_sound).isSelected());
    }

    @Test
    public void flashModeIsRestoredAndCycled() {
        // Stored flash index 1 should open with mode on; each click then moves to auto, then off.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jike.jicamera",
                Context.MODE_PRIVATE).edit().putInt("cam_flash_idx", 1).commit();
        start(new Intent());
        assertEquals("on", mPreview.mCamera.getParameters().getFlashMode());
        click(R.id.iv_cam_flash);
        assertEquals("auto", mPreview.mCamera.getParameters().getFlashMode());
        click(R.id.iv_cam_flash);
        assertEquals("off", mPreview.mCamera.getParameters().getFlashMode());
    }

    @Test
    public void switcherOpensFrontCamera() {
        start(new Intent());
        click(R.id.iv_cam_switcher);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void switcherIsGoneWithoutFrontCamera() {
        // Only a back camera is left, so there is no front camera and the switcher is hidden.
        ShadowCamera.clearCameraInfo();
        StartCamera.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        start(new Intent());
        assertEquals(View.GONE, view(R.id.iv_cam_switcher).getVisibility());
    }

    @Test
    public void zoomBarSetsCameraZoom() {
        zoomParams();
        start(new Intent());
        ((SeekBar) view(R.id.sb_zoom)).setProgress(50);
        // Progress 50 is expected to give zoom 15, half of max 30.
        assertEquals(15, mPreview.mCamera.getParameters().getZoom());
    }

    @Test
    public void thumbnailShowsLastPhotoAndOpensGallery() {
        start(new Intent());
        ImageView thumb = view(R.id.iv_pic_gallery);
        // Before any photo exists, the thumbnail shows the default drawable.
        assertEquals(R.drawable.ic_default_thumb, shadowOf(thumb.getDrawable()).getCreatedFromResId());
        PhotoInfo older = capture(10, 0, 64, 48);
        PhotoInfo newer = capture(0, 10, 64, 48);
        // Restarting makes the activity load the thumbnail from the saved files; 90 is the newer
        // photo's turn.
        restart();
        thumb = view(R.id.iv_pic_gallery);
        assertEquals(90f, thumb.getRotation(), 0);
        thumb.performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(PhotosGalleryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(newer.fileName, intent.getStringExtra("photo_file"));
        assertEquals(newer.fileName, shownPhoto(intent));
        // The gallery starts at whichever photo the extra names.
        assertEquals(older.fileName, shownPhoto(intent.putExtra("photo_file", older.fileName)));
    }

    private static String shownPhoto(Intent intent) {
        Gallery gallery = content(Robolectric.buildActivity(PhotosGalleryActivity.class, intent)
                .setup().get());
        // Built with setup, so the gallery has run onCreate and chosen its start item.
        return ((PhotoInfo) gallery.getSelectedItem()).fileName;
    }

    @Test
    public void menuOpensAboutAndFeedback() {
        start(new Intent());
        shadowOf(mActivity).clickMenuItem(2);
        Intent about = shadowOf(mActivity).getNextStartedActivity();
        TextView text = content(Robolectric.buildActivity(AboutActivity.class, about).setup().get());
        // Menu item 2 opens About, whose text ends with the version name.
        assertTrue(text.getText().toString().endsWith("1.0"));

        shadowOf(mActivity).clickMenuItem(1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("UMFeedbackService").isEmpty());
        shadowOf(mActivity).clickMenuItem(1);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Nice app");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Nice app", ShadowLog.getLogsForTag("UMFeedbackService").get(0).msg);
    }

    @Test
    public void generateIconsWritesFilteredSamples() {
        start(new Intent());
        mActivity.generateIcons();
        File dir = new File(Environment.getExternalStorageDirectory(), "CameraExtra");
        // generateIcons is expected to write one PNG per filter, named by its getName, under
        // CameraExtra: the gray output is gray, and the vignette's corner is darker than the
        // sample's.
        assertGray(BitmapFactory.decodeFile(new File(dir, "Gray.png").getPath()).getPixel(5, 5));
        Bitmap sample = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.sample);
        Bitmap vignette = BitmapFactory.decodeFile(new File(dir, "Vignette.png").getPath());
        assertTrue(Color.red(vignette.getPixel(0, 0)) < Color.red(sample.getPixel(0, 0)));
    }
}
