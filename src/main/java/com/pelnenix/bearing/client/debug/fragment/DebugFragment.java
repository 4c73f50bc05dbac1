/*
 * Base for the diagnostics screens. onCreateView makes a ScrollView holding a padded vertical
 * column and then calls build; subclasses fill the column through the text, toggle, button and add
 * helpers. rebuild clears the column and calls build again, so every value on screen is read
 * afresh. The helpers write into the column, so they work only after onCreateView has created it.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * A diagnostics screen built in code: a scrolling column of texts, switches and buttons, filled by {@link #build}
 * and built again by {@link #rebuild}.
 */
abstract class DebugFragment extends Fragment {
    interface Toggle {
        void onToggle(boolean checked);
    }

    private LinearLayout column;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getContext());
        column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        // 16dp is converted to pixels: at density 2.0 this gives 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding, padding, padding);
        scrollView.addView(column);
        build();
        return scrollView;
    }

    protected abstract void build();

    protected void rebuild() {
        // The column is null before onCreateView has run, and in that case rebuild does nothing.
        if (column != null) {
            column.removeAllViews();
            build();
        }
    }

    protected TextView text(CharSequence text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        column.addView(view);
        return view;
    }

    protected Switch toggle(String label, boolean checked, final Toggle toggle) {
        Switch view = new Switch(getContext());
        view.setText(label);
        view.setChecked(checked);
        // The listener is attached after setChecked, so setting the initial state does not fire
        // the callback.
        view.setOnCheckedChangeListener((CompoundButton button, boolean isChecked) -> toggle.onToggle(isChecked));
        column.addView(view);
        return view;
    }

    protected Button button(String label, View.OnClickListener listener) {
        Button view = new Button(getContext());
        view.setText(label);
        view.setOnClickListener(listener);
        column.addView(view);
        return view;
    }

    protected <T extends View> T add(T view) {
        column.addView(view);
        return view;
    }
}
