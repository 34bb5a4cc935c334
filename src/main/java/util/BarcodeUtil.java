/*
 * Draws a Code 128 barcode into a white bitmap, optionally with its text in a strip under the
 * bars. Any failure, such as contents Code 128 can't encode or a null size, gives null.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

/**
 * One-dimensional (Code 128) barcodes.
 */
public class BarcodeUtil {

	/** A barcode width x height pixels; with showText the contents are written under the bars. */
	public static Bitmap createBarcode(Context context, String contents, Integer width, Integer height,
			boolean showText) {
		try {
			int w = width.intValue();
			int h = height.intValue();
			// A 14 dp strip is kept for the text. At density 2 and height 100 the strip is 28
			// pixels, the bars take 72 rows, and the text is 25.2 pixels high with its baseline at
			// 97.2.
			int textSize = showText ? DisplayScaler.dipToPx(14, context) : 0;
			BitMatrix matrix = new Code128Writer().encode(contents, BarcodeFormat.CODE_128, w, h - textSize);
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
			for (int x = 0; x < w; x++) {
				// Row 0 decides each column, since every row of a one-dimensional code is the
				// same.
				if (matrix.get(x, 0)) {
					for (int y = 0; y < h - textSize; y++) {
						bitmap.setPixel(x, y, Color.BLACK);
					}
				}
			}
			if (showText) {
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setTextSize(textSize * 0.9f);
				paint.setTextAlign(Paint.Align.CENTER);
				new Canvas(bitmap).drawText(contents, w / 2f, h - textSize * 0.1f, paint);
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
