/*
 * Makes new bitmaps without changing the input: a gray copy, a centred round crop, a scaled copy
 * and a QR code with an optional centred logo. Sizes are boxed, so a null width or height throws.
 * scaleBitmap lets that escape, while createQrCode turns it, and any encoding failure, into null.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Bitmap helpers of the screens: gray copy, round crop, scaling and a QR code with a logo.
 */
public class BitmapUtil {

	public static Bitmap toGray(Bitmap bitmap) {
		Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 maps every colour to its luminance and keeps the alpha.
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(gray).drawBitmap(bitmap, 0, 0, paint);
		return gray;
	}

	/** The centred square of the bitmap, cut to a circle. */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(round);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The circle is drawn first so that SRC_IN keeps the source only where the circle is
		// opaque.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The crop is centred on the longer side: a 200 x 300 bitmap gives size 200, left 0 and
		// top 50.
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return round;
	}

	/** Scaled to width x height; a non-zero filter smooths it. */
	public static Bitmap scaleBitmap(Bitmap bitmap, Integer width, Integer height, int filter) {
		if (bitmap == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(bitmap, width.intValue(), height.intValue(), filter != 0);
	}

	/**
	 * A QR code of width x height with a white margin (pixels) around it; the logo, if any, sits in
	 * the middle on a white square padding pixels wider than it on each side. The high error
	 * correction level keeps the code readable under the logo.
	 */
	public static Bitmap createQrCode(String contents, Integer width, Integer height, Bitmap logo, Integer margin,
			Integer padding) {
		try {
			int w = width.intValue();
			int h = height.intValue();
			int m = margin == null ? 0 : margin.intValue();
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			// The library's own quiet zone is turned off, so margin alone sets the white border.
			hints.put(EncodeHintType.MARGIN, 0);
			// Only the inner area is encoded. Width 300 with margin 10 gives a 280 x 280 matrix,
			// and pixel (10, 10) reads module (0, 0).
			BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, w - 2 * m, h - 2 * m, hints);
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Margin pixels are set white without reading the matrix, which has no entries
					// there.
					boolean in = x >= m && y >= m && x < w - m && y < h - m;
					pixels[y * w + x] = in && matrix.get(x - m, y - m) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap qr = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			qr.setPixels(pixels, 0, w, 0, 0, w, h);
			if (logo != null) {
				int p = padding == null ? 0 : padding.intValue();
				int left = (w - logo.getWidth()) / 2;
				int top = (h - logo.getHeight()) / 2;
				Canvas canvas = new Canvas(qr);
				Paint white = new Paint();
				white.setColor(Color.WHITE);
				// A 60 x 60 logo on a 300 x 300 code with padding 4 sits at 120, 120, on a white
				// square from 116 to 184 that covers the modules under it.
				canvas.drawRect(left - p, top - p, left + logo.getWidth() + p, top + logo.getHeight() + p, white);
				canvas.drawBitmap(logo, left, top, null);
			}
			return qr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
