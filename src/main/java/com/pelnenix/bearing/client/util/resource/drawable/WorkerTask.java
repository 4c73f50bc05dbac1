/*
 * Base for background tasks that take ILoadable inputs and produce a result of type T, keeping a
 * New Relic trace handed in through _nr_setTrace in a public field.
 */
package com.pelnenix.bearing.client.util.resource.drawable;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.tracing.Trace;

public abstract class WorkerTask<T> extends AsyncTask<ILoadable, Void, T> implements TraceFieldInterface {
    public Trace _nr_trace;

    @Override
    public void _nr_setTrace(Trace trace) {
        try {
            _nr_trace = trace;
        } catch (Exception e) {}
    }
}
