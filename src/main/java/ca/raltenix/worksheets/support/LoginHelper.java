/*
 * Logs the user into the portal with HTTP Basic authentication and turns the reply into a
 * LoginStatus; both doLogin methods always return a status object. The Activity-based entry first
 * checks that a network exists and that the server's base URL answers 200. It then gets an auth
 * token from the Android AccountManager, strips the account-name prefix to get the password, and
 * calls the username/password login. A failed login invalidates that token and retries once with a
 * newly requested one. HTTP clients and URLs come from URLPortalHelper, and every network and
 * account call blocks the caller's thread.
 */
package ca.raltenix.worksheets.support;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import ca.raltenix.worksheets.dto.LoginStatus;
import ca.raltenix.worksheets.enums.MeasurementSystem;
import ca.raltenix.worksheets.util.Constants;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.util.EntityUtils;

public class LoginHelper {
	
	private static final String LOG = "LoginHelper";
	
	/**
	 * One Gson instance is reused for every login; Gson instances can be shared across calls and
	 * threads.
	 */
	private static final Gson gson = new Gson();
	
	/**
	 * Sends one GET carrying a Basic Authorization header. Any caught error ends in a
	 * not-logged-in status for the given username with result code 0.
	 */
	public static LoginStatus doLogin(String username, String password) {
		LoginStatus loginStatus = null;
		try {
			HttpClient httpclient = URLPortalHelper.getHttpClient();
			HttpGet httpget = new HttpGet(URLPortalHelper.getLoginBasicPath());

			UsernamePasswordCredentials creds =
			            new UsernamePasswordCredentials(username, password);
			    BasicScheme basicScheme = new BasicScheme();
			// The header is built and attached up front, so the server gets the credentials on the
			// first request without a challenge round-trip.
			Header authorizationHeader = basicScheme.authenticate(creds, httpget);

			httpget.addHeader(authorizationHeader);
			
			HttpResponse response = httpclient.execute(httpget);
			int statusCode = response.getStatusLine().getStatusCode();
			
			InputStream is = response.getEntity().getContent();
			InputStreamReader in = new InputStreamReader(is);
			JsonReader reader = new JsonReader(in);
			
			if (statusCode == HttpStatus.SC_OK) {
				try {
					loginStatus = gson.fromJson(reader, LoginStatus.class);
					// An empty body parses to null and counts as not logged in.
					if (loginStatus == null) {
						loginStatus = new LoginStatus(username, statusCode, false);
					}
					// When the reply has no measurement system, it is set to IMPERIAL in string
					// form.
					if (loginStatus.getMeasurementSystem() == null) {
						loginStatus.setMeasurementSystem(MeasurementSystem.IMPERIAL.toString());
					}
				} catch (JsonSyntaxException e) {
					Log.e("login-helper", "error retrieving login: " + e.getMessage());
					loginStatus = new LoginStatus(username, statusCode, false);
				}
				// Whatever the body says, username and result code are overwritten with the
				// caller's username and the HTTP status, so a 200 reply always reports the name
				// that was typed.
				loginStatus.setUsername(username);
				loginStatus.setResultCode(statusCode);
			}
			else {
				loginStatus = new LoginStatus(username, statusCode, false);
			}
			// Reads the rest of the entity so the connection is released; this is skipped if an
			// earlier step threw.
			EntityUtils.consume(response.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AuthenticationException e) {
			e.printStackTrace();
		}
		//null check
		if (loginStatus == null) {
			Log.e(LOG, "login status is null");
			// Reached only when an exception came before any status was built; code 0 marks that
			// no HTTP status was obtained.
			loginStatus = new LoginStatus(username, 0, false);
		}
		return loginStatus;
	}
	
	/**
	 * Pairs the account name with the raw token taken from the account manager's result bundle;
	 * either may be null.
	 */
	private static class AuthAccount {

		private AuthAccount(String name, String authToken) {
			super();
			this.name = name;
			this.authToken = authToken;
		}
		
		String name;
		String authToken;
		
	}
	
	/**
	 * Runs HTTP and AccountManager calls that block, so it must not run on the main thread. When
	 * there is no network, the server check fails or no token comes back, the status has a null
	 * username and code 0.
	 */
	public static LoginStatus doLogin(Activity activity) {
		LoginStatus retVal = null;
		boolean ok = isNetworkAvailable(activity);
		if (ok) {
			ok = isServerAvailable(activity);
		}
		if (!ok) {
			retVal = new LoginStatus(null, 0, false);
		}
		else {
			AccountManager accountManager = AccountManager.get(activity); 
			AuthAccount authAccount = getAuthToken(null, accountManager, activity);
			if (authAccount == null || authAccount.authToken == null) {
				retVal = new LoginStatus(null, 0, false);
			}
			else {
				// The stored token holds the account name followed by //, and removing the first
				// such match leaves the password: name u1 and token u1//abc give abc.
				// Pattern.quote stops characters in the name from acting as regex syntax.
				String authToken = authAccount.authToken.replaceFirst(Pattern.quote(authAccount.name + "//"), "");
				retVal = doLogin(authAccount.name, authToken);
				// One retry: the rejected token is invalidated so the account manager cannot hand
				// back the same cached value, and login runs again only if a new token arrives.
				if (!retVal.isLoggedIn() && (authAccount != null && authAccount.authToken != null)) {
					accountManager.invalidateAuthToken(Constants.ACCOUNT_TYPE, authAccount.authToken);
					authAccount = getAuthToken(null, accountManager, activity);
					if (authAccount != null && authAccount.authToken != null) {
						authToken = authAccount.authToken.replaceFirst(Pattern.quote(authAccount.name + "//"), "");
						retVal = doLogin(authAccount.name, authToken);
					}
				}
			}
		}
		return retVal;
	}
	
	public static int getNumberOfAccounts(Activity activity) {
		AccountManager accountManager = AccountManager.get(activity); 
		return accountManager.getAccountsByType(Constants.ACCOUNT_TYPE).length;
	}

	
	private static AuthAccount getAuthToken(
			Account account,
			AccountManager accountManager, 
			Activity activity) {
		AuthAccount retVal = null; 
        if (accountManager == null) return retVal; 
        try { 
                // Passing the activity lets the account manager show its own screens to pick or
                // add an account. getResult then blocks until the user or the authenticator
                // finishes.
                AccountManagerFuture<Bundle> future = accountManager.getAuthTokenByFeatures(Constants.ACCOUNT_TYPE, Constants.AUTHTOKEN_TYPE, null, activity, null, null, null, null);
                Bundle bundle = future.getResult(); 
                retVal = new AuthAccount((String) bundle.get(AccountManager.KEY_ACCOUNT_NAME), (String) bundle.get(AccountManager.KEY_AUTHTOKEN));
        } catch (OperationCanceledException e) { 
        	// When the user cancels the account prompt, the calling activity is closed and null is
        	// returned.
        	activity.finish();
        } catch (AuthenticatorException e) { 
                e.printStackTrace(); 
        } catch (IOException e) { 
                e.printStackTrace(); 
        }
        return retVal; 
	}
	
	private static boolean isNetworkAvailable(Activity activity) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // Only checks that an active network exists, not that it is connected.
	    return activeNetworkInfo != null;
	}
	
	private static boolean isServerAvailable(Activity activity) {
		HttpClient httpclient = URLPortalHelper.getHttpClient();
		HttpGet request = new HttpGet(URLPortalHelper.getBasePath());
		boolean retValue = true;
		try {

			HttpResponse response = httpclient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			// Only a 200 from the base URL counts as available; any other status or any exception
			// counts as unavailable.
			if (statusCode == HttpStatus.SC_OK) {
				retValue = true;
			}
			else {
				retValue = false;
			}
			EntityUtils.consume(response.getEntity());
		} catch(Exception e) {
			Log.e("login-helper", "error contacting server: " + e.getMessage());
			e.printStackTrace();
			retValue = false;
		}
		return retValue;
	}

}
