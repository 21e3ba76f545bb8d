package ca.raltenix.worksheets.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ca.raltenix.worksheets.util.Constants;

/**
 * Fired by the quick chill/heat alarm: posts the Notification carried in the "notification" extra
 * under the "notification_id" extra.
 */
public class Notifier extends BroadcastReceiver
{
	private static final String LOG = "Notifier";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A missing id falls back to 0, so notifications posted without one replace each other.
		int id = intent.getIntExtra(Constants.NOTIFICATION_ID, 0);
		Notification notification = intent.getParcelableExtra(Constants.NOTIFICATION);
		Log.i(LOG, "Posting notification for id: " + id);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, notification);
	}
}
