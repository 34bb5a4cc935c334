/*
 * Scales a dp value by the display density and truncates the fraction, so 1 dp at density 1.5
 * gives 1.5, which is cast to 1.
 */
package bc;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density-independent pixels to screen pixels.
 */
public class DensityUtil {

	public static int dpToPx(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}
}
