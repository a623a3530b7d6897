/*
 * Provides static helpers that read device state. Network availability is worked out from the
 * granted permissions and then from ConnectivityManager. The app's heap budget comes from the
 * memory class, with the large-heap value fetched by reflection. Screen orientation is mapped from
 * display rotation plus configuration orientation. Physical display size falls back from
 * getRealSize, to hidden raw-size getters, to DisplayMetrics. isPermissionGranted backs the
 * network check and rejects bad arguments.
 */
package com.zallebex.extensionsframe8;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public final class DeviceUtil8 {

    private DeviceUtil8(){}

    public static boolean isNetworkAvailable(@Nullable Context context) {

        boolean result = false;

        // A null context, or no INTERNET permission, leaves the result false.
        if (context != null && isPermissionGranted(context, Manifest.permission.INTERNET)) {

            // Without ACCESS_NETWORK_STATE the connection state cannot be queried, so the network
            // is assumed to be available.
            if (!isPermissionGranted(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                result = true;
            }
            else {
                try {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // getActiveNetworkInfo returns null when there is no active network. The
                    // resulting NullPointerException is caught, which leaves the result false.
                    result = networkInfo.isConnected();
                }
                catch (NullPointerException e) {}
            }
        }

        return result;
    }

    /**
     * Returns the memory class in bytes, using the large memory class when the app's flags include
     * FLAG_LARGE_HEAP. Any reflection failure keeps the normal class.
     */
    public static long getMemoryClassBytes(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        long memoryClassMB = activityManager.getMemoryClass();
        try {
            // Both the flag constant and getLargeMemoryClass are reached through reflection, so no
            // compile-time reference to them is needed.
            int flagFieldValue = ApplicationInfo.class.getDeclaredField("FLAG_LARGE_HEAP").getInt(null);
            if (Util8.bitMaskContainsFlag(context.getApplicationInfo().flags, flagFieldValue)) {
                memoryClassMB = ((Number) new Reflection8.MethodBuilder(activityManager, "getLargeMemoryClass").execute()).longValue();
            }
        }
        catch (Exception e) {
            Log.d("DeviceUtil8", "Unable to reflectively determine large heap size on Honeycomb and above.");
        }

        // memoryClassMB is a long, so the multiplication cannot overflow an int. For example, 256
        // MB becomes 268,435,456 bytes.
        return memoryClassMB * 1024 * 1024;
    }

    public static long getFreeMemoryForThisAppBasedOnMemoryClassBytes(Context context) {

        // Subtracts the heap the runtime has already taken. For example, a 256 MB class with 100
        // MB total memory gives 156 MB in bytes.
        return getMemoryClassBytes(context) - Runtime.getRuntime().totalMemory();
    }

    public static long getFreeMemoryForThisAppBasedOnRuntimeMaxMemoryBytes(Context context) {

        // Computes exactly the same value as the method above: memory class bytes minus
        // Runtime.totalMemory().
        return getMemoryClassBytes(context) - Runtime.getRuntime().totalMemory();
    }

	public static int getScreenOrientation(@NonNull Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;

        return getScreenOrientationFromRotationAndOrientation(rotation, orientation);
	}

    /**
     * In portrait, ROTATION_90 and ROTATION_180 give reverse portrait and all other rotations give
     * portrait. In landscape, ROTATION_180 and ROTATION_270 give reverse landscape and ROTATION_0
     * or ROTATION_90 give landscape. Any other orientation value falls back to portrait and logs
     * the fact.
     */
    static int getScreenOrientationFromRotationAndOrientation(int rotation, int orientation) {
        // Every branch below overwrites this initial value.
        int result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (Configuration.ORIENTATION_PORTRAIT == orientation)
        {
            switch (rotation)
            {
                case Surface.ROTATION_90:
                case Surface.ROTATION_180:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        else if (Configuration.ORIENTATION_LANDSCAPE == orientation)
        {
            switch (rotation)
            {
                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        else {
            result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            Log.d("DeviceUtil8", "Unknown screen orientation. Defaulting to " + "portrait.");
        }
        return result;
    }

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Point getDeviceDimensions(@NonNull Context context) {
        Integer width = null;
        Integer height = null;
        // HONEYCOMB_MR2 is API 13. Below it, the raw size is not tried and DisplayMetrics is used
        // directly.
        boolean isCurrentWidthAndHeightValid = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;

        if (isCurrentWidthAndHeightValid) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            // API 17 and above use getRealSize. APIs 13 to 16 call getRawWidth and getRawHeight by
            // reflection, and a failure there is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Point realSize = new Point();
                display.getRealSize(realSize);
                width = realSize.x;
                height = realSize.y;
            } else {
                // Pre 4.2
                try {
                    width = (Integer) (new Reflection8.MethodBuilder(display, "getRawWidth").execute());
                    height = (Integer) (new Reflection8.MethodBuilder(display, "getRawHeight").execute());
                } catch (Exception e) {
                    Log.d("DeviceUtil8", "Display#getRawWidth/Height failed.", e);
                }
            }

            // If either raw dimension is still null, the DisplayMetrics fallback below runs.
            isCurrentWidthAndHeightValid = width != null && height != null;
        }

        if (!isCurrentWidthAndHeightValid) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            width = displayMetrics.widthPixels;
            height = displayMetrics.heightPixels;
        }

        return new Point(width, height);
    }

    /**
     * Throws IllegalArgumentException for a null context or a null or empty permission, whatever
     * the annotations say. isNetworkAvailable checks for a null context before calling this.
     */
    public static boolean isPermissionGranted(@NonNull Context context, @NonNull String permission) {

        if (context == null) {
            throw new IllegalArgumentException("context=null");
        }
        else if (permission == null || permission.length() == 0) {
            throw new IllegalArgumentException("permission=null or empty");
        }
        int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }
}
