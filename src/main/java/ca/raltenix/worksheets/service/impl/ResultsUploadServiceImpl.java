/*
 * Sends local data to the portal over HTTP with Basic credentials: outstanding procedure results
 * as one XML POST, images as one multipart POST each, and push registration. uploadOutstanding
 * drives the main path: it fetches the outstanding result tree, serializes and posts it, parses
 * the XML reply, and calls markUploaded for each log the reply confirms. That call deletes logs
 * that have ended. Image uploads mark each image only on a confirmed reply and then ask the image
 * service to clean up.
 */
package ca.raltenix.worksheets.service.impl;

import android.content.res.Resources;
import android.util.Log;

import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.domain.Image;
import ca.raltenix.worksheets.domain.xml.portal.result.FSMResult;
import ca.raltenix.worksheets.domain.xml.portal.result.FSMResultResponse;
import ca.raltenix.worksheets.domain.xml.portal.result.LogResponseXML;
import ca.raltenix.worksheets.dto.PushRegistrationDetails;
import ca.raltenix.worksheets.dto.UploadStatus;
import ca.raltenix.worksheets.dto.UserAuth;
import ca.raltenix.worksheets.exception.CommunicationException;
import ca.raltenix.worksheets.service.ImageService;
import ca.raltenix.worksheets.service.ProcedureLogService;
import ca.raltenix.worksheets.service.ResultsUploadService;
import ca.raltenix.worksheets.support.URLPortalHelper;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * An enum singleton that wires in the procedure log and image services when it is created.
 */
public enum ResultsUploadServiceImpl implements ResultsUploadService {
	
	INSTANCE;

	private ProcedureLogService procedureLogService;
	private ImageService imageService;
	
	private static final String LOG = "ResultsUploadService";

	private ResultsUploadServiceImpl() {
		this.procedureLogService = ProcedureLogServiceImpl.INSTANCE;
		this.imageService = ImageServiceImpl.INSTANCE;
	}
	
	@Override	
	public UploadStatus uploadOutstanding(UserAuth userAuth) {
		
		FSMResult result = procedureLogService.fetchOutstandingProcedureResults();
		UploadStatus uploadStatus = new UploadStatus();
		
		if(!result.isEmpty()) {

			String responseXML = null;
			
			try {
				responseXML = sendResultsToPortal(result, userAuth);
										
				if (responseXML != null) {
					
					FSMResultResponse response = buildResultResponse(responseXML);
					
					// Overall success needs both the success flag and a list of log responses.
					// Even then, only logs whose own response succeeds are marked, so a rejected
					// log stays outstanding.
					if(response.isSuccess() && response.getLogResponses() != null) {
						
						uploadStatus.setSuccess(true);
						
						for(LogResponseXML procedureLogResponse : response.getLogResponses()) {
							if(procedureLogResponse.isSuccess()) {
								procedureLogService.markUploaded(procedureLogResponse.getInstanceId());
							}
						}
					}
					else if(response.getMessage() != null){
						// For example, a reply message "Invalid form" becomes "Invalid form -
						// Please contact support."
						uploadStatus.setMessage(response.getMessage().getMessage() + " - Please contact support.");
					}
				} 
				
			} 
			catch (Exception e) {
				uploadStatus.setSuccess(false);
				uploadStatus.setError(e);
			}
		} 
		else {
			uploadStatus.setSuccess(true);
			uploadStatus.setMessage("No outstanding results");
		}
				
		return uploadStatus;
	}
	
	/**
	 * A parse failure is thrown unchecked, and uploadOutstanding records it as the upload error.
	 */
	private FSMResultResponse buildResultResponse(String xml) {

		FSMResultResponse response = null;
		Serializer serial = new Persister();
		try {
			response = serial.read(FSMResultResponse.class, xml);
		} 
		catch (Resources.NotFoundException e) {
			throw new RuntimeException(e);
		} 
		catch (Exception e) {
			throw new RuntimeException(e);
		}

		return response;
	}

