package camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.oldmanphone.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public final class CameraManager {

	/**
	 * Parsed from the string SDK field; a non-numeric value falls back to 10000, so it counts as
	 * newer than any level it is compared with.
	 */
	static final int									SDK_INT;					// 当前SDK版本

	static {
		int sdkInt;
		try {
			sdkInt = Integer.parseInt(Build.VERSION.SDK);
		} catch (NumberFormatException nfe) {
			sdkInt = 10000;
		}
		SDK_INT = sdkInt;
	}

	private static CameraManager						cameraManager;

	public Camera										camera;
	private Rect										framingRect;
	public boolean										previewing;
	private final boolean								useOneShotPreviewCallback;
	private final Context								context;
	private final CameraConfigurationManager			configManager;					// 相机配置管理类
	private final PreviewCallback						previewCallback;
	private final AutoFocusCallback						autoFocusCallback;
	private TextView									messagetext;
	private ImageView									imageview;
	static int											Orientation;
	static int											cameraId	= 0;

	/**
	 * 初始化此类，创建一个或多个对象时都必须事先初始化此类
	 */
	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context) {
		this.context = context;
		this.configManager = new CameraConfigurationManager(context);
		// One-shot preview callbacks are used above level 3. stopPreview only clears a repeating
		// callback when this is false.
		useOneShotPreviewCallback = Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE;
		previewCallback = new PreviewCallback(configManager, useOneShotPreviewCallback);
		autoFocusCallback = new AutoFocusCallback();
	}

	/**
	 * 打开相机
	 *
	 * @param setcameraId
	 *            相机编号，0 打开相机0，其他值打开相机1（仅在有多个相机时生效）
	 * @throws IOException
	 */
	public void openDriver(SurfaceHolder holder, int setcameraId) throws IOException {
		// Only opens when no camera is held, so repeated calls keep the current camera and ignore
		// the new holder.
		if (camera == null) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				int cameracount = Camera.getNumberOfCameras();
				if (cameracount > 1) {
					if (setcameraId == 0) {
						camera = Camera.open(0);
					} else {
						camera = Camera.open(1);
					}
					// Recorded only when several cameras exist, otherwise the previous id
					// (initially 0) stays. Any non-zero id opens camera 1.
					cameraId = setcameraId;
				} else {
					camera = Camera.open();
				}
			} else {
				camera = Camera.open();
			}
			if (camera == null) {
				throw new IOException();
			}

			// The preview display is attached before configuration, and both run only on a fresh
			// open.
			camera.setPreviewDisplay(holder);
			configManager.initFromCameraParameters(camera);
			configManager.setDesiredCameraParameters(camera);
		}
	}

	/**
	 * 关闭相机
	 */
	public void closeDriver() {
		if (camera != null) {
			// The flashlight is turned off while the camera is still held, before release frees
			// it.
			FlashlightManager.disableFlashlight();
			camera.release();
			camera = null;
		}
	}

	/**
	 * 打开/关闭手电
	 */
	public void TORCHonoff(ImageView ledimage) {
		// Requires an open camera from openDriver. Toggles between torch and off and updates the
		// icon to match.
		Camera.Parameters parameter = camera.getParameters();
		if (Camera.Parameters.FLASH_MODE_TORCH.equals(parameter.getFlashMode())) {
			parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			ledimage.setImageResource(R.drawable.torch_off);
		} else {
			parameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			ledimage.setImageResource(R.drawable.torch);
		}
		camera.setParameters(parameter);

	}

	/**
	 * 开始预览
	 */
	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	/**
	 * 停止预览
	 */
	public void stopPreview() {
		if (camera != null && previewing) {
			if (!useOneShotPreviewCallback) {
				camera.setPreviewCallback(null);
			}
			camera.stopPreview();
			// Handlers are cleared so callbacks arriving after the stop have no target.
			previewCallback.setHandler(null, 0);
			autoFocusCallback.setHandler(null, 0);
			previewing = false;
		}
	}

	/**
	 * 相机缩放
	 */
	public int setZoom(int zoomvalue) {
		if (zoomvalue == 0) {
			// Zoom 0 becomes 1. Without an active preview, the requested value is returned
			// unchanged.
			zoomvalue = 1;
		}
		if (camera != null && previewing) {
			return configManager.setZoom(camera, zoomvalue, true);
		}
		return zoomvalue;
	}

	/**
	 * 获取相机的最大缩放值
	 */
	public int getmaxZoom() {
		if (camera != null) {
			return configManager.getmaxZoom(camera.getParameters());
		}
		// 100 is reported when no camera is open.
		return 100;
	}

	/**
	 * 对焦
	 */
	public void requestAutoFocus(Handler handler, int message) {
		if (camera != null && previewing) {
			autoFocusCallback.setHandler(handler, message);
			camera.autoFocus(autoFocusCallback);
		}
	}

	public Rect getFramingRect(boolean allscreen) {
		Point screenResolution = configManager.getScreenResolution();
		if (camera == null) {
			// Null when no camera is open. In full-screen mode the rect covers the whole screen
			// from (0, 0).
			return null;
		}
		int width = screenResolution.x;
		int height = screenResolution.y;
		int leftOffset = (screenResolution.x - width) / 2;
		int topOffset = (screenResolution.y - height) / 2;
		if (!allscreen) {
			if (width < height) {
				height = width;
			} else if (width > height) {
				width = height;
			}
			// Non-full-screen is a square with side min(width, height), offset 68 dp from the top.
			// At 480x800 and density 1.5 this gives (0, 102, 480, 582).
			topOffset = 130 - 62;
		}
		float displayMetrics_density = context.getResources().getDisplayMetrics().density; // 根据当前手机像素修改遮罩的显示
		topOffset = (int) (topOffset * displayMetrics_density);
		framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
		return framingRect;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * 拍照
	 */
	public void takePicture(ImageView imageview, int currOrientation, TextView tishitext) {
		if (camera != null && previewing) {
			// These views and the orientation are read later by pictureCallback. The call does
			// nothing unless previewing.
			this.messagetext = tishitext;
			this.imageview = imageview;
			Orientation = currOrientation;
			camera.takePicture(shutterCallback, null, pictureCallback);
		}
	}

	private Camera.ShutterCallback	shutterCallback	= new Camera.ShutterCallback() {
												@Override
												public void onShutter() {
												}
											};

	public Camera.PictureCallback	pictureCallback	= new Camera.PictureCallback() {
												@Override
												public void onPictureTaken(byte[] data, Camera camera) {
													Bitmap mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
													if (mBitmap != null) {

														// 按拍摄方向旋转图片，相机1反向旋转
														float fangxiang = Orientation + 90;
														if (cameraId == 1) {
															fangxiang = 360 - fangxiang;
														}
														Matrix m = new Matrix();
														m.setRotate(fangxiang, (float) mBitmap.getWidth() / 2,
																(float) mBitmap.getHeight() / 2);
														mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(),
																mBitmap.getHeight(), m, true);

														String filename = saveimage(mBitmap);
														if (filename != null) {
															messagetext.setVisibility(View.VISIBLE);
															// Hides the message again 3000 ms after a successful
															// save.
															Handler handler = new Handler();
															handler.postDelayed(new Runnable() {
																@Override
																public void run() {
																	messagetext.setVisibility(View.GONE);
																}
															}, 3000);

															imageview.setImageBitmap(mBitmap);
															imageview.setVisibility(View.VISIBLE);
															// The tag holds the saved file path. The view is
															// only updated when saving succeeded.
															imageview.setTag(filename);
														}
													}
													// The camera leaves preview after a picture, so the
													// flag must be reset first or startPreview's guard
													// would skip the restart. This runs even when
													// decoding failed.
													previewing = false;
													startPreview();
												}
											};

	/**
	 * 保存图片
	 *
	 * @return 返回图片地址
	 */
	private String saveimage(Bitmap bm) {
		String sdcard = "";
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		if (sdcard == "") {
			return null;
		}
		sdcard += "/DCIM";
		File foder = new File(sdcard);
		if (!foder.exists()) {
			foder.mkdirs();
		}
		final Time time1 = new Time("GMT+8");
		time1.setToNow();
		final int year = time1.year;
		// Time.month is zero-based. Every part after the year has two digits, so two times never
		// give the same name.
		final int month = time1.month;
		final int monthDay = time1.monthDay;
		final int min = time1.minute;
		final int hour = time1.hour;
		final int sec = time1.second;

		final String filename = String.format(Locale.US, "%d%02d%02d_%02d%02d%02d.jpg", year, month, monthDay, hour, min, sec);
		try {
			File myCaptureFile = new File(sdcard, filename);
			myCaptureFile.createNewFile();
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			try {
				bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.flush();
			} finally {
				bos.close();
			}

			// Broadcasts the file to the media scanner so it appears in the gallery.
			final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			final Uri uri = Uri.fromFile(myCaptureFile);
			intent.setData(uri);
			context.sendBroadcast(intent);

			return sdcard + "/" + filename;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null when storage is unmounted or writing fails.
		return null;
	}

	/**
	 * 取得相机分辨率
	 */
	public Point getCameraResolution() {
		return configManager.getCameraResolution();
	}
}
