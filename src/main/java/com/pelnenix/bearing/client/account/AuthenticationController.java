/*
 * Drives the log-in screen through three entry points that all lead to authenticate: the intent
 * that started it, a later intent (onNewIntent), and each URL the WebView is about to load. A
 * single authenticating flag stops a second callback from starting another exchange while one is
 * still running. The code exchange and the user load run off the main thread in a CustomAsyncTask.
 * On failure the page restarts from onStartup with the original extras. On success the push post
 * action or the next url runs, and then the screen finishes.
 */
package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.controller.BaseWebViewActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.notifications.push.PushNotificationPostAction;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.util.CCLogger;

/**
 * The log-in (or sign-up) page of the accounts server, in a WebView. The page ends by redirecting to the app's
 * authentication callback, <cc_url_scheme>://<auth host>?response_type=code&code=...[&event=...]. That redirect is
 * caught here, as the WebView is about to load it or as the VIEW intent a browser sends: the code is exchanged for
 * the access token ({@link AuthenticationHelper#authenticateWithHubResponseUri}), the user is loaded (user.json,
 * which broadcasts userUpdated) and the screen closes with RESULT_OK, opening the next nx url if one was given.
 */
public class AuthenticationController extends BaseWebViewActivity {
    private static final String TAG = AuthenticationController.class.getSimpleName();

    private boolean authenticating;

    @Override
    protected void onStartup(Bundle data) {
        // A callback already in the starting intent (the VIEW intent from a browser) is exchanged
        // at once, and no page is loaded.
        Uri callback = getIntent().getData();
        if (isCallback(callback)) {
            authenticate(callback);
            return;
        }
        if (getWebView() == null) {
            return; // offline: the offline dialog is shown
        }
        // Extras are optional: with none, the authorization URL is built with no event and with
        // inactivityTimeout false.
        String eventOid = data != null ? data.getString("event_oid") : null;
        boolean inactivityTimeout = data != null && data.getBoolean("inactivityTimeout");
        // Only an auth_action of "signup" picks the sign-up page; any other value, or none, gives
        // the log-in page.
        String url = data != null && "signup".equals(data.getString("auth_action"))
                ? AuthenticationHelper.buildSignUpUrl()
                : AuthenticationHelper.buildAuthorizationUrl(null, eventOid, inactivityTimeout);
        getWebView().loadUrl(url);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isCallback(intent.getData())) {
            authenticate(intent.getData());
        }
    }

    @Override
    public boolean shouldInterceptUrl(String url) {
        Uri uri = url != null ? Uri.parse(url) : null;
        // Returning true keeps the WebView from loading the callback URL itself; any other URL
        // loads as usual.
        if (isCallback(uri)) {
            authenticate(uri);
            return true;
        }
        return false;
    }

    private boolean isCallback(Uri uri) {
        Uri callback = Uri.parse(AuthenticationHelper.buildRedirectUrl());
        // Only the scheme and host are compared, so the query may hold anything. For example, the
        // redirect scheme and host followed by ?response_type=code&code=abc matches. A null uri
        // never matches.
        return uri != null && TextUtils.equals(uri.getScheme(), callback.getScheme())
                && TextUtils.equals(uri.getHost(), callback.getHost());
    }

    private void authenticate(final Uri uri) {
        // The WebView and a new intent can both report the same callback; this flag makes the
        // later call return until onPostExecute clears it.
        if (authenticating) {
            return;
        }
        authenticating = true;
        startProgress();
        new CustomAsyncTask<Void, Void, Boolean>(this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean authenticated = new AuthenticationHelper().authenticateWithHubResponseUri(uri);
                if (authenticated) {
                    // The user is loaded only after a successful exchange, still on the background
                    // thread, before onPostExecute runs.
                    User.getInstance().updateSynchronously();
                }
                return authenticated;
            }

            @Override
            protected void onPostExecute(Boolean authenticated) {
                // The superclass call unregisters this task from ApplicationDelegate, so it must
                // stay.
                super.onPostExecute(authenticated);
                authenticating = false;
                finishProgress();
                if (authenticated) {
                    onAuthenticated();
                } else {
                    CCLogger.warn(TAG, "authenticate", "log in failed for " + uri);
                    Toast.makeText(AuthenticationController.this, R.string.login_failed, Toast.LENGTH_LONG).show();
                    // Dropping the failed callback from the intent data keeps the onStartup call
                    // below from exchanging the same code again in a loop.
                    if (isCallback(getIntent().getData())) {
                        getIntent().setData(null);
                    }
                    if (getWebView() != null) {
                        onStartup(getIntent().getExtras());
                    }
                }
            }
        }.execute();
    }

    private void onAuthenticated() {
        setResult(Activity.RESULT_OK);
        registerPlayerAction(PlayerAction.TriggerName.SIGNUP_LOGIN);
        Bundle extras = getIntent().getExtras();
        String nextUrl = extras != null ? extras.getString("nx_url_to_open_next") : null;
        PushNotificationPostAction postAction = extras != null ? (PushNotificationPostAction) extras.getParcelable("pushNotificationPostAction") : null;
        // A push post action takes precedence over nx_url_to_open_next; at most one of them runs.
        if (postAction != null) {
            postAction.run(this);
        } else if (!TextUtils.isEmpty(nextUrl)) {
            startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, nextUrl));
        }
        finish();
    }

    /**
     * Leaving the page of an event that requires log-in leaves the event too: back to the event directory.
     */
    @Override
    public void onBackPressed() {
        Bundle extras = getIntent().getExtras();
        // The directory opens only when log-in was required and the user is still not
        // authenticated; otherwise back just closes this screen.
        if (extras != null && extras.getBoolean("login_required") && !AuthenticationHelper.isAuthenticated()) {
            startActivity(new IntentBuilder().buildEventDirectoryIntent(this));
        }
        super.onBackPressed();
    }

    @Override
    protected DBContext.DBContextType getDBContextType() {
        // The EVENT context is used while an event is selected; with none selected, the APP
        // context is used.
        return Event.getSelectedEvent() != null ? DBContext.DBContextType.EVENT : DBContext.DBContextType.APP;
    }
}
