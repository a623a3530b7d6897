/*
 * Robolectric checks of DeviceUtil8's static device queries. They cover network availability as
 * permissions are granted and memory class in bytes, including the large class when the app sets
 * the large-heap flag. They also cover the current orientation and dimensions, and the mapping
 * from a Surface rotation plus a Configuration orientation to an ActivityInfo screen orientation.
 */
package com.zallebex.extensionsframe8;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtil8Test {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void reportsTheDevice() {
        // With no INTERNET permission granted, the network is reported unavailable.
        assertFalse(DeviceUtil8.isNetworkAvailable(activity));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Without ACCESS_NETWORK_STATE the connectivity cannot be checked, so it counts as available.
        assertTrue(DeviceUtil8.isNetworkAvailable(activity));

        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(64);
        // 64 MB gives 64 * 1024 * 1024 = 67,108,864 bytes.
        assertEquals(64L * 1024 * 1024, DeviceUtil8.getMemoryClassBytes(activity));
        // The test activity's default configuration is expected to read as plain portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, DeviceUtil8.getScreenOrientation(activity));
        assertTrue(DeviceUtil8.getDeviceDimensions(activity).x > 0);
    }

    @Test
    public void largeHeapUsesTheLargeMemoryClass() {
        // Marks the app as requesting a large heap.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_LARGE_HEAP;
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Makes the normal class half the large one, so the result shows which of the two was
        // read.
        shadowOf(manager).setMemoryClass(manager.getLargeMemoryClass() / 2);
        assertEquals(manager.getLargeMemoryClass() * 1024L * 1024, DeviceUtil8.getMemoryClassBytes(activity));
    }

    @Test
    public void orientationFromRotation() {
        int portrait = Configuration.ORIENTATION_PORTRAIT;
        int landscape = Configuration.ORIENTATION_LANDSCAPE;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, DeviceUtil8.getScreenOrientationFromRotationAndOrientation(Surface.ROTATION_0, portrait));
        // Portrait turned by 180 degrees is reverse portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, DeviceUtil8.getScreenOrientationFromRotationAndOrientation(Surface.ROTATION_180, portrait));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, DeviceUtil8.getScreenOrientationFromRotationAndOrientation(Surface.ROTATION_90, landscape));
        // Landscape at 270 degrees is reverse landscape, the opposite of 90.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, DeviceUtil8.getScreenOrientationFromRotationAndOrientation(Surface.ROTATION_270, landscape));
        // With an undefined orientation, rotation 90 still yields portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, DeviceUtil8.getScreenOrientationFromRotationAndOrientation(Surface.ROTATION_90, Configuration.ORIENTATION_UNDEFINED));
    }
}
