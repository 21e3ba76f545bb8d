/*
 * Broadcast receiver that cancels the notification whose id comes in the intent extras under
 * Constants.NOTIFICATION_ID, logging that id first.
 */
package ca.raltenix.worksheets.support;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ca.raltenix.worksheets.util.Constants;

public class NotificationCleanup extends BroadcastReceiver
{
	private static final String LOG = "NotificationCleanup";
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i(LOG, "Running notification cleanup for id: " + 
				intent.getExtras().getInt(Constants.NOTIFICATION_ID));
	    NotificationManager notificationManager = (NotificationManager) 
	    		context.getSystemService(Context.NOTIFICATION_SERVICE);
	    // If the extra is absent, getInt returns 0, so notification id 0 is cancelled.
	    notificationManager.cancel(intent.getExtras().getInt(Constants.NOTIFICATION_ID));
	}
}
