// Stand-in for New Relic's tracing Trace: an empty value handed to TraceFieldInterface; nothing is recorded.
package com.newrelic.agent.android.tracing;

public class Trace {
}
