// Stand-in for the maker's com.cvent.pollingsdk.init.SurveyStateUpdate (never fetched; written from its callers):
// told when a followed survey becomes ready to launch.
package com.cvent.pollingsdk.init;

public interface SurveyStateUpdate {
    enum SurveyStateEnum {
        READY
    }

    void updateSurveyState(Long surveyId, SurveyStateEnum newState);
}
