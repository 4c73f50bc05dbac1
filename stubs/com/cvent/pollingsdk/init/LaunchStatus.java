// Stand-in for the maker's com.cvent.pollingsdk.init.LaunchStatus (never fetched; written from its callers): tells
// how an attempt to launch a survey went.
package com.cvent.pollingsdk.init;

public interface LaunchStatus {
    enum LaunchStateEnum {
        SUCCESS,
        NOT_READY,
        SDK_NOT_INITIALIZED
    }

    void call(LaunchStateEnum launchState);
}
