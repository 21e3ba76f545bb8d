package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A plain stand-in for Google Play services' cloud messaging (not served): registration ids are
 * made on the device, and push intents are delivered by whoever sends them (e.g. a test) to the
 * app's receiver.
 */
public class GoogleCloudMessaging {

	/** The message type of a push data message, and the type of an intent that names none. */
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static GoogleCloudMessaging instance;

	private final Map<String, String> registrationIds = new HashMap<String, String>();

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/**
	 * Returns the registration id for these sender ids: made once from them and a random UUID,
	 * then the same on every later call.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("INVALID_PARAMETERS");
		}
		String senders = String.join(",", senderIds);
		String registrationId = registrationIds.get(senders);
		if (registrationId == null) {
			registrationId = "reg-" + Integer.toHexString(senders.hashCode()) + "-" + UUID.randomUUID();
			registrationIds.put(senders, registrationId);
		}
		return registrationId;
	}

	/**
	 * The "message_type" extra of a push intent; a data message carries none.
	 */
	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
