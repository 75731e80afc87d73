package camera;

import android.hardware.Camera;
import android.os.Handler;

//skeleton: filled by the magnifier issue
final class AutoFocusCallback implements Camera.AutoFocusCallback {
	private Handler autoFocusHandler;
	private int autoFocusMessage;

	void setHandler(Handler autoFocusHandler, int autoFocusMessage) {
		this.autoFocusHandler = autoFocusHandler;
		this.autoFocusMessage = autoFocusMessage;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
	}
}
