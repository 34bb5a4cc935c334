// Stand-in for the zxing demo's preview-decoding handler (not served): with no camera it receives no frames to decode.
package decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;

import java.util.Vector;

public final class CaptureActivityHandler extends Handler {

	/**
	 * Starts no decoding or preview, unlike the zxing demo.
	 */
	public CaptureActivityHandler(Activity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		super(Looper.getMainLooper());
	}

	public void quit() {
		removeCallbacksAndMessages(null);
	}
}
