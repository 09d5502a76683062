/*
 * Static helpers that read screen size, density, status bar height, orientation and size class
 * from a Context, and request an orientation on an Activity. Each call reads current values, so
 * results follow the present configuration.
 */
package ad.splash;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenUtils {

	/**
	 * 获取屏幕宽度
	 */
	public static int getScreenWidth(Context context) {
		// Resource display metrics follow the current orientation, so width and height swap on
		// rotation.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	/**
	 * 获取屏幕高度
	 */
	public static int getScreenHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	/**
	 * 获取当前屏幕的密度
	 */
	public static float getDensity(Activity ctx) {
		DisplayMetrics metric = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(metric);
        return metric.density;
	}

	/**
	 * 获取屏幕状态栏的高度
	 */
	public static int getStatusBarHeight(Context ctx) {
		int result = 0;
		// getIdentifier returns 0 when the platform defines no such dimen, and the result then
		// stays 0.
		int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = ctx.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * 是否竖屏
	 */
	public static boolean isPortrait(Context ctx) {
		return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * 是否横屏
	 */
	public static boolean isLandscape(Context ctx) {
		return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * 设置竖屏
	 */
	public static void setPortrait(Activity act) {
		act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * 设置横屏
	 */
	public static void setLandscape(Activity act) {
		act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/**
	 * 判断是否大屏设备
	 */
	public static boolean isLargeScreen(Context ctx) {
		// The mask keeps only the size bits, and >= LARGE counts xlarge screens too.
		return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
