package camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;

//skeleton: filled by the magnifier issue
final class CameraConfigurationManager {
	private final Context context;
	private Point screenResolution = new Point();
	private Point cameraResolution = new Point();

	CameraConfigurationManager(Context context) {
		this.context = context;
	}

	void initFromCameraParameters(Camera camera) {
	}

	void setDesiredCameraParameters(Camera camera) {
	}

	int setZoom(Camera camera, int zoom, boolean apply) {
		return zoom;
	}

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
