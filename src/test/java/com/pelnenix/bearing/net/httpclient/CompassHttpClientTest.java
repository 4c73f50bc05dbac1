/*
 * Sends requests through the CompassHttpClient singleton to the shared stub server, on URLs built
 * by CompassUriBuilder, and checks the result types. The event directory gives a JSON result, and
 * an unauthorized call gives an error result plus one local broadcast. Each request blocks, so
 * inBackground runs it on its own thread while the test thread keeps idling the main looper.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.stub.server.CompassStubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Requests through CompassHttpClient to the Compass server stand-in, at the hosts the app's settings name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class CompassHttpClientTest {

    @Before
    public void startServer() throws Exception {
        // The server's certificate is trusted before the server starts, so the client's
        // connections to it are accepted.
        CompassStubServer.trustServerCertificate();
        CompassStubServer.startShared(CompassStubServer.DEFAULT_PORT);
    }

    @Test
    public void getReadsJsonResult() throws Exception {
        // The directory list for the Android agent's current window. The server answers with two
        // events and a next link to page 2.
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_LIST_DIRECTORY)
                .appendQueryParameter("agent", "android").appendQueryParameter("window", "current").toString();

        HttpResult result = inBackground(() -> CompassHttpClient.getInstance().get(url, null, null).waitForResponse());

        assertTrue(String.valueOf(result), result instanceof JsonHttpResult);
        assertEquals(200, result.statusCode);
        JSONObject json = ((JsonHttpResult) result).json;
        assertEquals(2, json.getJSONArray("events").length());
        assertEquals("EVTdevcon30", json.getJSONArray("events").getJSONObject(0).getString("oid"));
        assertTrue(json.getJSONObject("links").getString("next").contains("page=2"));
    }

    @Test
    public void unauthorizedGivesErrorResultAndBroadcast() throws Exception {
        // logged in with a token the server doesn't accept (any more)
        AuthenticationHelper.saveAccessToken("{\"access_token\":\"expired-token\",\"user_ident\":\"mobileguide/guid/1001$\"}");
        // The counter is a holder object because the anonymous receiver cannot assign to a local
        // variable.
        AtomicInteger broadcasts = new AtomicInteger();
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.incrementAndGet();
            }
        }, new IntentFilter("com.pelnenix.userUnauthorized"));
        // The user fetch carries the saved token, and the server rejects it with 401.
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_USER_FETCH_URL).toString();

        HttpResult result = inBackground(() -> CompassHttpClient.getInstance().get(url, null, null).waitForResponse());

        assertTrue(String.valueOf(result), result instanceof ErrorHttpResult);
        assertEquals(401, result.statusCode);
        // Besides the status, the client maps the 401 to HubError's UNAUTHORIZED_REQUEST, and
        // exactly one userUnauthorized broadcast must arrive.
        assertEquals(HubError.HubErrorCode.UNAUTHORIZED_REQUEST, ((ErrorHttpResult) result).error.getStatusCode());
        assertEquals(1, broadcasts.get());
    }

    /** Runs the blocking call off the main thread, as the app does, while the main looper delivers. */
    private static <T> T inBackground(Callable<T> call) throws Exception {
        // A single thread runs the one call. shutdownNow in the finally block ends it even when
        // the wait times out.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<T> future = executor.submit(call);
            long end = System.currentTimeMillis() + 20000;
            // Polls every 10 ms for up to 20 s, idling the main looper on each turn so that work
            // the call posts there can run and let it finish.
            while (!future.isDone() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // One last idle delivers what the call posted just before it ended, such as the
            // broadcast counted in the unauthorized test.
            shadowOf(Looper.getMainLooper()).idle();
            // If 20 s passed without a result, get waits one more second and then throws a
            // TimeoutException.
            return future.get(1, TimeUnit.SECONDS);
        } finally {
            executor.shutdownNow();
        }
    }
}
