/*
 * Shows a progress dialog whose own layout holds a title, a spinner and a progress bar, coloured
 * by the app or the event theme according to style. Style, type, title and progress are plain
 * fields saved in onSaveInstanceState and read back in onCreate, so a recreated dialog looks the
 * same. setTitle and setProgress also update the views if the dialog has created them, while style
 * and type are only read when the dialog is created.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.ProgressUtil;

/**
 * A progress dialog (title and a spinner or a progress bar) in the colours of the event, or of the app
 * when no event is open ({@link Style#APP}). Title and progress can be changed while it shows.
 */
public class ThemedProgressDialogFragment extends DialogFragment {

    public enum Style {
        APP, EVENT
    }

    public enum Type {
        INDETERMINATE, DETERMINATE
    }

    private String title;
    private Style style = Style.EVENT;
    /**
     * Defaults used when the setters are not called before the dialog is created.
     */
    private Type type = Type.INDETERMINATE;
    private int progress;
    private DialogInterface.OnCancelListener onCancelListener;

    /**
     * Null until onCreateDialog; updateViews skips them until then.
     */
    private TextView titleView;
    private ProgressBar determinateProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enums are saved by ordinal and mapped back through values(). The cancel listener is not
        // saved, so a recreated dialog has none.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            style = Style.values()[savedInstanceState.getInt("style")];
            type = Type.values()[savedInstanceState.getInt("type")];
            progress = savedInstanceState.getInt("progress");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_themed_progress_dialog, null);
        titleView = (TextView) view.findViewById(R.id.themed_progress_title);
        ProgressBar indeterminateProgressBar = (ProgressBar) view.findViewById(R.id.themed_progress_indeterminate);
        determinateProgressBar = (ProgressBar) view.findViewById(R.id.themed_progress_determinate);

        // Only one of the two bars is visible, chosen by type.
        boolean determinate = type == Type.DETERMINATE;
        indeterminateProgressBar.setVisibility(determinate ? View.GONE : View.VISIBLE);
        determinateProgressBar.setVisibility(determinate ? View.VISIBLE : View.GONE);
        if (style == Style.APP) {
            ProgressUtil.themeIndeterminateProgressBarWithAppTheme(indeterminateProgressBar);
            ProgressUtil.themeDeterminateProgressBarWithAppTheme(determinateProgressBar);
        } else {
            ProgressUtil.themeIndeterminateProgressBarWithEventTheme(indeterminateProgressBar);
            ProgressUtil.themeDeterminateProgressBarWithEventTheme(determinateProgressBar);
        }
        // Puts in the title and progress set before the views existed.
        updateViews();

        // No builder title is set, because the title lives in the layout's own TextView.
        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putInt("style", style.ordinal());
        outState.putInt("type", type.ordinal());
        outState.putInt("progress", progress);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Called when the user cancels the dialog (back button, touch outside), not when it is
        // dismissed in code.
        super.onCancel(dialog);
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        updateViews();
    }

    public void setStyle(Style style) {
        // Not applied to a dialog already showing; it takes effect the next time the dialog is
        // created.
        this.style = style;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * @param progress the progress in percent, shown by a {@link Type#DETERMINATE} dialog
     */
    public void setProgress(int progress) {
        // Stored even when the views do not exist yet, so the next onCreateDialog shows it.
        this.progress = progress;
        updateViews();
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    /**
     * @param dismissable whether the user can dismiss the dialog (back button, touch outside)
     */
    public void setDismissable(boolean dismissable) {
        setCancelable(dismissable);
    }

    private void updateViews() {
        if (titleView != null) {
            titleView.setText(title);
        }
        if (determinateProgressBar != null) {
            determinateProgressBar.setProgress(progress);
        }
    }
}
