package camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 相机配置：读取屏幕分辨率，选取预览尺寸，设置相机参数与缩放
 */
final class CameraConfigurationManager {
	private final Context context;
	private Point screenResolution = new Point();
	private Point cameraResolution = new Point();

	CameraConfigurationManager(Context context) {
		this.context = context;
	}

	/**
	 * 读取屏幕分辨率，在相机支持的预览尺寸中选取最接近屏幕的一个（预览尺寸是横向的，按长边、短边比较）
	 */
	void initFromCameraParameters(Camera camera) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenResolution = new Point(dm.widthPixels, dm.heightPixels);
		int longside = Math.max(dm.widthPixels, dm.heightPixels), shortside = Math.min(dm.widthPixels, dm.heightPixels);
		int mindiff = Integer.MAX_VALUE;
		for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
			int diff = Math.abs(size.width - longside) + Math.abs(size.height - shortside);
			if (diff < mindiff) {
				mindiff = diff;
				cameraResolution = new Point(size.width, size.height);
			}
		}
	}

	/**
	 * 设置预览尺寸、连续对焦（相机支持时）和按屏幕方向旋转的预览
	 */
	void setDesiredCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		camera.setParameters(parameters);
		// 相机传感器横向安装：竖屏转 90 度，横屏按屏幕旋转角度减去
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		camera.setDisplayOrientation((450 - rotation * 90) % 360);
	}

	/**
	 * 缩放，超过相机最大值时取最大值；apply 为 true 时写入相机
	 *
	 * @return 实际的缩放值
	 */
	int setZoom(Camera camera, int zoom, boolean apply) {
		Camera.Parameters parameters = camera.getParameters();
		zoom = Math.min(zoom, getmaxZoom(parameters));
		if (apply && parameters.isZoomSupported()) {
			parameters.setZoom(zoom);
			camera.setParameters(parameters);
		}
		return zoom;
	}

	/**
	 * 相机的最大缩放值，不支持缩放时为 0
	 */
	int getmaxZoom(Camera.Parameters parameters) {
		return parameters.getMaxZoom();
	}

	Point getScreenResolution() {
		return screenResolution;
	}

	Point getCameraResolution() {
		return cameraResolution;
	}
}
