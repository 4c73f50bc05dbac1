/*
 * Builds alert dialogs from a title, a message and up to two button texts, all kept in the
 * fragment's arguments bundle so they are there again when the dialog is created anew. The static
 * buildDialog methods fill those arguments and the delegate. onCreateDialog reads them back
 * through getText, where a text given as a string wins over one given as a resource id, and adds a
 * button only for a text it finds. buildAndShowDialog and show(FragmentManager) both use the same
 * tag, which lets show skip an alert while another is present.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;

/**
 * An alert (title, message, up to two buttons) kept in a DialogFragment, so that it outlives rotation.
 * Texts are given as string resources (-1 for none) or as strings through the setArguments methods;
 * the buttons are reported to the {@link DialogOnClickListener} set with {@link #setDelegate}.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * One tag for every alert shown through buildAndShowDialog or show(FragmentManager), so show
     * finds any of them, not only this instance.
     */
    private static final String TAG = "alertDialog";

    /** The content of the dialog (its message view). */
    protected View rootView;
    /**
     * Held only in this instance, not in the arguments. An instance the system recreates starts
     * without one, and its buttons then only close the dialog.
     */
    private DialogOnClickListener delegate;

    /**
     * Receives the button clicks of an {@link AlertDialogFragment}; override the ones you need.
     */
    public static abstract class DialogOnClickListener {
        /**
         * Both defaults do nothing; the dialog closes after a button either way, so overriding one
         * is only needed to react to it.
         */
        public void doPositiveClick(AlertDialogFragment dialog) {
        }

        public void doNegativeClick(AlertDialogFragment dialog) {
        }
    }

    public static AlertDialogFragment newInstance() {
        return new AlertDialogFragment();
    }

    public static AlertDialogFragment buildDialog(int titleResourceId, int messageResourceId, int positiveResourceId,
                                                  DialogOnClickListener listener) {
        // -1 as the negative text means no negative button, because getText turns ids of 0 or
        // below into null.
        return buildDialog(titleResourceId, messageResourceId, positiveResourceId, -1, listener);
    }

    public static AlertDialogFragment buildDialog(int titleResourceId, int messageResourceId, int positiveResourceId,
                                                  int negativeResourceId, DialogOnClickListener listener) {
        AlertDialogFragment dialog = newInstance();
        dialog.setArguments(titleResourceId, messageResourceId, positiveResourceId, negativeResourceId);
        dialog.setDelegate(listener);
        return dialog;
    }

    public static AlertDialogFragment buildDialog(String title, String message, String positive, String negative,
                                                  DialogOnClickListener listener) {
        AlertDialogFragment dialog = newInstance();
        dialog.setArguments(title, message, positive, negative);
        dialog.setDelegate(listener);
        return dialog;
    }

    /**
     * Builds a one-button alert and shows it over the activity, unless the activity is going away.
     */
    public static AlertDialogFragment buildAndShowDialog(int titleResourceId, int messageResourceId, int positiveResourceId,
                                                         FragmentActivity activity, DialogOnClickListener listener) {
        AlertDialogFragment dialog = buildDialog(titleResourceId, messageResourceId, positiveResourceId, listener);
        // When the activity is null or finishing, the dialog is returned without being shown.
        if (activity != null && !activity.isFinishing()) {
            dialog.show(activity.getSupportFragmentManager(), TAG);
        }
        return dialog;
    }

    public void setDelegate(DialogOnClickListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Ids of 0 or below stand for no text. Strings set through the other setArguments win over
     * these ids for the same part.
     */
    public void setArguments(int titleResourceId, int messageResourceId, int positiveResourceId, int negativeResourceId) {
        Bundle args = getOrCreateArguments();
        args.putInt("titleId", titleResourceId);
        args.putInt("messageId", messageResourceId);
        args.putInt("positiveId", positiveResourceId);
        args.putInt("negativeId", negativeResourceId);
    }

    public void setArguments(String title, String message, String positive) {
        setArguments(title, message, positive, null);
    }

    public void setArguments(String title, String message, String positive, String negative) {
        Bundle args = getOrCreateArguments();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive", positive);
        args.putString("negative", negative);
    }

    /**
     * Shows the title in the given layout (its TextView, or the view with id android:id/title) instead of
     * the standard title.
     */
    public void setCustomTitleView(int layoutResourceId) {
        // 0, the default read back in onCreateDialog, means the standard title.
        getOrCreateArguments().putInt("customTitleLayout", layoutResourceId);
    }

    /**
     * Shows the dialog unless an alert is already showing.
     */
    public void show(FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            show(fragmentManager, TAG);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title = getText("title", "titleId");
        int customTitleLayout = getOrCreateArguments().getInt("customTitleLayout", 0);
        // The layout's root is used as the title text when it is a TextView, else its
        // android:id/title child. When neither exists the layout is shown without the title, and a
        // null title leaves the text empty.
        if (customTitleLayout != 0) {
            View titleView = LayoutInflater.from(getActivity()).inflate(customTitleLayout, null);
            TextView titleText = titleView instanceof TextView ? (TextView) titleView
                    : (TextView) titleView.findViewById(android.R.id.title);
            if (titleText != null) {
                titleText.setText(title);
            }
            builder.setCustomTitle(titleView);
        } else if (title != null) {
            builder.setTitle(title);
        }

        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.view_alert_dialog_fragment, null);
        TextView messageView = (TextView) rootView.findViewById(R.id.alert_dialog_message);
        String message = getText("message", "messageId");
        messageView.setText(message);
        // An empty or missing message is hidden so that it takes no space under the title.
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        builder.setView(rootView);

        String positive = getText("positive", "positiveId");
        // A button is added only when it has a text, so a one-button alert just leaves the
        // negative one out.
        if (positive != null) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (delegate != null) {
                        delegate.doPositiveClick(AlertDialogFragment.this);
                    }
                }
            });
        }
        String negative = getText("negative", "negativeId");
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (delegate != null) {
                        delegate.doNegativeClick(AlertDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }

    private Bundle getOrCreateArguments() {
        // Arguments are created on first use, so the setters can be called in any order and
        // onCreateDialog works even when none was called.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        return getArguments();
    }

    /**
     * @return the text given as a string, else the one given as a resource, else null
     */
    private String getText(String key, String resourceKey) {
        Bundle args = getOrCreateArguments();
        String text = args.getString(key);
        if (text != null) {
            return text;
        }
        // A missing resource key reads as -1. For example, titleId -1 and no title string give
        // null, and no title is set.
        int resourceId = args.getInt(resourceKey, -1);
        return resourceId > 0 ? getString(resourceId) : null;
    }
}
