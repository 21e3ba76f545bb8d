package com.google.android.gms.common;

/**
 * A plain stand-in for Google Play services (not served): the result codes of the availability
 * check that the app compares with, at the values the library documents.
 */
public class ConnectionResult {

	public static final int SUCCESS = 0;

	public static final int SERVICE_INVALID = 9;
}
