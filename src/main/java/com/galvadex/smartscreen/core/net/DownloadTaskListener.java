/*
 * Callbacks a download task reports through, one per outcome plus progress, each receiving the
 * task's DownloadTaskState.
 */
package com.galvadex.smartscreen.core.net;

public interface DownloadTaskListener {
	public void onDownloadTaskComplete(DownloadTask.DownloadTaskState result);
	public void onDownloadTaskCancel(DownloadTask.DownloadTaskState result);
	public void onDownloadTaskError(DownloadTask.DownloadTaskState result);
	public void onProgressUpdate(DownloadTask.DownloadTaskState result);
}
