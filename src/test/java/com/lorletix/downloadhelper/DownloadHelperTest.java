/*
 * Robolectric tests that run DownloadHelper against a shadowed system DownloadManager. The first
 * test grants storage write permission, then starts, measures and cancels a download. The second
 * checks the cases where the helper answers -1: no permission (it also asks for one), an ftp URL,
 * and the id -1. The LastCursor shadow records each cursor that query hands out, so both tests can
 * check that the helper closed the cursor it read.
 */
package com.lorletix.downloadhelper;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadHelperTest.LastCursor.class)
public class DownloadHelperTest {

    /** The download manager, keeping the last cursor it handed out. */
    @Implements(DownloadManager.class)
    public static class LastCursor extends ShadowDownloadManager {
        /**
         * Static, so it is shared across tests and overwritten by every query; assertions read the
         * cursor from the latest query.
         */
        static Cursor last;

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Returns the superclass cursor unchanged after recording it, so the helper sees the
            // normal shadow behaviour.
            return last = super.query(query);
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final DownloadHelper helper = new DownloadHelper(activity);
    /**
     * Shadow of the activity's download service, used to look up and count the requests the helper
     * enqueued.
     */
    private final ShadowDownloadManager manager = Shadow.extract(activity.getSystemService(Context.DOWNLOAD_SERVICE));

    @Test
    public void startsReportsAndCancelsADownload() {
        // Without this grant StartDownload returns -1, as the second test shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        long id = helper.StartDownload("http://127.0.0.1/clip.mp4", "file:///sdcard/clip.mp4", "clip");
        assertNotEquals(-1, id);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(manager.getRequest(id));
        request.setTotalSize(40_000_000);
        request.setBytesSoFar(30_000_000); // 30 MB * 100 does not fit in an int
        // 30,000,000 * 100 / 40,000,000 = 75. The int product 3,000,000,000 would wrap past
        // 2,147,483,647, so a 75 shows the percentage was computed without that overflow.
        assertEquals(75, helper.GetDownloadProgress(id));
        // The cursor from the progress query must be closed once the value has been read.
        assertTrue(LastCursor.last.isClosed());
        helper.CancelDownload(id);
        // Cancelling removes the request from the manager entirely.
        assertEquals(0, manager.getRequestCount());
    }

    @Test
    public void answersMinusOneWhenItCannot() {
        // Without the permission nothing is enqueued, and a permission request is raised on the
        // activity.
        assertEquals(-1, helper.StartDownload("http://127.0.0.1/clip.mp4", "file:///sdcard/clip.mp4", "clip"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertEquals(1024, asked.requestCode);
        assertEquals(0, manager.getRequestCount());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // DownloadManager.Request accepts only HTTP and HTTPS URIs, so the helper answers -1 here
        // rather than letting that surface.
        assertEquals(-1, helper.StartDownload("ftp://127.0.0.1/clip.mp4", "file:///sdcard/clip.mp4", "clip"));
        assertEquals(-1, helper.GetDownloadProgress(-1));
        // An id the manager does not know throws, yet the next line checks that the cursor from
        // that query was still closed.
        assertThrows(RuntimeException.class, () -> helper.GetDownloadProgress(999));
        assertTrue(LastCursor.last.isClosed());
    }
}
