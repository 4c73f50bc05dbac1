/*
 * Shows a master override switch and one switch per debug feature name. Each change is saved at
 * once through DebugApplicationSettings.
 */
package com.pelnenix.bearing.client.debug.fragment;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.DebugApplicationSettings;

/**
 * Overrides of the app's feature flags (nx://debugFeatureFlags): with overriding on, each switch sets its feature.
 */
public class DebugFeatureFlagsFragment extends DebugFragment {

    @Override
    protected void build() {
        toggle("Override feature flags", DebugApplicationSettings.getOverrideFlags(), checked -> {
            DebugApplicationSettings.setOverrideFlags(checked);
            DebugApplicationSettings.save();
            // Rebuilding matters because the feature switches read their value and enabled state
            // only when they are built.
            rebuild();
        });
        for (final String featureName : DebugApplicationSettings.debugFeatureNames) {
            // Each switch starts at the value ApplicationSettings currently resolves, and it stays
            // disabled while overriding is off.
            toggle(featureName, ApplicationSettings.isFeatureEnabled(featureName), checked -> {
                DebugApplicationSettings.overrideFeatureFlag(featureName, checked);
                DebugApplicationSettings.save();
            }).setEnabled(DebugApplicationSettings.getOverrideFlags());
        }
    }
}
