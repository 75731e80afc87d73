package camera;

//skeleton: filled by the magnifier issue
final class FlashlightManager {
	static void disableFlashlight() {
	}
}
