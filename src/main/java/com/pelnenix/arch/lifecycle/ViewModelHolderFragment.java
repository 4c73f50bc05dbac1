/*
 * Keeps view models alive across configuration changes by storing them in a retained, headless
 * fragment found by a fixed tag. getViewModel finds or adds that fragment, then returns the stored
 * model for the requested class. On first use it creates the model through the class's no-argument
 * constructor. The stored models are cleared when the fragment is finally destroyed, and start and
 * stop events are forwarded to an application state monitor.
 */
package com.pelnenix.arch.lifecycle;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public final class ViewModelHolderFragment extends Fragment implements TraceFieldInterface {
    private static final String FRAGMENT_TAG = ViewModelHolderFragment.class.getCanonicalName();

    private ViewModelStores mViewModelStores = new ViewModelStores();

    public Trace _nr_trace;

    public ViewModelHolderFragment() {
        // Retaining the instance keeps mViewModelStores through activity recreation, so onDestroy
        // does not run on a rotation.
        setRetainInstance(true);
    }

    @Override
    public void _nr_setTrace(Trace trace) {
        this._nr_trace = trace;
    }

    @NonNull
    public static <T extends ViewModel> T getViewModel(FragmentManager fragmentManager, Class<T> viewModelClass) {
        ViewModelHolderFragment fragment =
                (ViewModelHolderFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new ViewModelHolderFragment();
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();

            // Executes the add at once, so a second lookup made right after finds the fragment by
            // tag instead of adding another one.
            fragmentManager.executePendingTransactions();
        }
        return fragment.get(viewModelClass);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mViewModelStores.clear();
    }

    @NonNull
    private <T extends ViewModel> T get(Class<T> modelClass) {
        // The canonical name is the store key; it is null for local and anonymous classes, which
        // are rejected here.
        String canonicalName = modelClass.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException(
                    "Local and anonymous classes can not be ViewModels");
        }

        ViewModel viewModel = mViewModelStores.get(canonicalName);


        if (modelClass.isInstance(viewModel)) {
            return (T) viewModel;
        } else {
            // An instance of a different class stored under the same name is logged and then
            // replaced by a new instance.
            if (viewModel != null) {
                CCLogger.warn(FRAGMENT_TAG, "attempt to retrive different viewModel class from the same key");
            }
        }

        try {
            // Needs an accessible no-argument constructor; otherwise the checked failure is
            // rethrown as an unchecked exception.
            viewModel = modelClass.newInstance();
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        }
        mViewModelStores.put(canonicalName, viewModel);
        return (T) viewModel;
    }

    @Override
    public void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
