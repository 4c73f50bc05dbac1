// Stand-in for New Relic's OkHttp2Instrumentation: opens the connection through the factory, nothing is measured.
package com.newrelic.agent.android.instrumentation.okhttp2;

import com.squareup.okhttp.OkUrlFactory;

import java.net.HttpURLConnection;
import java.net.URL;

public final class OkHttp2Instrumentation {
    private OkHttp2Instrumentation() {
    }

    public static HttpURLConnection open(OkUrlFactory factory, URL url) {
        return factory.open(url);
    }
}
