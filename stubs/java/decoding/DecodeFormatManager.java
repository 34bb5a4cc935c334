// Stand-in for the zxing demo's decode formats (not served): every format zxing can read.
package decoding;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

public final class DecodeFormatManager {
	public static final Collection<BarcodeFormat> FORMATS =
			Collections.unmodifiableSet(EnumSet.allOf(BarcodeFormat.class));
}
