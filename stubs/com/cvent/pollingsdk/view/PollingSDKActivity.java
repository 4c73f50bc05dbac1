// Stand-in for the maker's com.cvent.pollingsdk.view.PollingSDKActivity (never fetched; written from its callers,
// which start it after a SUCCESS launch): a plain Activity; with no survey server here it has no survey to show.
package com.cvent.pollingsdk.view;

import android.app.Activity;

public class PollingSDKActivity extends Activity {
}
