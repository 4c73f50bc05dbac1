/*
 * Holds one channel's chat history as a JSON string of the form [[messages],startToken,endToken]
 * and stores it on the device, encrypted with a key from SecureKey. setHistory takes in all new
 * text and reparses the two time tokens each time. getMessages turns the message array back into
 * Message objects, passes each through the shared delayedMessages store and counts kept messages
 * per receiver. write and read encrypt to and decrypt from a file named after the channel in the
 * app's files directory. Their key combines a prefix with the oids of the current user and the
 * selected event; readFromStorage and writeToStorage use the other party's oid as that prefix.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model;

import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.SecureKey;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.google.common.io.CharStreams;
import com.google.gson.JsonElement;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHistory extends SecureKey
{
    private static final String TAG = "MessageHistory";


    /**
     * Shared by every instance; getMessages locks on it while deciding whether a message is held
     * back.
     */
    public static DelayedMessages delayedMessages = new DelayedMessages();

    /**
     * Wraps a time token as a long; whether it is in milliseconds or in PubNub units depends on
     * the caller.
     */
    public static class TimeToken
    {
        private long value;

        public TimeToken(long value)
        {
            this.value = value;
        }

        public String toString()
        {
            return Long.toString(value);
        }

        /**
         * Multiplies milliseconds by 10,000 to get 100-nanosecond units, the unit of PubNub time
         * tokens; 1,000 ms becomes 10,000,000.
         */
        public long convertFromSystemTime()
        {
            return value * 10000;
        }

        public long getValue()
        {
            return value;
        }
    }

    private String channel;
    private String history;
    private TimeToken startToken;
    private TimeToken endToken;
    /**
     * Messages per receiver id; each getMessages call rebuilds it, so it is current only right
     * after such a call.
     */
    private Map<String, Integer> messageCounts;
    private StorageManager storageManager;

    public MessageHistory(String channel)
    {
        setChannel(channel);
    }

    public MessageHistory(String channel, String history)
    {
        setChannel(channel);
        setHistory(history);
    }

    /**
     * Builds the same [[messages],start,end] layout from a PubNub history result. Entries that are
     * not JSON objects are dropped. If PubNub reports no start or end token, null lands in that
     * slot and the history then fails isValid.
     */
    public MessageHistory(String channel, PNHistoryResult historyResult)
    {
        List<PNHistoryItemResult> items = historyResult.getMessages();
        Long start = historyResult.getStartTimetoken();
        Long end = historyResult.getEndTimetoken();

        JSONArray result = new JSONArray();
        JSONArray messages = new JSONArray();
        for(int i = 0; i < items.size(); i++) {

            PNHistoryItemResult item = items.get(i);
            JsonElement entry = item.getEntry();
            if ( entry.isJsonObject() ) {

                JSONObject object = null;
                try { object = new JSONObject(entry.toString()); }
                catch (JSONException e) { CCLogger.warn(TAG, "MessageHistory", "Unable to parse entry - " + result + " - " + e.getMessage()); }

                messages.put(object);
            }
        }

        result.put(messages);
        result.put(start);
        result.put(end);

        setChannel(channel);
        setHistory(result.toString());
    }

    public void setChannel(String channel)
    {
        this.channel = channel;
    }

    public String getChannel()
    {
        return this.channel;
    }

    /**
     * The time tokens are only overwritten when the new text is valid, so an invalid string keeps
     * the previous tokens.
     */
    public void setHistory(String history)
    {
        this.history = history;

        parseTimeTokens();
    }

    public String getHistory()
    {
        return history;
    }

    /**
     * Requires the exact compact layout that JSONArray.toString produces: [[],5,7] passes, while
     * spaces or negative or null tokens fail.
     */
    public boolean isValid()
    {
        return (history != null &&
                history.matches("\\[\\[.*\\],(\\d)+,(\\d)+\\]"));
    }

    private void parseTimeTokens()
    {
        if ( !isValid() ) {

            CCLogger.warn(TAG, "parseTimeTokens", "Unable to parse time tokens - history is not properly formatted - " + history);
            return;
        }

        try {

            JSONArray timeTokens = new JSONArray(history);
            long tempStart = timeTokens.getLong(1);
            startToken = new TimeToken(tempStart);
            long tempEnd = timeTokens.getLong(2);
            endToken = new TimeToken(tempEnd);
        }
        catch (JSONException e) {

            CCLogger.warn(TAG, "parseTimeTokens", "Unable to parse time tokens from history - " + history + " - " + e.getMessage());
        }
    }

    /**
     * Returns an empty list for invalid history, and whatever was parsed before a JSON error.
     * Messages held back by delayedMessages are neither returned nor counted.
     */
    public List<Message> getMessages()
    {
        messageCounts = new HashMap<>();

        List<Message> chats = new ArrayList<>();

        if ( !isValid() ) {

            CCLogger.warn(TAG, "getMessages", "Unable to get messages for channel - history is not properly formatted - " + history);
            return chats;
        }

        try {

            JSONArray history = new JSONArray(this.history);
            JSONArray messages = history.getJSONArray(0);

            for(int i = 0; i < messages.length(); i++) {

                Object chatObject = messages.get(i);
                if ( chatObject instanceof JSONObject ) {

                    JSONObject chat = (JSONObject) chatObject;

                    // generate the correct json - may have extra stuff in it
                    if ( chat.has("nameValuePairs") ) {

                        chat = chat.getJSONObject("nameValuePairs");
                    }

                    String channel = this.channel;
                    Message message = new Message(channel, chat);

                    // The delay decision and the count update happen under one lock because
                    // delayedMessages is shared across all histories.
                    synchronized (delayedMessages) {

                        boolean delayed = delayedMessages.delay(message);
                        if (!delayed) {

                            // Counts are keyed by the resolved receiver id, so a dashed attendee
                            // oid is counted under its messaging id.
                            Integer count = messageCounts.get(message.getReceiverOid());
                            if (count == null) {
                                count = 0;
                            }

                            messageCounts.put(message.getReceiverOid(), count + 1);

                            chats.add(message);
                        }
                    }
                }
                else {

                    CCLogger.warn(TAG, "getMessages", "Unable to process message = " + chatObject);
                }
            }
        }
        catch (JSONException e) {

            CCLogger.error(TAG, "getMessages", "Unable to get messages from history - " + history + " - could not parse json", e);
        }

        return chats;
    }

    @Override
    protected String getTableName()
    {
        return "message_history";
    }

    /**
     * Removes the row for keyName from the message_history table; the StorageManager is fetched on
     * first use and then reused.
     */
    private void deleteKey(String keyName)
    {
        if ( storageManager == null ) {

            storageManager = StorageManager.getInstance();
        }

        DatabaseQueryHelper databaseQueryHelper = storageManager.getDatabaseQueryHelper();
        // escape quotes so the key stays a single SQL string literal
        String deleteQuery = "DELETE FROM " + getTableName() + " WHERE key_name = '" + keyName.replace("'", "''") + "'";

        // A helper that is an SQLiteDatabase runs the statement through New Relic's
        // instrumentation wrapper; any other helper runs it directly.
        if (!((Object) databaseQueryHelper instanceof SQLiteDatabase)) {

            databaseQueryHelper.execSQL(deleteQuery);
        }else {

            SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) databaseQueryHelper, deleteQuery);
        }
    }

    private String getFilePath()
    {
        return ApplicationDelegate.getContext().getFilesDir() + File.separator + channel;
    }

    /**
     * Replaces the channel's file with the history encrypted as UTF-8. A null cipher skips the
     * write with a warning. Closing the stream finishes the cipher and writes its final block.
     */
    public void write(String keyNamePrefix) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException
    {

        String keyName = getKeyName(keyNamePrefix);

        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, keyName);
        if ( cipher == null ) {

            CCLogger.warn(TAG, "write", "Unable to write history due to invalid cipher.");
            return;
        }

        String filepath = getFilePath();

        File file = new File(filepath);
        if ( file.exists() ) {

            file.delete();
        }

        CipherOutputStream outputStream = new CipherOutputStream(new FileOutputStream(filepath),cipher);
        outputStream.write(getHistory().getBytes("UTF-8"));
        outputStream.flush();
        outputStream.close();
    }

    /**
     * Example: prefix b, user oid u and event oid e give the key name bue. Decrypting needs the
     * same prefix, user and selected event that were used when writing.
     */
    private String getKeyName(String keyNamePrefix)
    {
        return keyNamePrefix + User.getInstance().getOid() + Event.getSelectedEventOid();
    }

    /**
     * Returns false with no side effects for a null cipher or a missing file. Any other read
     * failure deletes both the file and the stored key, so the next write starts over. A
     * successful read returns true even if the decrypted text fails isValid.
     */
    public boolean read(String keyNamePrefix) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException
    {
        boolean loaded = false;
        String keyName = getKeyName(keyNamePrefix);

        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, getKeyName(keyNamePrefix));
        if ( cipher == null ) {

            CCLogger.warn(TAG, "read", "Unable to read history due to invalid cipher.");
            return loaded;
        }

        String filepath = getFilePath();

        CipherInputStream inputStream = null;

        try {

            inputStream = new CipherInputStream(new FileInputStream(filepath),cipher);
            setHistory(CharStreams.toString(new InputStreamReader(inputStream, "UTF-8")));
            loaded = true;
        }
        catch (FileNotFoundException e) {
            // no file exists at all, just return with loaded = false.
        }
        catch (IOException e) {

            loaded = false;
            CCLogger.warn(TAG, "read", "Unable to read history for " + keyName + ", cleaning up history file and db - " + e.getMessage());

            cleanUp(filepath, keyName);
        }
        finally {

            if (inputStream != null) {
                inputStream.close();
            }
        }

        return loaded;
    }

    private void cleanUp(String filepath, String keyName)
    {
        File file = new File(filepath);
        if ( file.exists() ) {

            file.delete();
        }

        deleteKey(keyName);
    }

    public TimeToken getStartToken()
    {
        return startToken;
    }

    public TimeToken getEndToken()
    {
        return endToken;
    }

    /**
     * Reparses the whole history, so a message held back by delayedMessages is not found.
     */
    public boolean contains(Message message)
    {
        return getMessages().contains(message);
    }

    /**
     * Appends the message and moves only the end token, to the message's send date in PubNub
     * units, keeping the start token. Example: [[],5,7] plus a message sent at 2 ms becomes
     * [[{…}],5,20000]. An invalid history is left unchanged.
     */
    public void add(Message message)
    {
        if ( !isValid() ) {

            return;
        }

        try {

            JSONArray history = new JSONArray(this.history);

            JSONArray tokens = new JSONArray();
            JSONArray messages = history.getJSONArray(0);
            messages.put(message);
            tokens.put(messages);
            tokens.put(history.getLong(1));
            tokens.put(new TimeToken(message.getSendDate()).convertFromSystemTime());

            setHistory(tokens.toString());
        }
        catch (JSONException e) {

            CCLogger.error(TAG, "add", "Unable to add message = " + message + " to history = " + history, e);
        }
    }

    /**
     * Calls getMessages first to rebuild messageCounts; returns null for a receiver with no
     * counted messages.
     */
    public Integer getReceivedMessagesCount(String receiverOid)
    {
        getMessages();

        Integer count = messageCounts.get(receiverOid);

        return (count == null) ? null : count;
    }

    public int getNumMessages()
    {
        return getMessages().size();
    }

    /**
     * @return the channel's history kept on this device, or null if there is none
     */
    public static MessageHistory readFromStorage(String channel)
    {
        // Besides a missing file, an unknown other party or any read exception also gives null;
        // read errors other than a missing file clear the stored file and key as well.
        MessageHistory history = new MessageHistory(channel);
        try {
            String otherOid = otherOidOfChannel(channel);
            return otherOid != null && history.read(otherOid) ? history : null;
        }
        catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
            CCLogger.warn(TAG, "readFromStorage", "Unable to read history of " + channel + " - " + e.getMessage());
            return null;
        }
    }

    /**
     * Keeps this history on this device as the channel's history.
     */
    public void writeToStorage(String channel)
    {
        // The channel is set first because the file path is derived from it. Nothing is written
        // when the other oid is unknown or the history is invalid.
        setChannel(channel);
        try {
            String otherOid = otherOidOfChannel(channel);
            if (otherOid != null && isValid()) {
                write(otherOid);
            }
        }
        catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
            CCLogger.warn(TAG, "writeToStorage", "Unable to write history of " + channel + " - " + e.getMessage());
        }
    }

    /**
     * @return the history of the model with the messages received from PubNub added to it
     */
    public static MessageHistory parseHistoryFromPubnub(MessagingModel model)
    {
        return model.getHistory();
    }

    /**
     * @return the history the messaging server has for the model's channel, which holds all its messages
     */
    public static MessageHistory parseHistoryFromMessagingServer(MessagingModel model, MessageHistory remoteHistory)
    {
        return remoteHistory;
    }

    /**
     * @return the oid of the user the current user talks to in the channel, from the channels the service fetched
     */
    private static String otherOidOfChannel(String channel)
    {
        // Builds a MessagingSubscriptions and looks the channel up by name in the map that
        // readChannels returns; an unknown channel gives null.
        com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel messagingChannel =
                new com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions().readChannels().get(channel);
        return messagingChannel != null ? messagingChannel.getOtherOid(User.getInstance().getOid()) : null;
    }

    /**
     * Both tokens are the current time in PubNub units: at 1,000 ms the text is
     * [[],10000000,10000000], which passes isValid.
     */
    public static MessageHistory emptyHistory(String channel)
    {
        MessageHistory history = new MessageHistory(channel);
        long currentTime = new TimeToken(System.currentTimeMillis()).convertFromSystemTime();

        history.setHistory("[[]," + currentTime + "," + currentTime + "]");

        return history;
    }

}