	private String sendResultsToPortal(FSMResult result, UserAuth userAuth) {

		Serializer serializer = new Persister();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String uploadResponse = null;
		
		// Convert the FSMResult to XML
		try {
			serializer.write(result, baos);
		} 
		catch (Exception e) {
			throw new RuntimeException(e);
		}

		// Send the XML to the portal
		try {
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(userAuth.getUsername(), userAuth.getPassword());
			HttpClient httpclient = URLPortalHelper.getHttpClient();

			HttpPost httppost = new HttpPost(URLPortalHelper.getResultPath());

			// BasicScheme builds the Authorization header up front, so the credentials go with the
			// first request without waiting for a challenge.
			httppost.addHeader(new BasicScheme().authenticate(creds, httppost));			
			httppost.setEntity(new StringEntity(baos.toString("UTF-8"), "UTF-8"));
				
		    HttpResponse response = httpclient.execute(httppost);
		    
			// Capture the response out of the stream
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				if (entity.getContentType() != null && entity.getContentType().getValue().startsWith("application/xml")) {
					// The request body is encoded as UTF-8, while the reply is decoded with the
					// platform default charset.
					uploadResponse = IOUtils.toString(entity.getContent(), Charset.defaultCharset());
				}
		    	// The entity is consumed even when its body was not read, so the connection is
		    	// released.
		    	entity.consumeContent();
			} 
		} 
		catch(Exception e) {
			throw new CommunicationException(e, URLPortalHelper.getResultPath());
		}
		
		return uploadResponse;
	}
	
	
	@Override
	public void uploadImages(UserAuth userAuth) {
		
		List<Image> imagesToUpload = imageService.fetchImagesToUpload();
		
		// Upload each image one at a time
		for(Image image : imagesToUpload) {
			
			boolean success = uploadImage(image, userAuth);
			
			if(success){
				imageService.markUploaded(image);
			}
		}
		
		// Clean up images that have been uploaded
		imageService.cleanupUploaded();
	}

	/**
	 * Returns true only when the reply is text/plain and its text is "true" in any letter case, as
	 * Boolean.valueOf reads it. Any exception, missing body or other content type gives false.
	 */
	private boolean uploadImage(Image image, UserAuth userAuth){
				
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		
		// The image is read from the app's private files directory under its stored image name.
		File imageFile = new File(MainActivity.getContext().getFilesDir(), image.getImageName());			
		String uploadResponse = null;
		FileBody fileBody = new FileBody(imageFile);
		
		try{
			HttpEntity imageEntity = builder.setMode(
												HttpMultipartMode.BROWSER_COMPATIBLE)
												.addPart("file", fileBody)
												.addTextBody("test", "Testing")
												.build();
			
			String procedureLogInstanceId = image.getProcedureLogInstanceId();
			String procedureLogEntryInstanceId = image.getProcedureLogEntryInstanceId();
			
			// The target path is built from the instance ids of the image's log and log entry,
			// which links the image to those records on the portal.
			HttpPost httppost = new HttpPost(URLPortalHelper.getImageUploadPath(procedureLogInstanceId, procedureLogEntryInstanceId));
			
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(userAuth.getUsername(), userAuth.getPassword());			
			
			httppost.addHeader(new BasicScheme().authenticate(creds, httppost));			
			httppost.setEntity(imageEntity);
									    
			HttpClient client = URLPortalHelper.getImageHttpClient();			
		    HttpResponse response = client.execute(httppost);
		    
			// Capture the response out of the stream
			HttpEntity responseEntity = response.getEntity();
			if (responseEntity != null) {
				if (responseEntity.getContentType() != null && responseEntity.getContentType().getValue().startsWith("text/plain")) {
					uploadResponse = IOUtils.toString(responseEntity.getContent(), Charset.defaultCharset());
				}
		    	// Consumes the reply so the connection is released, whether or not its text was
		    	// read.
		    	EntityUtils.consume(responseEntity);
			} 
		}
		catch(Exception e){
			Log.e(LOG, "Error uploading image to portal: " + e);
			uploadResponse = null;
		}
		
		return uploadResponse == null ? false : Boolean.valueOf(uploadResponse);
	}
	
	@Override
	public void registerForPush(UserAuth userAuth, PushRegistrationDetails details) {
		
		String registrationId = details.getRegistrationId();
		Long premiseId = details.getPremiseId();
		
		try {
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(userAuth.getUsername(), userAuth.getPassword());
			HttpClient httpclient = URLPortalHelper.getHttpClient();

			HttpPost httppost = new HttpPost(URLPortalHelper.getPushRegistrationPath(registrationId, premiseId));

			httppost.addHeader(new BasicScheme().authenticate(creds, httppost));			
				
		    HttpResponse response = httpclient.execute(httppost);
		    
			// Capture the response out of the stream
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				entity.consumeContent();				
			} 
		} 
		catch(Exception e) {
			throw new CommunicationException(e, URLPortalHelper.getPushRegistrationPath(registrationId, premiseId));
		}
	}
}
