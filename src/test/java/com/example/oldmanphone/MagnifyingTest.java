/*
 * Drives the magnifier activity Magnifying on Robolectric's camera shadows, which are extended
 * here by DeviceCamera and DeviceParameters. DeviceCamera returns a 40x30 JPEG from takePicture,
 * and DeviceParameters reports zoom support with a maximum of 30. setUp resets the statics kept by
 * CameraManager, Magnifying and ViewfinderView, points DB at the app's files directory and grants
 * the camera and storage permissions. open() builds the activity and calls surfaceCreated by hand
 * on each registered callback. Some tests reset a static between closing and reopening, so the
 * reopened screen can only show the value the app saved.
 */
package com.example.oldmanphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import camera.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import view.ViewfinderView;

/**
 * The magnifier (Magnifying) on Robolectric's camera: preview and zoom bar, torch, freeze, two
 * cameras, photo and the image viewer, viewfinder shape, tips.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MagnifyingTest.DeviceCamera.class, MagnifyingTest.DeviceParameters.class})
public class MagnifyingTest {
	/** 设备相机：拍照交出一张 JPEG */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Answers at once through the jpeg callback with a real JPEG of a blank bitmap; the
		 * shutter and raw callbacks are never called. This lets a photo test find the saved file
		 * after a single idle().
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// 40 wide by 30 high; the photo test expects 30 by 40 once the file is saved.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	/** 设备参数：支持缩放，最大 30 */
	@Implements(Camera.Parameters.class)
	public static class DeviceParameters extends ShadowCamera.ShadowParameters {
		/**
		 * Reporting zoom support with a ceiling of 30 is what clamps the zoomvalue of 500 set in
		 * setUp.
		 */
		@Implementation
		protected boolean isZoomSupported() {
			return true;
		}

		@Implementation
		protected int getMaxZoom() {
			return 30;
		}
	}

	// Robolectric's application, used to grant or deny permissions and to reach the package
	// manager and the files directory.
	Application app;

	@Before
	public void setUp() {
		Fresh.install();
		// Clears CameraManager's private statics by reflection, so each test opens the camera from
		// the same starting point.
		ReflectionHelpers.setStaticField(CameraManager.class, "cameraManager", null);
		ReflectionHelpers.setStaticField(CameraManager.class, "cameraId", 0);
		Magnifying.cameraId = 0;
		Magnifying.zoomvalue = 500;
		Magnifying.previewstate = false;
		ViewfinderView.screentype = 1;
		// Removes the camera infos that one test adds, so they do not carry into the next test.
		ShadowCamera.clearCameraInfo();
		app = RuntimeEnvironment.getApplication();
		// Gives DB a writable directory under the test application.
		DB.path = app.getFilesDir().getPath();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** 打开放大镜：系统建好预览面后相机打开 */
	private ActivityController<Magnifying> open() {
		ActivityController<Magnifying> c = Robolectric.buildActivity(Magnifying.class).setup();
		SurfaceView surface = c.get().findViewById(R.id.preview_view);
		// Robolectric's fake holder only records callbacks. Each one is called here with the real
		// holder, and idle() then runs what they post.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		idle();
		return c;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Moves the main looper clock forward by ms and runs the tasks that fall due. The tests wait
	// 200 ms after pause before they check that the camera was released.
	private static void wait(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// The Camera held by CameraManager's singleton. The permission test expects it to be null
	// while CAMERA is denied.
	private static Camera camera() {
		return CameraManager.get().camera;
	}

	private static ShadowCamera shadow(Camera camera) {
		return Shadow.extract(camera);
	}

	@Test
	public void previewZoomBarIsSavedAndRestored() {
		ActivityController<Magnifying> c = open();
		// 屏幕 320x470：取最接近的预览尺寸 320x240
		assertEquals(320, camera().getParameters().getPreviewSize().width);
		SeekBar bar = c.get().findViewById(R.id.seekBar1);
		// 默认 500 限制在相机最大值 30
		assertEquals(30, bar.getMax());
		assertEquals(30, bar.getProgress());
		// Moving the bar sets the camera zoom straight away; 12 is the value the reopened screen
		// must show.
		bar.setProgress(12);
		assertEquals(12, camera().getParameters().getZoom());
		c.pause().stop().destroy();
		// zoomvalue is put back to 500 after the full teardown, so the 12 read after reopening
		// must come from the saved setting and not from the static.
		Magnifying.zoomvalue = 500;
		c = open();
		bar = c.get().findViewById(R.id.seekBar1);
		assertEquals(12, bar.getProgress());
		assertEquals(12, camera().getParameters().getZoom());
	}

	@Test
	public void torchTurnsOnAndOffWithTheCamera() {
		ActivityController<Magnifying> c = open();
		ImageButton led = c.get().findViewById(R.id.led_image);
		TextView tishi = c.get().findViewById(R.id.tishitext);
		// 没有闪光灯：提示
		led.performClick();
		assertEquals(c.get().getString(R.string.noled), tishi.getText().toString());
		// Once FEATURE_CAMERA_FLASH is declared, the same button puts the parameters into torch
		// mode instead of showing the noled tip.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		// Kept before pause so its released state and flash mode can still be read after the
		// activity lets it go.
		Camera camera = camera();
		led.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertEquals(R.drawable.torch, shadowOf(led.getDrawable()).getCreatedFromResId());
		// 离开画面时相机关闭，手电随之关掉
		c.pause();
		wait(200);
		assertTrue(shadow(camera).isReleased());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertEquals(R.drawable.torch_off, shadowOf(led.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void previewFreezesAndResumes() {
		ActivityController<Magnifying> c = open();
		Magnifying m = c.get();
		View photo = m.findViewById(R.id.photobtn);
		ShadowCamera camera = shadow(camera());
		m.findViewById(R.id.previewbtn).performClick();
		assertFalse(camera.isPreviewing());
		assertEquals(View.GONE, photo.getVisibility());
		m.findViewById(R.id.previewbtn).performClick();
		assertTrue(camera.isPreviewing());
		assertEquals(View.VISIBLE, photo.getVisibility());
		// Resuming the preview brings back the zoom, which is 30 because the 500 was clamped.
		assertEquals(30, camera().getParameters().getZoom());
		// 离开后回来：相机关闭后重新打开
		c.pause();
		wait(200);
		assertTrue(camera.isReleased());
		c.resume();
		// 250 ms of looper time lets the reopening run before the test checks the new Camera for a
		// running preview.
		wait(250);
		assertTrue(shadow(camera()).isPreviewing());
	}

	@Test
	public void cameraOpensOnceThePermissionIsGranted() {
		// With CAMERA denied, open() still creates the surface, but no camera opens and the
		// activity asks for the permission.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		Magnifying m = open().get();
		assertNull(camera());
		assertEquals(Manifest.permission.CAMERA, shadowOf(m).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// The result is delivered by calling the callback directly with a grant, after which a
		// camera opens and previews.
		m.onRequestPermissionsResult(60, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(shadow(camera()).isPreviewing());
	}

	@Test
	public void switchesBetweenTwoCameras() {
		// Two camera infos make the switch button visible; the camera id the app opens is read
		// back through getLastOpenedCameraId.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		Magnifying m = open().get();
		View switchbtn = m.findViewById(R.id.selphotobtn);
		assertEquals(View.VISIBLE, switchbtn.getVisibility());
		ShadowCamera first = shadow(camera());
		switchbtn.performClick();
		assertTrue(first.isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadow(camera()).isPreviewing());
		// The torch button is hidden while camera 1 is in use and shown again once camera 0 is
		// back.
		assertEquals(View.GONE, m.findViewById(R.id.led_image).getVisibility());
		switchbtn.performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.VISIBLE, m.findViewById(R.id.led_image).getVisibility());
	}

	@Test
	public void photoIsSavedShownAndOpenedInTheViewer() throws Exception {
		// Mounted external storage lets the photo be written under DCIM.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Magnifying m = open().get();
		// Removes the first-use tips launch from the queue, so the next started activity read is
		// the viewer.
		shadowOf(m).getNextStartedActivity(); // 首次的提示画面
		m.findViewById(R.id.photobtn).performClick();
		idle();
		ImageView thumb = m.findViewById(R.id.imageView1);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		// The thumbnail's tag holds the path of the saved file.
		File file = new File(thumb.getTag().toString());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM"), file.getParentFile());
		byte[] jpeg = Files.readAllBytes(file.toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// 竖拍：转 90 度
		assertEquals(30, saved.getWidth());
		assertEquals(40, saved.getHeight());
		assertEquals(View.VISIBLE, m.findViewById(R.id.tishitext).getVisibility());
		// Tapping the thumbnail starts Bitimageform. It shows the single photo as 1/1, and
		// deleting that photo removes the file and finishes the viewer.
		thumb.performClick();
		Intent intent = shadowOf(m).getNextStartedActivity();
		assertEquals(Bitimageform.class.getName(), intent.getComponent().getClassName());
		Bitimageform viewer = Robolectric.buildActivity(Bitimageform.class, intent).setup().get();
		assertEquals("1/1", ((TextView) viewer.findViewById(R.id.navigationTitle)).getText().toString());
		viewer.findViewById(R.id.delbtn).performClick();
		assertFalse(file.exists());
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void photosAtOneElevenAndElevenOhOneKeepTheirOwnFiles() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Magnifying m = open().get();
		ImageView thumb = m.findViewById(R.id.imageView1);
		Time at = new Time("GMT+8");
		at.setToNow();
		// Time.set takes second, minute, hour, day, month, year in that order. Day + 1 means
		// tomorrow, and normalize rolls a day past the month's end into the next month.
		at.set(5, 11, 1, at.monthDay + 1, at.month, at.year);
		SystemClock.setCurrentTimeMillis(at.normalize(false));  // 1:11:05 tomorrow
		m.findViewById(R.id.photobtn).performClick();
		idle();
		File first = new File(thumb.getTag().toString());
		// Keeps the same date, so only the hour and the minute differ from the first photo.
		at.set(5, 1, 11, at.monthDay, at.month, at.year);
		SystemClock.setCurrentTimeMillis(at.normalize(false));  // 11:01:05 the same day
		m.findViewById(R.id.photobtn).performClick();
		idle();
		File second = new File(thumb.getTag().toString());
		assertNotEquals(first, second);
		assertTrue(first.exists() && second.exists());
	}

	@Test
	public void noPhotoWithoutStorageAndAGonePhotoIsHidden() {
		// With storage unmounted, the photo button shows the nophoto tip and the thumbnail stays
		// hidden.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Magnifying m = open().get();
		TextView tishi = m.findViewById(R.id.tishitext);
		ImageView thumb = m.findViewById(R.id.imageView1);
		m.findViewById(R.id.photobtn).performClick();
		assertEquals(m.getString(R.string.nophoto), tishi.getText().toString());
		assertEquals(View.GONE, thumb.getVisibility());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		m.findViewById(R.id.photobtn).performClick();
		// Deletes the file outside the app. Tapping the thumbnail must then report the missing
		// image and hide the thumbnail.
		new File(thumb.getTag().toString()).delete();
		thumb.performClick();
		assertEquals(m.getString(R.string.imageisnoexists), tishi.getText().toString());
		assertEquals(View.GONE, thumb.getVisibility());
	}

	@Test
	public void viewfinderShapeIsChosenFromTheMenuAndKept() {
		ActivityController<Magnifying> c = open();
		// A long press opens the shape menu, and item 0 carries the √ mark because setUp chose
		// type 1.
		c.get().findViewById(R.id.viewfinder_view).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(c.get().getString(R.string.allscreen) + "√", menu.getListView().getAdapter().getItem(0).toString());
		// Choosing item 2 gives screentype 3, just as item 0 matched type 1.
		shadowOf(menu).clickOnItem(2);
		assertEquals(3, ViewfinderView.screentype);
		c.pause().stop().destroy();
		// Put back to 1 before reopening, so the 3 read afterwards must come from the saved
		// choice.
		ViewfinderView.screentype = 1;
		View finder = open().get().findViewById(R.id.viewfinder_view);
		assertEquals(3, ViewfinderView.screentype);
		// 圆形：圆内透明，方框的角和框外有遮罩
		Bitmap b = Bitmap.createBitmap(finder.getWidth(), finder.getHeight(), Bitmap.Config.ARGB_8888);
		finder.draw(new Canvas(b));
		Rect frame = CameraManager.get().getFramingRect(false);
		assertEquals(0, Color.alpha(b.getPixel(frame.centerX(), frame.centerY())));
		assertNotEquals(0, Color.alpha(b.getPixel(frame.left + 3, frame.top + 3)));
		assertNotEquals(0, Color.alpha(b.getPixel(frame.centerX(), frame.top - 3)));
	}

	@Test
	public void tipsShowOnFirstUseAndFromTheButton() {
		ActivityController<Magnifying> c = open();
		// The first open starts TishiActivity by itself.
		Intent tips = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(TishiActivity.class.getName(), tips.getComponent().getClassName());
		TishiActivity t = Robolectric.buildActivity(TishiActivity.class, tips).setup().get();
		t.findViewById(R.id.imageView1).performClick();
		assertTrue(t.isFinishing());
		c.pause().stop().destroy();
		// A second open starts nothing, so the first-use mark was kept; button1 still opens the
		// tips.
		Magnifying m = open().get();
		assertNull(shadowOf(m).getNextStartedActivity());
		m.findViewById(R.id.button1).performClick();
		assertEquals(TishiActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void viewerSwipesAndZooms() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dir.mkdirs();
		String list = "";
		for (String name : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
			try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			// The viewer takes its list as one string under the extra imageslist, with each path
			// ending in \r.
			list += dir + "/" + name + "\r";
		}
		Bitimageform viewer = Robolectric.buildActivity(Bitimageform.class, new Intent().putExtra("imageslist", list)).setup().get();
		ViewPager pager = viewer.findViewById(R.id.viewPager);
		TextView title = viewer.findViewById(R.id.navigationTitle);
		assertEquals("1/3", title.getText().toString());
		// Drags left from x 300 to 50. touch() spaces the events 20 ms apart, so the pager sees a
		// real velocity and moves to the next page.
		touch(pager, MotionEvent.ACTION_DOWN, 300);
		touch(pager, MotionEvent.ACTION_MOVE, 250);
		touch(pager, MotionEvent.ACTION_MOVE, 150);
		touch(pager, MotionEvent.ACTION_MOVE, 50);
		touch(pager, MotionEvent.ACTION_UP, 50);
		// 翻页动画逐帧走完
		for (int i = 0; i < 20; i++) {
			// Nothing draws the pager in this test, so computeScroll is called by hand after each
			// 50 ms step. Twenty steps give the settle one second.
			wait(50);
			pager.computeScroll();
		}
		assertEquals("2/3", title.getText().toString());
		ImageView image = (ImageView) pager.getChildAt(1);
		float[] m = new float[9];
		image.getImageMatrix().getValues(m);
		// m[0] is the image matrix's horizontal scale, which is the fitted scale before the pinch.
		float fit = m[0];
		// 两指张开：间距 240 到 320
		touch(pager, MotionEvent.ACTION_DOWN, 60);
		// The pointer-index bits mark pointer 1 as the finger going down; the finger-up event is
		// built the same way.
		touch(pager, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 260);
		touch(pager, MotionEvent.ACTION_MOVE, 20, 260);
		// The gap is 200 at the second finger's down, 240 after the first move and 320 after the
		// second. The expected fit * 320 / 240 shows that the scale is measured from the first
		// move.
		touch(pager, MotionEvent.ACTION_MOVE, -60, 260);
		touch(pager, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -60, 260);
		touch(pager, MotionEvent.ACTION_UP, -60);
		image.getImageMatrix().getValues(m);
		// The pinch must zoom without turning the page.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(fit * 320 / 240, m[0], 0.01f);
	}

	// The event clock, shared by the touch() calls of one test instance; each call adds 20 ms.
	private long time;

	/** 手指在 y=200 处，x 为各手指位置 */
	private void touch(View v, int action, float... xs) {
		// Builds one MotionEvent with a pointer for each x value, with ids counting up from 0,
		// then dispatches it to the view. downTime stays 0 while eventTime grows.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 200;
		}
		time += 20;
		v.dispatchTouchEvent(MotionEvent.obtain(0, time, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
