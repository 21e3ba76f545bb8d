/*
 * Uploads outstanding results and then images in the background for an AutoUploader, and hands the
 * results status back to it on the UI thread. Only the results upload status is returned.
 */
package ca.raltenix.worksheets.task;

import android.os.AsyncTask;

import ca.raltenix.worksheets.dto.UploadStatus;
import ca.raltenix.worksheets.service.ResultsUploadService;
import ca.raltenix.worksheets.service.impl.ResultsUploadServiceImpl;

public class UploadTask extends AsyncTask<Void, Void, UploadStatus> {
	
	private ResultsUploadService resultsUploadService = ResultsUploadServiceImpl.INSTANCE;
	
	private AutoUploader autoUploader;
	
	public UploadTask(AutoUploader autoUploader) {
		this.autoUploader = autoUploader;
	}

	@Override
	protected UploadStatus doInBackground(Void... params) {
		// The credentials are taken from the AutoUploader.
		UploadStatus resultsStatus = resultsUploadService.uploadOutstanding(autoUploader.getUserAuth());
		
		resultsUploadService.uploadImages(autoUploader.getUserAuth());
		
		return resultsStatus;
	}
	
	@Override
	protected void onPostExecute(UploadStatus uploadStatus) {
		// Runs on the UI thread once both uploads have returned.
		autoUploader.handleUploadResults(uploadStatus);
	}
}
