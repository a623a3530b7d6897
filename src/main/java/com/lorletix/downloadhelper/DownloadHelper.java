/*
 * Wraps the system DownloadManager so a caller can start a download, poll how far it has got and
 * cancel it, each step keyed by the long id that enqueue returns. StartDownload hands out that id,
 * or -1 when nothing was queued. The other two methods accept -1 and treat it as no download.
 */
package com.lorletix.downloadhelper;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class DownloadHelper {

	private DownloadManager manager;
	private Activity mActivity;
	private Context mContext;


	/**
	 * The context must be an Activity, since it is cast here for the permission request; any other
	 * Context throws ClassCastException.
	 */
	public DownloadHelper(Context context){
		this.mContext = context;
		mActivity = (Activity) context;
		manager    = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/**
	 * Returns the whole percent of bytes received, rounded down by integer division, or -1 when
	 * given the -1 id.
	 */
	public int GetDownloadProgress(long downloadId){
		int progress = -1;
		if (downloadId == -1)
			return progress;
		DownloadManager.Query q;
		q = new DownloadManager.Query();
		q.setFilterById(downloadId);

		Cursor cursor = manager.query(q);
		long bytes_downloaded, bytes_total;
		// Closed also when the reads fail on an id the manager does not know.
		try {
			cursor.moveToFirst();
			bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
		} finally {
			cursor.close();
		}
		// The byte counts are longs, so sizes past 2 GiB do not wrap. For example, 1,500,000 of
		// 3,000,000 bytes gives 150,000,000 / 3,000,000 = 50. A total of 0 throws ArithmeticException.
		progress = (int) ((bytes_downloaded * 100l) / bytes_total);

		return progress;
	}

	/**
	 * Without WRITE_EXTERNAL_STORAGE it asks the user, with request code 1024, and returns -1 at
	 * once, so the caller must call again after the grant. Any exception while parsing the Uris or
	 * enqueueing is logged and also gives -1.
	 */
	public long StartDownload(String downloadURL, String downloadPath, String downloadTitle){
		if(ContextCompat.checkSelfPermission(mContext,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)
		{
			try
			{
				Uri downloadUri = Uri.parse(downloadURL);
				DownloadManager.Request request = new DownloadManager.Request(downloadUri);
				request.setTitle(downloadTitle);
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility
						(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setDestinationUri(Uri.parse(downloadPath));

				return manager.enqueue(request);
			} catch (Exception e) {
				Log.e("Exception", e.toString());
				return -1;
			}
		}
		else{
			ActivityCompat.requestPermissions(mActivity,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },1024);
			return -1;
		}

	}

	/**
	 * DownloadManager.remove stops a running download and deletes any partial or finished file it
	 * wrote.
	 */
	public void CancelDownload(long downloadId){
		if (downloadId != -1)
			manager.remove(downloadId);
	}
}
