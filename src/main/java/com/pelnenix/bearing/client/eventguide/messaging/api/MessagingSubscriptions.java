/*
 * Builds the user's messaging channels, keyed by channel name, and the credentials from a
 * subscription result. Each channel's raw JSON is written to a file in the app's files directory,
 * one object per line. readChannels rebuilds the map from that file, replacing whatever it held,
 * so channels can be restored without the server response. The empty constructor plus addChannel
 * let the map be filled by hand, and getChannels and readChannels both return the same live map.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingSubscriptions {

    private static final String TAG = MessagingSubscriptions.class.getSimpleName();

    /**
     * Keyed by MessagingChannel.getName(); a second channel with the same name replaces the first,
     * and a channel whose name failed to parse is stored under null.
     */
    private final Map<String, MessagingChannel> channels = new HashMap<>();
    private MessagingCredentials credentials;
    private String targetedChannel;

    public MessagingSubscriptions() {
    }

    public MessagingSubscriptions(JSONObject result) {
        buildSubscriptionsFromResult(result);
    }

    private void buildSubscriptionsFromResult(JSONObject result) {
        try {
            // With no results object the instance stays empty: no credentials, no targeted
            // channel, and the file is not rewritten.
            JSONObject results = result.optJSONObject("results");
            if (results == null) {
                return;
            }

            this.credentials = new MessagingCredentials(results);
            // A missing targeted_channel_id throws here, which skips channel parsing and the file
            // write while credentials stay set.
            this.targetedChannel = results.getString("targeted_channel_id");

            JSONArray channelArray = results.getJSONArray("channels");
            for (int i = 0; i < channelArray.length(); i++) {
                JSONObject jsonChannel = channelArray.getJSONObject(i);
                if (jsonChannel != null) {
                    MessagingChannel channel = new MessagingChannel(jsonChannel);
                    this.channels.put(channel.getName(), channel);
                }
            }
            // Runs only after every channel has parsed, so the file reflects this result alone.
            writeChannels();

        } catch (JSONException e) {
            CCLogger.error(TAG, "buildSubscriptionsFromResults", "Unable to build subscriptions.", e);
        }
    }

    public MessagingCredentials getCredentials() {
        return credentials;
    }

    private String getPath() {
        // Writing and reading share this path, and both need an application context to resolve it.
        return ApplicationDelegate.getContext().getFilesDir() + File.separator + "channels";
    }

    private void writeChannels() {
        try {
            File file = new File(getPath());
            if (!file.exists()) {
                file.createNewFile();
            }
            // FileWriter truncates the file, so channels from an earlier write are replaced rather
            // than appended to.
            BufferedWriter bw = new BufferedWriter(new FileWriter(file));
            int currentChannel = 0;
            for (String oid : channels.keySet()) {
                JSONObject data = channels.get(oid).getData();
                // Channels built from fields have null data and are left out of the file.
                if (data != null) {
                    bw.append(data instanceof JSONObject ? JSONObjectInstrumentation.toString(data) : data.toString());
                    // Newlines separate entries so readChannels can parse one JSON object per
                    // line; the last entry gets none.
                    if (currentChannel < channels.size() - 1) {
                        bw.newLine();
                    }
                    currentChannel++;
                }
            }

            bw.flush();
            bw.close();

        } catch (IOException e) {
            CCLogger.error(TAG, "writeChannels", "Unable to write channels.", e);
        }
    }

    public Map<String, MessagingChannel> readChannels() {
        // Cleared first, so a missing or unreadable file yields an empty map, or only the lines
        // parsed before a failure.
        channels.clear();
        String path = getPath();
        File file = new File(path);
        if (file.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String line = null;
                // Each line must be one complete JSON object; a malformed line ends the loop with
                // JSONException, keeping the channels already read.
                while ((line = reader.readLine()) != null) {
                    JSONObject json = JSONObjectInstrumentation.init(line);
                    // Each stored line goes through the same parsing as a server response,
                    // including the results unwrap.
                    MessagingChannel channel = new MessagingChannel(json);

                    channels.put(channel.getName(), channel);
                }

                reader.close();
            } catch (IOException e) {
                CCLogger.error(TAG, "readChannels", "Unable to read channels from file at path = " + getPath(), e);
            } catch (JSONException e) {
                CCLogger.error(TAG, "readChannels", "Unable to read channels - improperly formatted file at path = " + getPath(), e);
            }
        } else {
            CCLogger.error(TAG, "readChannels", "Unable to read channels, file at path = " + getPath() + " does not exist.");
        }

        return channels;
    }

    public Map<String, MessagingChannel> getChannels() {
        return channels;
    }

    /**
     * The key comes from the caller and need not equal channel.getName(); the file is not updated.
     */
    public void addChannel(String channelName, MessagingChannel channel) {
        channels.put(channelName, channel);
    }

    public String getTargetedChannel() {
        return targetedChannel;
    }
}
