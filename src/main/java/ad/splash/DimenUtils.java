/*
 * Converts dp to whole pixels using the display density, rounding half up when dp is non-negative.
 */
package ad.splash;

import android.content.Context;

public class DimenUtils {

	/**
	 * dp 转 px，四舍五入
	 */
	public static int dpToPx(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
