/*
 * Shows an alert dialog whose title, message, button labels, list items and request handlers are
 * read from the fragment arguments written by Builder.build(). Builder resolves string resource
 * ids right away through the application context, then packs every value into a Bundle under fixed
 * keys, nulls included. onCreateDialog adds only the parts that are present. A button or list
 * click looks up the matching handler in the arguments, records the choice on the main request,
 * and executes the handler with that request. Cancelling notifies the main request instead.
 * onStart and onStop report to the New Relic ApplicationStateMonitor.
 */
package com.pelnenix.bearing.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.requesthandler.RequestHandler;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class DefaultAlertDialogFragment extends DialogFragment implements TraceFieldInterface {
    public static final String TAG = "DefaultAlertDialogFragment";

    /**
     * Created on first use and cached, so the positive and negative buttons share one listener.
     */
    private DialogInterface.OnClickListener buttonsListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Expects arguments set by Builder.build(). The keys read here must match the ones written
        // there.
        Bundle args = getArguments();
        String title = args.getString("title");
        String message = args.getString("message");
        String positiveBtnText = args.getString("positiveButtonText");
        String negativeBtnText = args.getString("negativeButtonText");
        String[] items = args.getStringArray("listItems");

        // Null or empty strings are skipped, so a Builder with no title, message or button text
        // produces a dialog without those parts.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        if (!TextUtils.isEmpty(positiveBtnText)) {
            builder.setPositiveButton(positiveBtnText, getDialogButtonOnClickListener());
        }

        if (!TextUtils.isEmpty(negativeBtnText)) {
            builder.setNegativeButton(negativeBtnText, getDialogButtonOnClickListener());
        }

        if (items != null) {
            builder.setItems(items, getListOnClickListener());
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    private DialogInterface.OnClickListener getDialogButtonOnClickListener() {
        if (buttonsListener == null) {
            buttonsListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stays empty for any other button, such as a neutral one, so no handler runs.
                    String actionRequestKey = "";

                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            actionRequestKey = "positiveActionRequest";
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                            actionRequestKey = "negativeActionRequest";
                            break;
                    }

                    // Read at click time rather than cached, so the request comes from the current
                    // arguments.
                    Request mainRequest = getArguments().getParcelable("mainRequest");

                    if (!TextUtils.isEmpty(actionRequestKey)) {
                        Parcelable actionRequest = getArguments().getParcelable(actionRequestKey);

                        // The stored value may be null or another Parcelable, and only a
                        // RequestHandler is executed.
                        if (actionRequest instanceof RequestHandler) {
                            // Unlike the list listener, a null main request still executes the
                            // handler, passing null to it.
                            if (mainRequest != null) {
                                mainRequest.setDialogResponse(which);
                            }

                            ((RequestHandler) actionRequest).executeRequest(mainRequest);
                        }
                    }
                }
            };
        }

        return buttonsListener;
    }

    /**
     * Here `which` is the index of the chosen item, which becomes the dialog response.
     */
    private DialogInterface.OnClickListener getListOnClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Parcelable listActionRequest = getArguments().getParcelable("listActionRequest");
                Request mainRequest = getArguments().getParcelable("mainRequest");

                // Both the handler and the main request must be present, otherwise the click does
                // nothing.
                if (listActionRequest instanceof RequestHandler && mainRequest != null) {
                    mainRequest.setDialogResponse(which);
                    ((RequestHandler) listActionRequest).executeRequest(mainRequest);
                }
            }
        };
    }

    /**
     * Cancel, for example by back press or a touch outside, executes no handler and only tells the
     * main request it was cancelled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        Request mainRequest = getArguments().getParcelable("mainRequest");
        if (mainRequest != null) {
            mainRequest.onRequestCancelled();
        }
    }

    /**
     * Mirrors activity lifecycle reporting to the New Relic monitor while the dialog is visible.
     */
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

    public static class Builder {
        public static final String TAG = DefaultAlertDialogFragment.class.getSimpleName();

        /**
         * Handlers are stored with putParcelable, so each RequestHandler must be Parcelable to
         * survive in the arguments.
         */
        RequestHandler positiveRequest;
        RequestHandler negativeRequest;
        RequestHandler listRequest;
        Request request;

        String title;
        String message;
        String positiveButtonText;
        String negativeButtonText;
        String[] listItems;

        /**
         * Text setters take resource ids. The string is resolved immediately, so a later
         * configuration change does not re-resolve it.
         */
        public Builder setTitle(int stringId) {
            title = getStringFromRes(stringId);
            return this;
        }

        public Builder setMessage(int stringId) {
            message = getStringFromRes(stringId);
            return this;
        }

        public Builder setPositiveButtonText(int stringId) {
            positiveButtonText =  getStringFromRes(stringId);
            return this;
        }

        public Builder setNegativeButtonText(int stringId) {
            negativeButtonText =  getStringFromRes(stringId);
            return this;
        }

        private String getStringFromRes(int stringId) {
            return ApplicationDelegate.getContext().getString(stringId);
        }

        public Builder setPositiveRequestHandler(RequestHandler requestHandler) {
            positiveRequest = requestHandler;
            return this;
        }

        public Builder setNegativeRequestHandler(RequestHandler requestHandler) {
            negativeRequest = requestHandler;
            return this;
        }

        public Builder setItems(String[] items, RequestHandler requestHandler) {
            listItems = items;
            listRequest = requestHandler;
            return this;
        }

        public Builder setMainRequest(Request request) {
            this.request = request;
            return this;
        }

        /**
         * Every field is written even when unset. Null values then read back as absent in
         * onCreateDialog and the listeners.
         */
        public DefaultAlertDialogFragment build() {
            DefaultAlertDialogFragment alertDialogFragment = new DefaultAlertDialogFragment();

            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putStringArray("listItems", listItems);
            args.putString("positiveButtonText", positiveButtonText);
            args.putString("negativeButtonText", negativeButtonText);
            args.putParcelable("positiveActionRequest", positiveRequest);
            args.putParcelable("negativeActionRequest", negativeRequest);
            args.putParcelable("listActionRequest", listRequest);
            args.putParcelable("mainRequest", request);

            alertDialogFragment.setArguments(args);
            return alertDialogFragment;
        }
    }
}
