/*
 * Holds app-wide fixed values: the account and auth token type strings, the database file name and
 * schema version, a shared-state name, device size labels, notification keys, the -150 to 900
 * manual temperature range and a popup left offset.
 */
package ca.raltenix.worksheets.util;

public class Constants
{
  public static final String ACCOUNT_TYPE = "ca.raltenix.worksheets.account";
  public static final String AUTHTOKEN_TYPE = "ca.raltenix.worksheets.account";
  public static final String DATABASE_NAME = "worksheets.db";
  public static final int DATABASE_VERSION = 37;

  public static final String SHARED_STATE = "ca.raltenix.worksheets.state";

  public static final String DEVICE_LARGE = "LARGE";
  public static final String DEVICE_NORMAL = "NORMAL";

  public static final String NOTIFICATION = "notification";
  public static final String NOTIFICATION_ID = "notification_id";

  public static final int MIN_MANUAL_TEMP = -150;
  public static final int MAX_MANUAL_TEMP = 900;

  public static final int FORCE_POPUP_LEFT_OFFSET = -1000;
}
