/*
 * Checks under Robolectric that a ScopedViewModel taken from an activity's ViewModelStore survives
 * a recreation unchanged with its UI scope active, and that the scope stops being active once the
 * activity finishes and is destroyed.
 */
package com.pelnenix.arch.lifecycle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.arch.lifecycle.ViewModelProvider;
import android.support.v4.app.FragmentActivity;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleStandInTest {

    public static class SampleViewModel extends ScopedViewModel {
        CoroutineScope scope() {
            return getUiScope();
        }
    }

    /**
     * NewInstanceFactory builds the view model with its no-argument constructor only when the
     * store holds none of this class; otherwise the held instance comes back.
     */
    private static SampleViewModel viewModelOf(FragmentActivity activity) {
        return new ViewModelProvider(activity.getViewModelStore(), new ViewModelProvider.NewInstanceFactory())
                .get(SampleViewModel.class);
    }

    @Test
    public void viewModelOutlivesRecreationAndIsCancelledWhenTheActivityFinishes() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        SampleViewModel viewModel = viewModelOf(controller.get());

        controller.recreate();
        assertSame(viewModel, viewModelOf(controller.get()));
        assertTrue(CoroutineScopeKt.isActive(viewModel.scope()));

        // finish() before destroy makes the destruction final rather than a recreation, so the
        // store is cleared.
        controller.get().finish();
        controller.pause().stop().destroy();
        assertFalse(CoroutineScopeKt.isActive(viewModel.scope()));
    }
}
