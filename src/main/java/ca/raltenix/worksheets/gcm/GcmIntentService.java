/*
 * Receives Google Cloud Messaging pushes, stores outstanding-message pushes locally, and raises or
 * clears Android notifications for them. onHandleIntent opens the database, keeps only data
 * messages and dispatches on the detailType extra. handlePushMessage saves the message, then
 * decides whether to notify by comparing its level with the last level notified for the same
 * premise.form key. sendNotification posts the notification and, like the SUCCESS path, calls
 * scheduleNotificationCleanup, which sets an alarm that fires NotificationCleanup. The hashCode of
 * the premise.form string links the notification id, the alarm's request code and the alarm
 * intent's type.
 */
package ca.raltenix.worksheets.gcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import ca.raltenix.worksheets.R;
import ca.raltenix.worksheets.activity.MainActivity;
import ca.raltenix.worksheets.dto.PremiseSummary;
import ca.raltenix.worksheets.enums.MessageLevelEnum;
import ca.raltenix.worksheets.enums.PushDetailType;
import ca.raltenix.worksheets.service.DatabaseService;
import ca.raltenix.worksheets.service.OutstandingMessageService;
import ca.raltenix.worksheets.service.PremiseService;
import ca.raltenix.worksheets.service.impl.DatabaseServiceImpl;
import ca.raltenix.worksheets.service.impl.OutstandingMessageServiceImpl;
import ca.raltenix.worksheets.service.impl.PremiseServiceImpl;
import ca.raltenix.worksheets.support.NotificationCleanup;
import ca.raltenix.worksheets.util.Constants;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handler for push messages from Google Cloud Messaging.
 * 
 */
public class GcmIntentService extends IntentService {
	private static final String LOG = "PushHandler";
	private OutstandingMessageService outstandingMessageService = OutstandingMessageServiceImpl.INSTANCE;
	private PremiseService premiseService = PremiseServiceImpl.INSTANCE;
	private DatabaseService databaseService = DatabaseServiceImpl.INSTANCE;
	/**
	 * Holds the last level notified for each "premiseId.formId" key. An entry is replaced when a
	 * different non-SUCCESS level arrives and removed on SUCCESS. It lives on this service
	 * instance, not in the database.
	 */
	private ConcurrentHashMap<String, MessageLevelEnum> notificationTracker = 
			new ConcurrentHashMap<String, MessageLevelEnum>();
	// give the phone 5 extra seconds to clean up old notifications
	private static final long expiryDateOffset = 5000L;
	
	public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            
            // Opened before any service call below reads or writes the database.
            databaseService.openDatabase(this);
            
            String messageType = gcm.getMessageType(intent);

