/*
 * Implements every listener callback as an empty method, so a subclass can override only the
 * events it cares about and ignore the rest.
 */
package com.galvadex.smartscreen.core.net;

public class SimpleDownloadTaskListener implements DownloadTaskListener {
	@Override
	public void onDownloadTaskComplete(DownloadTask.DownloadTaskState result) {}
	@Override
	public void onDownloadTaskCancel(DownloadTask.DownloadTaskState result) {}
	@Override
	public void onDownloadTaskError(DownloadTask.DownloadTaskState result) {}
	@Override
	public void onProgressUpdate(DownloadTask.DownloadTaskState result) {}
}
