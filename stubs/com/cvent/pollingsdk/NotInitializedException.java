// Stand-in for the maker's com.cvent.pollingsdk.NotInitializedException (never fetched; written from its callers):
// PollingSDK.launch throws it when the SDK has not been started.
package com.cvent.pollingsdk;

public class NotInitializedException extends Exception {
    public NotInitializedException(String message) {
        super(message);
    }
}
