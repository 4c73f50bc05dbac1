package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a targeted message that can be received from the server.
 */
public class TargetedMessage extends JSONObject {

	/**
	 * The different types of targeted messages that are expected to be sent from the server.
	 */
	public enum TargetedMessageType {
		NEW_CHANNEL("new channel"),
		UNKNOWN("unknown");
		
		String value;
		
		TargetedMessageType(String type) {
			value = type;
		}
		
		public String value() {
			return value;
		}
		
		/**
		 * The {@code TargetedMessageType} from the unformatted type.
		 * @param messageType the raw (unformatted) message type specified by the server.
		 * @return the corresponding {@code TargetedMessageType} or {@code UNKNOWN} if no 
         *        {@code TargetedMessageType} matched.
		 */
		public static TargetedMessageType from(String messageType) {
			// Matching is exact and case-sensitive, and null maps to UNKNOWN.
			return (NEW_CHANNEL.value().equals(messageType)) ? NEW_CHANNEL : UNKNOWN;
		}
	}
	
	/**
	 * Required metadata objects that must be extracted from the {@code TargetedMessage}.
	 */
	public static abstract class Metadata extends JSONObject {
		
		public Metadata(String json) throws JSONException {
			super(json);
		}
	}
	
	
	/**
	 * Initializes a {@code TargetedMessage} from the unformatted {@code JSONObject} received from
	 * the server.
	 * @param rawMessage the unformatted targeted message to initialize this {@code TargetedMessage}
	 *        with, may not be {@code null}.
	 * @throws JSONException if the {@code JSONObject} cannot be created.
	 */
	public TargetedMessage(JSONObject rawMessage) throws JSONException {
		// The instanceof test is false only for null, so a null rawMessage reaches toString and
		// throws NullPointerException. The JSON is copied by serializing and parsing it again.
		super((rawMessage instanceof JSONObject) ? JSONObjectInstrumentation.toString(rawMessage) : rawMessage.toString());
	}
	
	/**
	 * @return the {@code TargetedMessageType} for this {@code TargetedMessage}.
	 * @throws JSONException if the message type does not exist within {@code TargetedMessage}
	 */
	public TargetedMessageType getMessageType() throws JSONException {
		// A missing message_type throws JSONException rather than mapping to UNKNOWN.
		return TargetedMessageType.from(getString("message_type"));
	}
	
	/**
	 * Get metadata as formatted data objects.  All metadata types must extend from the {@code Metadata}
	 * class.  Only {@code NEW_CHANNEL} types have metadata; other types return {@code null}.
	 * 
	 * @return the metadata object associated with this {@code TargetedMessage}.
	 * @throws JSONException when the metadata cannot be instantiated.
	 */
	public Metadata getMetadata() throws JSONException {
		Metadata metadata = null;
		// This reads message_type again, so it can throw for the same reason as getMessageType.
		if (getMessageType() == TargetedMessageType.NEW_CHANNEL) {
			// getJSONObject throws if metadata is absent or is not an object.
			metadata = new NewChannelMetadata(getJSONObject("metadata"));
		}
		
		return metadata;
	}
	
	/**
	 * Metadata object specifically for handling {@code TargetedMessage}s of type {@code NEW_CHANNEL}.
	 * This data object will retrieve the sender and receiver of the {@code NEW_CHANNEL} channels.
	 */
    public static class NewChannelMetadata extends Metadata {
        public NewChannelMetadata(JSONObject json) throws JSONException {
            super((json instanceof JSONObject) ? JSONObjectInstrumentation.toString(json) : json.toString());
        }

        public String getSenderOid() throws JSONException {
            // getString throws when the key is absent. getChannel uses optString and does not
            // throw.
            return getString("sender_oid");
        }

        public String getReceiverOid() throws JSONException {
            return getString("receiver_oid");
        }

        /**
         * @return the new channel
         */
        public String getChannel() {
            // optString gives an empty string, not null, when channel_oid is absent.
            return optString("channel_oid");
        }

        /**
         * @return the user's channels as the messaging server now has them (with the new one)
         */
        public MessagingSubscriptions getSubscriptions() {
            // This does not read this metadata. It asks a new MessagingAPI for the subscriptions
            // on every call.
            return new MessagingAPI().getSubscriptions();
        }
    }
}
