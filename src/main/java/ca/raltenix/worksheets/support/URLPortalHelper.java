/*
 * Builds the portal's service URLs from one base URL and creates Apache HttpClient instances with
 * the app's timeouts and user agent. The static initializer assembles the base URL from scheme,
 * host and an optional port, and setBaseUrl replaces it for every path built afterwards.
 * getHttpClient makes a new DefaultHttpClient on each call from one static parameter set, while
 * getImageHttpClient builds its client from a RequestConfig.
 */
package ca.raltenix.worksheets.support;

import android.os.Build;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class URLPortalHelper {

	/**
	 * -1 means no port is appended, so the scheme's default port is used.
	 */
	private static final int PORT = -1;

	private static final String HOST = "portal.example";

	private static final String SCHEME = "https";

	private static final String SERVICE_PATH = "/service";

	/**
	 * getLoginBasicPath appends verifyLogin to this path as the view parameter.
	 */
	private static final String MOBILE_PATH = "/service/m/p/iphone/my/power/handheld.html?view=";

	//timeout
	private static final int CONNECTION_TIMEOUT = 20000;

	/**
	 * Connection timeout 20 s, read timeout 60 s. The image client also uses the 60 s as its
	 * connection-request timeout.
	 */
	private static final int REQUEST_TIMEOUT = 1000 * 60;

	private static final HttpParams httpParams = new BasicHttpParams();

    private static String BASE_URL;

	static {
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, REQUEST_TIMEOUT);
		// Gives a user agent such as Android/9(x) WORKSHEETS for release 9 and product x.
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, "Android/" + Build.VERSION.RELEASE + "(" + Build.PRODUCT + ") WORKSHEETS");
        BASE_URL =  SCHEME + "://" + HOST + (PORT != -1 ? ":" + PORT : "");
	}

	public static String getBasePath() {
        return BASE_URL;
	}

	public static String getImageUploadPath(String procedureLogInstanceId, String procedureLogEntryInstanceId) {
        // The ids are inserted as given, with no encoding.
        return BASE_URL + "/service/fsm/" + procedureLogInstanceId + "/" + procedureLogEntryInstanceId + "/image.html";
	}

	public static String getPushRegistrationPath(String registrationId, Long premiseId) {
        // A null premiseId is concatenated as the text null.
        return BASE_URL + "/service/fsm/a/" + registrationId + "/" + premiseId + "/register.html";
	}

	public static String getLoginBasicPath() {
        return BASE_URL + MOBILE_PATH + "verifyLogin";
	}

	public static String getConfigurationPath() {
        return BASE_URL + "/service/fsm/configuration.html";
	}

	public static String getResultPath() {
        return BASE_URL + "/service/fsm/result.html";
	}

	public static DefaultHttpClient getHttpClient() {
		return new DefaultHttpClient(httpParams);
	}

	public static HttpClient getImageHttpClient() {
		HttpClientBuilder builder = HttpClientBuilder.create();
		RequestConfig.Builder requestBuilder = RequestConfig.custom();
		requestBuilder = requestBuilder.setConnectTimeout(CONNECTION_TIMEOUT);
		// This is how long to wait for a pooled connection, in addition to the 60 s socket
		// timeout.
		requestBuilder = requestBuilder.setConnectionRequestTimeout(REQUEST_TIMEOUT);
		requestBuilder = requestBuilder.setSocketTimeout(REQUEST_TIMEOUT);
		builder.setDefaultRequestConfig(requestBuilder.build());
		return builder.build();
	}

    public static void setBaseUrl(String url) {
        // Affects only paths built after this call; strings built earlier keep the old base.
        BASE_URL = url;
    }
}
