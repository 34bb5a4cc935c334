// Stand-in for the zxing demo's camera manager (not served): the device has no camera here, so opening it fails.
package camera;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {
	private static CameraManager cameraManager;

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	/**
	 * Always throws here; the zxing camera manager opens the device camera and throws IOException
	 * only when that fails.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		throw new IOException("no camera");
	}

	public void closeDriver() {
	}
}
