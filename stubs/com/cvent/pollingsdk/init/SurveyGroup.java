// Stand-in for the maker's com.cvent.pollingsdk.init.SurveyGroup (never fetched; written from its callers): the
// surveys the SDK is to follow.
package com.cvent.pollingsdk.init;

import java.util.List;

public interface SurveyGroup {
    List<Long> getSurveyIds();
}
