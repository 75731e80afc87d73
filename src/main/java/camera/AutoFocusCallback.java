package camera;

import android.hardware.Camera;
import android.os.Handler;

/**
 * 对焦回调：把对焦结果交给设置的 Handler，只交一次
 */
final class AutoFocusCallback implements Camera.AutoFocusCallback {
	private Handler autoFocusHandler;
	private int autoFocusMessage;

	void setHandler(Handler autoFocusHandler, int autoFocusMessage) {
		this.autoFocusHandler = autoFocusHandler;
		this.autoFocusMessage = autoFocusMessage;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (autoFocusHandler != null) {
			autoFocusHandler.obtainMessage(autoFocusMessage, success).sendToTarget();
			autoFocusHandler = null;
		}
	}
}
