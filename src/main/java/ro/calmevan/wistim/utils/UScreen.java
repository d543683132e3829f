package ro.calmevan.wistim.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class UScreen {

	public static int[] getScreenDimensions(Context context){
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[]{ dm.widthPixels, dm.heightPixels };
	}
	
	public static int getScreenWidth(Context context){
		return getScreenDimensions(context)[0];
	}
	
	public static int getScreenHeight(Context context){
		return getScreenDimensions(context)[1];
	}

	/**
	 * Shorter side, independent of current rotation; getScreenHeightInPortrait returns the longer
	 * side.
	 */
	public static int getScreenWidthInPortrait(Context context){
		int[] dimensions = getScreenDimensions(context);
		return (dimensions[0] < dimensions[1]) ? dimensions[0] : dimensions[1];
	}

	public static int getScreenHeightInPortrait(Context context){
		int[] dimensions = getScreenDimensions(context);
		return (dimensions[0] < dimensions[1]) ? dimensions[1] : dimensions[0];
	}

	public static float getScreenAspectRatio(Context context){
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return (float)dm.widthPixels / (float)dm.heightPixels;
	}

	public static boolean isInPortraitMode(Context context){
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * This method converts dp unit to equivalent pixels, depending on device density. 
	 * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
	 * @param context Context to get resources and device specific display metrics
	 * @return A float value to represent px equivalent to dp depending on device density
	 */
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // 160 dpi is the baseline where 1 dp equals 1 px, e.g. 10 dp at 480 dpi gives 30 px.
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}

	/**
	 * This method converts device specific pixels to density independent pixels.
	 * 
	 * @param px A value in px (pixels) unit. Which we need to convert into dp
	 * @param context Context to get resources and device specific display metrics
	 * @return A float value to represent dp equivalent to px value
	 */
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;

	}

	/**
	 * This method converts scaled pixels to device specific pixels.
	 *
	 * @param sp A value in sp (scaled pixels) unit. Which we need to convert into pixels
	 * @param context Context to get resources and device specific display metrics
	 * @return A float value to represent px equivalent to sp value
	 */
	public static float convertSpToPixel(float sp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// scaledDensity also includes the user's font scale, so sp results change with that
		// setting while dp ones do not.
		float px = sp * metrics.scaledDensity;
		return px;
	}

	/**
	 * This method converts device specific pixels to scaled pixels.
	 *
	 * @param px A value in px (pixels) unit. Which we need to convert into sp
	 * @param context Context to get resources and device specific display metrics
	 * @return A float value to represent sp equivalent to px value
	 */
	public static float convertPixelsToSp(float px, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float sp = px / metrics.scaledDensity;
		return sp;
	}

	// side: 0 = left, 2 = top, 3 = right, 4 = bottom
	public static int getPositionRelativeToRootView(View view, int side){
		if (view == null) return 0;
		int position = 0;
		switch (side) {
			case 0:
				position = view.getLeft();
				break;
			case 2:
				position = view.getTop();
				break;
			case 3:
				position = view.getRight();
				break;
			case 4:
				position = view.getBottom();
				break;
			default:
				break;
		}
		// Recursion stops at a direct child of the root; the root's own offset is never added.
		if (view.getParent() == view.getRootView()) {
			return position;
		}
		// Sums each ancestor's offset within its parent; assumes every parent up to the root is a
		// View.
		return position + getPositionRelativeToRootView((View) view.getParent(), (side == 3) ? 0 : (side == 4) ? 2 : side);
	}
	
	public static void removeTitleBar(Activity activity){
		if (activity == null) return;
		// Must be called before setContentView, or requestWindowFeature throws.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	public static void removeNotificationBar(Activity activity){
		if (activity == null) return;
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	public static void keepScreenAlwaysOn(Activity activity){
		if (activity == null) return;
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public static boolean isScreenSmall(Resources resources){
		return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
	}

	public static boolean isScreenNormal(Resources resources){
		return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}
	
	public static boolean isScreenLarge(Resources resources){
		return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isScreenXLarge(Resources resources){
		return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static boolean isScreenLargeOrGrater(Resources resources){
		// True for large, xlarge and also undefined size classes, since only small and normal are
		// excluded.
		return !isScreenSmall(resources) && !isScreenNormal(resources);
	}
	
	public static void setStatusBarColor(Activity activity, int color) {
		if (UMisc.isContextInvalid(activity)) return;
		Window window = activity.getWindow();
		// Without this flag the window does not draw the status bar background, so the color would
		// not show.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(color);
	}
}
