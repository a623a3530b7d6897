package org.torravik.example;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The device's download manager: its cursor answers getInt for the byte counts too, which
 * Robolectric's cursor answers only for the status.
 */
@Implements(DownloadManager.class)
public class DeviceDownloadManager extends ShadowDownloadManager {

    private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        Cursor requests = super.query(query);
        MatrixCursor rows = new MatrixCursor(COLUMNS);
        while (requests.moveToNext()) {
            Object[] row = new Object[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) {
                row[i] = requests.getLong(requests.getColumnIndex(COLUMNS[i]));
            }
            rows.addRow(row);
        }
        return rows;
    }
}
