// Stand-in for the maker's com.cvent.pollingsdk.init.UserProfile (never fetched; written from its callers, which
// only ever hand the SDK null for it): the respondent's profile.
package com.cvent.pollingsdk.init;

public interface UserProfile {
}
