/*
 * Runs a portal synchronization off the main thread: it checks the credentials, uploads
 * outstanding results, and then downloads and applies the configuration, reporting each step as a
 * progress string. Unless the sync type is BACKGROUND, onPreExecute builds a non-cancelable dialog
 * whose vertical layout gets one line for each published message, and onPostExecute re-enables its
 * Ok button and replaces the title. Messages prefixed with ERROR_TAG are shown in red with the
 * prefix stripped. Requests use Basic auth, with the password read from AccountManager for the
 * current user. If the portal answers 401, the user is asked to update credentials, and a fresh
 * task starts once they do.
 */
package ca.raltenix.worksheets.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.dao.ConfigurationDao;
import ca.raltenix.worksheets.dao.ConfigurationDaoImpl;
import ca.raltenix.worksheets.domain.xml.portal.config.FSMConfiguration;
import ca.raltenix.worksheets.domain.xml.portal.result.FSMResult;
import ca.raltenix.worksheets.domain.xml.portal.result.FSMResultResponse;
import ca.raltenix.worksheets.domain.xml.portal.result.LogResponseXML;
import ca.raltenix.worksheets.dto.LoginStatus;
import ca.raltenix.worksheets.dto.UploadStatus;
import ca.raltenix.worksheets.dto.UserAuth;
import ca.raltenix.worksheets.dto.UserSummary;
import ca.raltenix.worksheets.enums.SyncType;
import ca.raltenix.worksheets.exception.CommunicationException;
import ca.raltenix.worksheets.service.ApplicationService;
import ca.raltenix.worksheets.service.ProcedureLogService;
import ca.raltenix.worksheets.service.ResultsUploadService;
import ca.raltenix.worksheets.service.SynchronizePortalService;
import ca.raltenix.worksheets.service.impl.ApplicationServiceImpl;
import ca.raltenix.worksheets.service.impl.ProcedureLogServiceImpl;
import ca.raltenix.worksheets.service.impl.ResultsUploadServiceImpl;
import ca.raltenix.worksheets.support.LoginHelper;
import ca.raltenix.worksheets.support.TextViewGothic;
import ca.raltenix.worksheets.support.TextViewSteelfish;
import ca.raltenix.worksheets.support.URLPortalHelper;
import ca.raltenix.worksheets.util.Constants;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class SyncDataTask extends AsyncTask<Void, String, Void> {

	private static final String LOG = "SyncDataTask";
	/**
	 * Prefix that marks a progress message as an error. onProgressUpdate removes every occurrence
	 * of it with replace and colours the line red.
	 */
	private static final String ERROR_TAG = "***ERROR***";
	/**
	 * View id given to the dialog's status layout so that onProgressUpdate can find it again with
	 * findViewById.
	 */
	private static final int PROGRESS_STATUS_CONTAINER = 10000;

	private ConfigurationDao configurationDao = ConfigurationDaoImpl.INSTANCE;
	private ProcedureLogService procedureLogService = ProcedureLogServiceImpl.INSTANCE;
	private ResultsUploadService resultsUploadService = ResultsUploadServiceImpl.INSTANCE;
	private ApplicationService applicationService = ApplicationServiceImpl.INSTANCE;
	/**
	 * Passed in through the constructor, unlike the singletons above. It applies the parsed
	 * configuration and is handed on to the retry task in verifyCredentials.
	 */
	private SynchronizePortalService synchronizeService;
	
	/**
	 * Decides whether a dialog is shown (any type but BACKGROUND) and whether Ok re-registers the
	 * user (REQUIRED_FOR_UPGRADE).
	 */
	private SyncType syncType;

	private MainActivity activity;
	/**
	 * Set only in onPreExecute for non-background syncs and null otherwise, so each use is guarded
	 * by the sync type or a null check.
	 */
	private AlertDialog progress;

	public SyncDataTask(SynchronizePortalService synchronizeService,
			MainActivity activity, SyncType syncType) {
		
		this.synchronizeService = synchronizeService;
		this.activity = activity;
		this.syncType = syncType;
	}
	
	@SuppressLint("InflateParams")
	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the dialog exists before any
		// onProgressUpdate tries to append to it.
		if(syncType != SyncType.BACKGROUND) {//showing the dialog for synchronization
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.CustomDialogTheme));

            LinearLayout layout = new LinearLayout(activity);
            layout.setId(PROGRESS_STATUS_CONTAINER);
            layout.setOrientation(LinearLayout.VERTICAL);
            
            TextViewSteelfish progressStatus = new TextViewSteelfish(activity);
            progressStatus.setTextColor(activity.getResources().getColor(R.color.darkText));
            progressStatus.setTextSize(20.0f);
            progressStatus.setText("Starting sync...");
            layout.addView(progressStatus, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            // The dialog cannot be cancelled, so the user can leave only through Ok, which stays
            // disabled until onPostExecute.
            builder.setTitle("Synchronizing...")
            	   .setView(layout)
            	   .setCancelable(false)
                   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int whichButton) {
                           Log.i(LOG, "Close sync dialog");
                           
                           // Upgrade syncs re-register the current user only when the user closes
                           // the dialog, which can only happen after onPostExecute has enabled the
                           // button.
                           if(syncType == SyncType.REQUIRED_FOR_UPGRADE) {
                        	   Log.i(LOG, "Calling register user because of upgrade");
                        	   applicationService.registerCurrentUser(applicationService.getCurrentUser());
                           }
                       }
                   });
        
            this.progress = builder.create();
            
            // The custom title holds the dialogTitle view that onPostExecute later looks up to
            // remove the animation and show "Sync Completed".
            View customTitleView = this.progress.getLayoutInflater().inflate(R.layout.generic_dialog_title, null);
            TextViewGothic title = (TextViewGothic) customTitleView.findViewById(R.id.dialogTitle);
	         
            //adding animation
            AnimationDrawable frameAnimation = (AnimationDrawable) activity.getResources().getDrawable(R.drawable.sync_animation);
            // setCompoundDrawables uses the drawable's bounds as given, so the intrinsic size has
            // to be set here for the animation to be drawn.
            frameAnimation.setBounds(0, 0, frameAnimation.getIntrinsicWidth(), frameAnimation.getIntrinsicHeight());
            title.setCompoundDrawables(frameAnimation, null, null, null);

            //display the dialog
            this.progress.setCustomTitle(customTitleView);
            
            this.progress.show();
            // getButton returns the button only after show() has created the dialog's views, so
            // disabling it has to follow show().
            this.progress.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            
            frameAnimation.start();
            
            // Looks up the platform title divider by name; a dialog layout without one is left as it is.
            int dividerId = this.progress.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = this.progress.findViewById(dividerId);
            if (divider != null) {
            	divider.setBackgroundColor(activity.getResources().getColor(R.color.black));
            }
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Runs on a worker thread; all UI updates go through publishProgress and are applied in
		// onProgressUpdate on the UI thread.
		performSync();
		
		return null;
    }


	/**
	 * The steps run in order and stop at the first failing check: network, then credentials, then
	 * upload, then configuration. A failed credentials check publishes only a generic error here;
	 * any re-login prompt and retry are set up inside verifyCredentials.
	 */
	private void performSync() {
		
		publishProgress("Checking network connectivity...");
		
		if(!verifyNetworkConnection()) {
			publishProgress(ERROR_TAG + "Unable to connect to " + URLPortalHelper.getBasePath());
			publishProgress(ERROR_TAG + "Please check network settings and try again.");
			publishProgress(ERROR_TAG + "Contact support if you are still experiencing issues.");
			
		} else if (!verifyCredentials()) {
			publishProgress(ERROR_TAG + "Error synchronizing with server.");

		} else {
			publishProgress("Sending finished logs...");
			
			//results to send, send to portal
			UploadStatus uploadStatus = resultsUploadService.uploadOutstanding(this.getUserAuth());
			
			// A status message is shown only when there is one; the configuration step runs
			// whatever the upload outcome.
			if(uploadStatus.getMessage() != null) {
				publishProgress(uploadStatus.getMessage());
			}

			//fetching all the updated configuration
			publishProgress("Retrieving configuration changes...");
			// Fetch and parse errors are published in red by updateConfiguration itself, and
			// "Done." is still published afterwards.
			updateConfiguration();
			publishProgress("Done.");
		}
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		// Each publishProgress call here passes a single string, so only values[0] is read.
		String status = values[0];
		Log.i(LOG, status);

		if(this.syncType != SyncType.BACKGROUND) { //showing the synchronization in the dialog
			TextViewSteelfish progressStatus = new TextViewSteelfish(activity);
			progressStatus.setTextSize(20.0f);
			// For example, ERROR_TAG + "Error synchronizing with server." is shown as red text
			// reading "Error synchronizing with server.".
			if(status.startsWith(ERROR_TAG)) {
				status = status.replace(ERROR_TAG, "");
				progressStatus.setTextColor(Color.RED);
			
			} else {
				progressStatus.setTextColor(activity.getResources().getColor(R.color.darkText));
			}
			progressStatus.setText(status);
			
			// Finds the layout created in onPreExecute by its assigned id. Each message adds a new
			// TextView, so earlier lines stay visible.
			LinearLayout layout = (LinearLayout) this.progress.findViewById(PROGRESS_STATUS_CONTAINER);
			layout.addView(progressStatus);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		// Reloads the procedure list for every sync type, including BACKGROUND, so newly applied
		// configuration is shown.
		activity.loadProcedureListAdapter();

		if(this.syncType != SyncType.BACKGROUND) { //showing the synchronization in the dialog
			progress.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			TextViewGothic title = (TextViewGothic) progress.findViewById(R.id.dialogTitle);
			
			// The title view is looked up through the dialog, so this guards against the custom
			// title not being found.
			if(title != null) {
				title.setCompoundDrawables(null, null, null, null);
				title.setText("Sync Completed");
			}
		}
	}
	
	/**
	 * Sends the outstanding procedure results directly and marks each log the portal accepted as
	 * uploaded. A send exception is only printed, and nothing is marked. If the overall response
	 * is not a success, the server's message is published instead.
	 */
	public void sendFinished() {
		FSMResult result = procedureLogService.fetchOutstandingProcedureResults();
		
		if (!result.isEmpty()) {
			//results to send, send to portal
			String responseXML = null;
			
			try {
				responseXML = sendResultsToPortal(result);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(responseXML != null) {
				FSMResultResponse response = buildResultResponse(responseXML);
				
				// Only entries whose own success flag is set are marked; the others stay
				// outstanding for a later upload.
				if(response.isSuccess() && response.getLogResponses() != null) {
					//successfully sent to portal, update database
					for(LogResponseXML procedureLogResponse : response.getLogResponses()) {
						if(procedureLogResponse.isSuccess()) {
							procedureLogService.markUploaded(procedureLogResponse.getInstanceId());
						}
					}
				
				} else if(response.getMessage() != null) {
					//there was unexpected error, pass message sent from the server
					publishProgress(response.getMessage().getMessage() + " - Please contact support.");
				}
			}
		
		} else {
			Log.v(LOG, "No results to send.");
		}
	}
	
	/**
	 * Fetches, parses and applies the configuration. A CommunicationException from the fetch is
	 * logged and shown in red with its host address. If parsing fails, the result is null and
	 * nothing is applied.
	 */
	private void updateConfiguration() {
		try {
			String newXml = getConfigurationFromPortal();

			FSMConfiguration config = this.buildPortalConfiguration(newXml);

			// Null whenever Persister could not read the returned text into an FSMConfiguration.
			if (config != null) {
				
				synchronizeService.syncConfigResults(config);

				Log.v(LOG, "New or different configuration, saving to database");
			}

		} catch (CommunicationException e) {
			Log.e(LOG, "Error getting configuration from address["
					+ e.getHostAddress() + "]", e);
			
			publishProgress(ERROR_TAG + "Error getting configuration from address[" + e.getHostAddress() + "]. Please verify that address is correct and try again.");

			e.printStackTrace();
		}
	}

	private FSMConfiguration buildPortalConfiguration(
			String xml) {
		// Used only for the timing log line below.
		long start = System.currentTimeMillis();
		
		FSMConfiguration config = null;		

		// The Simple XML Persister maps the XML onto the annotated FSMConfiguration. Any read
		// failure is printed, and the method returns null.
		Serializer serial = new Persister();

		try {
			config = serial.read(FSMConfiguration.class, xml);

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}

		long end = System.currentTimeMillis();
		
		Log.i(LOG, "String to XML config took: " + (end - start) + " ms");

		return config;
	}
	
	/**
	 * Parses an upload response in the same way as buildPortalConfiguration and returns null when
	 * the XML cannot be read.
	 */
	private FSMResultResponse buildResultResponse(String xml) {
		FSMResultResponse response = null;		

		Serializer serial = new Persister();

		try {
			response = serial.read(FSMResultResponse.class, xml);

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Sends a GET request with a Basic auth header to the configuration path. The result stays
	 * null when there is no entity or its content type does not start with application/xml, for
	 * example text/html. Any exception is wrapped in a CommunicationException carrying the base
	 * path as its host address.
	 */
	private String getConfigurationFromPortal() {
		String result = null;

		try {
			UserAuth userAuth = this.getUserAuth();

			HttpClient httpclient = URLPortalHelper.getHttpClient();

			HttpGet request = new HttpGet(URLPortalHelper.getConfigurationPath());

			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(userAuth.getUsername(), userAuth.getPassword());

			// BasicScheme.authenticate builds the Authorization header up front, so the first
			// request already carries the credentials without waiting for a challenge.
			request.addHeader(new BasicScheme().authenticate(creds, request));

			//making GET request to the server and waiting for response
			HttpResponse response = httpclient.execute(request);

			//reading the response
			HttpEntity entity = response.getEntity();

			if ((entity != null) && (entity.getContentType() != null)
					&& entity.getContentType().getValue().startsWith("application/xml")) {

				// The body is decoded as UTF-8 whatever charset the content type names.
				result = EntityUtils.toString(entity, HTTP.UTF_8);
			}

			// Reads out any remaining content so the connection is released, including when the
			// body was not used.
			entity.consumeContent();

		} catch (Exception e) {
			throw new CommunicationException(e, URLPortalHelper.getBasePath());
		}

		return result;
	}

	//variant of sendResultsToPortal that sends nothing
	@SuppressWarnings("unused")
	private String dontSendResultsToPortal(FSMResult result) {
		Serializer serializer = new Persister();

		return null;
	}
	
	/**
	 * Serializes the results to XML with Persister, POSTs them with Basic auth to the result path,
	 * and returns the XML body or null. A serialization failure is rethrown as a RuntimeException;
	 * a network failure becomes a CommunicationException carrying the result path.
	 */
	private String sendResultsToPortal(FSMResult result) {
		Serializer serializer = new Persister();

		//converting the POJOs to XML
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		String uploadResponse = null;

		try {
			serializer.write(result, baos);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		try {
			UserAuth userAuth = this.getUserAuth();
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(userAuth.getUsername(), userAuth.getPassword());

			HttpClient httpclient = URLPortalHelper.getHttpClient();
			HttpPost httppost = new HttpPost(URLPortalHelper.getResultPath());
			httppost.addHeader(new BasicScheme().authenticate(creds, httppost));

			//setting the XML as HTTP POST stream
			StringEntity resultsEntity = new StringEntity(baos.toString("UTF-8"), HTTP.UTF_8);
			httppost.setEntity(resultsEntity);

			//making HTTP POST request to the server and waiting for response
			HttpResponse response = httpclient.execute(httppost);

			//reading the response
			HttpEntity entity = response.getEntity();

			if ((entity != null) && (entity.getContentType() != null) && entity.getContentType().getValue().startsWith("application/xml")) {
				// Unlike the configuration read, this body is decoded with the platform default
				// charset.
				uploadResponse = IOUtils.toString(entity.getContent(), Charset.defaultCharset());
			}

			entity.consumeContent();

		} catch (Exception e) {
			throw new CommunicationException(e, URLPortalHelper.getResultPath());
		}

		return uploadResponse;
	}
	
	/**
	 * Gets the auth details for the current user.
	 */
	public UserAuth getUserAuth() {
		UserAuth result = null;
		UserSummary currentUser = this.applicationService.getCurrentUser();

		// Without a current user this returns null, and callers receive null credentials.
		if (currentUser != null) {
			AccountManager accountManager = AccountManager.get(activity);
			// An account is identified by the username together with the app's ACCOUNT_TYPE, and
			// the password comes from the platform account store.
			Account account = new Account(currentUser.getUsername(), Constants.ACCOUNT_TYPE);

			result = new UserAuth(currentUser.getUsername(), accountManager.getPassword(account));
		}

		return result;
	}
	
	/**
	 * Network connectivity check; currently always reports a connection.
	 */
	private boolean verifyNetworkConnection() {
		return true;
	}
	
	/**
	 * Logs in with the stored password. Only a 401 result starts a credential update; any other
	 * failure returns isLoggedIn() without prompting. The current user is dereferenced without a
	 * check, so one must exist.
	 */
	private boolean verifyCredentials() {
		boolean result = false;
		final UserSummary currentUser = this.applicationService.getCurrentUser();
		
		AccountManager accountManager = AccountManager.get(activity);
		Account account = new Account(currentUser.getUsername(), Constants.ACCOUNT_TYPE);
		
		LoginStatus loginStatus = LoginHelper.doLogin(currentUser.getUsername(), accountManager.getPassword(account));
		if(!loginStatus.isLoggedIn() && (loginStatus.getResultCode() == HttpStatus.SC_UNAUTHORIZED)) {
			// updateCredentials shows the account authenticator's screen from the activity. The
			// callback runs later, after this method has already returned false.
			accountManager.updateCredentials(account, Constants.AUTHTOKEN_TYPE, null, activity, new AccountManagerCallback<Bundle>() {

				@Override
				public void run(AccountManagerFuture<Bundle> future) {
					Log.v(LOG, "Executing callback");

					try {
						String username = future.getResult().getString(AccountManager.KEY_ACCOUNT_NAME);
				        
						// Retries only when the updated account matches the user being synced. The
						// old dialog is dismissed first so that the new task can show its own.
						if(StringUtils.equals(username, currentUser.getUsername())) {
							if (progress != null) {
								progress.dismiss();
							}
							// An AsyncTask instance can run only once, so the retry builds a new
							// task with the same service, activity and sync type.
							SyncDataTask task = new SyncDataTask(synchronizeService, activity, syncType);
							task.execute();
						}
					
					} catch (Exception e) {
						publishProgress(ERROR_TAG + "Please verify username and password and try again.");
						publishProgress(ERROR_TAG + "Contact support if you are still experiencing issues.");

						Log.e(LOG, "Sync failed", e);
					}
				}
	        }, null);
			
	        result = false;

		} else {
			result = loginStatus.isLoggedIn();
		}

        return result;
	}
}
