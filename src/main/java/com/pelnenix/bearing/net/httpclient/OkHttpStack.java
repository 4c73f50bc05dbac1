package com.pelnenix.bearing.net.httpclient;

import com.android.volley.toolbox.HurlStack;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * An HttpStack that uses the OkHttp client.
 */
public class OkHttpStack extends HurlStack {
 	/**
     * An Okhttp urlConnectionFactory used to create new connections
     */
    private final OkUrlFactory mFactory;

    /**
     * Create a new OkHttpStack with default OkHttpClient
     */
    public OkHttpStack() {
        // Uses a default OkHttpClient, with the TLS socket factory set up below.
        this(new OkHttpClient());
    }

    /**
     * Create a new OkHttpStack with a custom OkHttpClient
     *
     * @param client to use to open the new connections
     */
    public OkHttpStack(OkHttpClient client) {
        if (client == null) {
            throw new NullPointerException("Client must not be null.");
        }

        try {
            // Null key managers, trust managers and random source select the platform defaults.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, null);
            client.setSslSocketFactory(sc.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            // keep the client's default socket factory
        } catch (KeyManagementException e) {
            // A TLS context that cannot initialise is treated as unrecoverable rather than left on
            // the default factory.
            throw new AssertionError("Could not establish encryption key");
        }

        mFactory = new OkUrlFactory(client);
    }

    /**
     * @param url to open the connection
     */
    @Override
    protected HttpURLConnection createConnection(URL url) {
        // mFactory is always set in the constructor, so connections are opened through
        // OkHttp2Instrumentation.open.
        if (this.mFactory instanceof OkUrlFactory)
            return OkHttp2Instrumentation.open(this.mFactory, url);
        else
            return mFactory.open(url);
    }
}
