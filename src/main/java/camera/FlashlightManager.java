package camera;

import android.hardware.Camera;

/**
 * 手电（闪光灯常亮）
 */
final class FlashlightManager {
	/**
	 * 关闭手电：当前打开的相机处于常亮模式时改为关闭
	 */
	static void disableFlashlight() {
		Camera camera = CameraManager.get().camera;
		Camera.Parameters parameters = camera.getParameters();
		if (Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
		}
	}
}
