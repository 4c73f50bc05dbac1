// Stand-in for the maker's com.cvent.pollingsdk.PollingSDK (never fetched; written from its callers). It asks the
// polling server at the StartOptions' base path (GET surveys/<id>, with the respondent access token): start() for the
// state of each survey the app's SurveyGroup names (telling the app's SurveyStateUpdate of those READY, i.e. open),
// launch() for the launched survey (SUCCESS with its questions for PollingSDKActivity if it is open, else NOT_READY);
// launch() throws NotInitializedException when the SDK has not been started. Server calls run on a thread of the SDK,
// the app is told on the main thread.
package com.cvent.pollingsdk;

import android.os.Handler;
import android.os.Looper;

import com.cvent.pollingsdk.init.LaunchStatus;
import com.cvent.pollingsdk.init.SurveyGroup;
import com.cvent.pollingsdk.init.SurveyStateUpdate;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PollingSDK {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static StartOptions options;
    /** The followed surveys: READY when open, null otherwise. */
    private static final Map<Long, SurveyStateUpdate.SurveyStateEnum> states = new HashMap<>();
    /** The launched survey (its questions) and the response's context, for PollingSDKActivity. */
    private static JSONObject launched;
    private static JSONObject launchContext;

    private PollingSDK() {
    }

    public static synchronized boolean initialized() {
        return options != null;
    }

    public static synchronized void start(StartOptions startOptions) {
        options = startOptions;
        states.clear();
        SurveyGroup group = startOptions.getSurveyGroup();
        List<Long> surveyIds = group == null ? Collections.<Long>emptyList() : group.getSurveyIds();
        worker.execute(() -> {
            for (Long surveyId : surveyIds) {
                JSONObject survey = survey(startOptions, surveyId);
                SurveyStateUpdate.SurveyStateEnum state = isOpen(survey) ? SurveyStateUpdate.SurveyStateEnum.READY : null;
                synchronized (PollingSDK.class) {
                    if (options != startOptions) {
                        return;
                    }
                    states.put(surveyId, state);
                }
                SurveyStateUpdate callback = startOptions.getSurveyStateUpdateCallback();
                if (state != null && callback != null) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.updateSurveyState(surveyId, state));
                }
            }
        });
    }

    public static synchronized void stop() {
        options = null;
        states.clear();
    }

    public static synchronized Map<Long, SurveyStateUpdate.SurveyStateEnum> getSurveyStates() {
        return new HashMap<>(states);
    }

    public static synchronized void launch(Long surveyId, UUID surveyContext, Map<String, Object> metadata,
                                           LaunchStatus launchStatus) throws NotInitializedException {
        if (options == null) {
            throw new NotInitializedException("PollingSDK has not been started");
        }
        StartOptions startOptions = options;
        worker.execute(() -> {
            JSONObject survey = survey(startOptions, surveyId);
            if (isOpen(survey)) {
                launched = survey;
                launchContext = new JSONObject();
                try {
                    launchContext.put("survey_context", surveyContext == null ? JSONObject.NULL : surveyContext.toString());
                    launchContext.put("metadata", new JSONObject(metadata));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            new Handler(Looper.getMainLooper()).post(() -> launchStatus.call(isOpen(survey) ? LaunchStatus.LaunchStateEnum.SUCCESS
                    : LaunchStatus.LaunchStateEnum.NOT_READY));
        });
    }

    /** The launched survey: {id, name, state, questions: [{id, text, choices}]}. */
    public static JSONObject launched() {
        return launched;
    }

    /** Posts the answers ({question id: choice}) of the launched survey; true if the server kept them. */
    public static boolean respond(JSONObject answers) throws Exception {
        StartOptions startOptions;
        synchronized (PollingSDK.class) {
            startOptions = options;
        }
        JSONObject response = new JSONObject(launchContext.toString()).put("answers", answers);
        HttpURLConnection connection = connect(startOptions, "surveys/" + launched.getLong("id") + "/responses");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(response.toString().getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode() / 100 == 2;
    }

    /** The survey as the server has it ({id, name, state, questions}), or null if it can't be had. */
    private static JSONObject survey(StartOptions startOptions, Long surveyId) {
        try {
            HttpURLConnection connection = connect(startOptions, "surveys/" + surveyId);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isOpen(JSONObject survey) {
        return survey != null && "open".equals(survey.optString("state"));
    }

    private static HttpURLConnection connect(StartOptions startOptions, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(startOptions.getBasePath(), path).openConnection();
        String rat = startOptions.getRat();
        if (rat != null) {
            connection.setRequestProperty("Respondent-Access-Token", rat);
        }
        return connection;
    }
}