            // Only data messages that carry extras are handled. Other message types, such as send
            // errors or deleted-message notices, and empty bundles go straight to the finally
            // block.
            if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	PushDetailType pushType = PushDetailType.fromString(extras.getString("detailType"));
            	switch(pushType) {
            		case OUTSTANDING_MESSAGE :
            			handlePushMessage(extras);
            			break;
            		case SYNC_REQUEST :
            			Log.i(LOG, "TODO: Implement sync request");
            			break;
            		default:
            			Log.w(LOG, "Unknown push type [" + extras.getString("detailType") + "] encountered");
            	}
            }
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver, also when handling
            // failed.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
    
	/**
	 * Process the push message and notify the user accordingly
	 */
	private void handlePushMessage(Bundle extras) {
		String premiseName = extras.getString("premiseName");
		// Every value arrives as a string and is parsed here, so a missing or malformed id, date
		// or level throws before anything is saved.
		Long premiseId = Long.valueOf(extras.getString("premiseId"));
		Long formId = Long.valueOf(extras.getString("formId"));
		String key = extras.getString("key");
		long dateMillis = Long.valueOf(extras.getString("date"));
		long expiryDateMillis = Long.valueOf(extras.getString("expiryDate"));
		MessageLevelEnum messageLevel = MessageLevelEnum.valueOf(extras.getString("level"));
		String message = extras.getString("message");
		// Serves as the key for the tracker, the notification and the alarm; premiseId 12 and
		// formId 34 give "12.34".
		String premiseForm = premiseId + "." + formId;
		
		Log.i(LOG, "Attempting to handle push message with key [" + key + "]");
		
		// A message ending in "is due in" gets the expiry time instead: "Boiler check is due in"
		// becomes "Boiler check is due at" followed by the expiry shown as a time of day.
		if (message.endsWith("is due in")) {
			// apply due date to message
			message = message.replace("is due in", 
					"is due at " + DateUtils.formatDateTime(this, expiryDateMillis , DateUtils.FORMAT_SHOW_TIME));
		}
		// Saved whether or not a notification follows, including for premises that are not on this
		// device.
		outstandingMessageService.save(premiseId, formId, key, message, dateMillis, expiryDateMillis, messageLevel);
		
		PremiseSummary premise = premiseService.findWithRequiredUser(premiseId);
		if (premise == null) {
			Log.w(LOG, "Premise [" + premiseId + "] does not exist on tablet.  Don't notify.");
		} else {
			// A non-SUCCESS level notifies only when it differs from the last level notified for
			// this premise.form. A repeat of the same level is only logged, while a change of
			// level notifies again.
			if (messageLevel != MessageLevelEnum.SUCCESS) {
				MessageLevelEnum notifiedLevel = notificationTracker.get(premiseForm);
				if (notifiedLevel != messageLevel) {
					Log.i(LOG, "New notification with premise.form [" + premiseForm + "] and level ["
							+ messageLevel + "].");
					notificationTracker.put(premiseForm, messageLevel);
					sendNotification(premiseId, formId, message, dateMillis, expiryDateMillis, 
							messageLevel, premiseName);
				} else {
					Log.i(LOG, "Already notified with premise.form [" + premiseForm + "] and level ["
							+ messageLevel + "].");
				}
			} else {
				// SUCCESS forgets the tracked level, so the next non-SUCCESS push notifies again.
				// It also sets the cleanup for now plus the five-second offset, which replaces any
				// alarm already set for the same key.
				notificationTracker.remove(premiseForm);
				scheduleNotificationCleanup(premiseForm, 
						System.currentTimeMillis());
			}
		}
	}
	
    /**
     * Opens an Android notification for the passed message
     */
    private void sendNotification(Long premiseId, Long formId, String message, 
    		long dateMillis, long expiryDateMillis, MessageLevelEnum messageLevel,
    		String premiseName) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Turns the notification stream up to its maximum before the custom sound plays; flags 0
        // means no volume UI is shown.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 
        		audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);
        
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("premiseId", premiseId);
        intent.putExtra("name", premiseName);
        
        // The request code is the premise id, which keeps pending intents for different premises
        // apart. Tapping the notification opens MainActivity with that premise's id and name.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 
        		premiseId.intValue(), intent, 0);
        
        Uri sound = Uri.parse("android.resource://" + 
        		getApplicationContext().getPackageName() + "/" + R.raw.notification);
        
        // Auto-cancel removes the notification when it is tapped; the white light flashes 500 ms
        // on and 500 ms off.
        Notification.Builder builder = new Notification.Builder(this)
	        .setSmallIcon(R.drawable.ic_launcher_search)
	        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
	        .setContentTitle(premiseName)
	        .setAutoCancel(true)
	        .setSound(sound)
	        .setDefaults(Notification.DEFAULT_VIBRATE)
	        .setLights(Color.WHITE, 500, 500)
	        .setContentText(message);
        
        String premiseForm = premiseId + "." + formId;
    	builder.setContentIntent(contentIntent);
    	// Because the id is the premise.form hash, a later notification for the same premise and
    	// form replaces this one instead of stacking.
    	notificationManager.notify(premiseForm.hashCode(), builder.build());
    	
    	// Set for the server-side expiry, so the notification is removed once it expires there.
    	scheduleNotificationCleanup(premiseForm, expiryDateMillis);
	}

	/**
     * Schedule to remove the provided notification on the phone once it's expired on the server (resolved or past due date)
     */
	private void scheduleNotificationCleanup(String premiseForm, long expiryDateMillis) {
		// This is the same hash used as the notification id, and it reaches NotificationCleanup in
		// the NOTIFICATION_ID extra.
		int id = premiseForm.hashCode();
		Log.i(LOG, "Scheduling a cleanup of notification with key [" + premiseForm + "] and id [" + id + 
				"] at " + new Date(expiryDateMillis));
		AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this.getApplicationContext(), NotificationCleanup.class);
		// Pending intents are matched on type but not on extras. The "data/<id>" type keeps alarms
		// for different keys apart, while a second alarm for the same key reuses and replaces the
		// first.
		intent.setType("data/" + id);
		intent.putExtra(Constants.NOTIFICATION_ID, id);
		PendingIntent pending = PendingIntent.getBroadcast(this, id, intent, 0);
		// RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
		am.set(AlarmManager.RTC_WAKEUP, expiryDateOffset + expiryDateMillis, pending);
    }
}
