// Stand-in for New Relic's TraceFieldInterface: the hook instrumented classes carry; a default no-op, nothing is traced.
package com.newrelic.agent.android.api.v2;

import com.newrelic.agent.android.tracing.Trace;

public interface TraceFieldInterface {
    default void _nr_setTrace(Trace trace) {
    }
}
