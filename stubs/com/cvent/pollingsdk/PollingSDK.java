// Stand-in for the maker's com.cvent.pollingsdk.PollingSDK (never fetched; written from its callers). There is no
// survey server here: start() takes the surveys the app's SurveyGroup names as ready (telling the app's
// SurveyStateUpdate so) and launch() reports through LaunchStatus: SUCCESS for a ready survey, NOT_READY for one
// it doesn't know; it throws NotInitializedException when the SDK has not been started.
package com.cvent.pollingsdk;

import com.cvent.pollingsdk.init.LaunchStatus;
import com.cvent.pollingsdk.init.SurveyGroup;
import com.cvent.pollingsdk.init.SurveyStateUpdate;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PollingSDK {
    private static StartOptions options;
    private static final Map<Long, SurveyStateUpdate.SurveyStateEnum> states = new HashMap<>();

    private PollingSDK() {
    }

    public static synchronized boolean initialized() {
        return options != null;
    }

    public static void start(StartOptions startOptions) {
        SurveyStateUpdate callback;
        List<Long> ready;
        synchronized (PollingSDK.class) {
            options = startOptions;
            states.clear();
            SurveyGroup group = startOptions.getSurveyGroup();
            ready = group == null ? Collections.<Long>emptyList() : group.getSurveyIds();
            for (Long surveyId : ready) {
                states.put(surveyId, SurveyStateUpdate.SurveyStateEnum.READY);
            }
            callback = startOptions.getSurveyStateUpdateCallback();
        }
        if (callback != null) {
            for (Long surveyId : ready) {
                callback.updateSurveyState(surveyId, SurveyStateUpdate.SurveyStateEnum.READY);
            }
        }
    }

    public static synchronized void stop() {
        options = null;
        states.clear();
    }

    public static synchronized Map<Long, SurveyStateUpdate.SurveyStateEnum> getSurveyStates() {
        return new HashMap<>(states);
    }

    public static void launch(Long surveyId, UUID surveyContext, Map<String, Object> metadata,
                              LaunchStatus launchStatus) throws NotInitializedException {
        LaunchStatus.LaunchStateEnum state;
        synchronized (PollingSDK.class) {
            if (options == null) {
                throw new NotInitializedException("PollingSDK has not been started");
            }
            if (states.get(surveyId) == SurveyStateUpdate.SurveyStateEnum.READY) {
                state = LaunchStatus.LaunchStateEnum.SUCCESS;
            } else {
                state = LaunchStatus.LaunchStateEnum.NOT_READY;
            }
        }
        launchStatus.call(state);
    }
}
