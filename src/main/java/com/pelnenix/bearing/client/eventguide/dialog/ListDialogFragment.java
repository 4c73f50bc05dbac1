/*
 * Shows a titled list of strings in an AlertDialog, either as plain items or as radio-style single
 * choices, and forwards the tapped index to a delegate. The static buildDialog factories pack the
 * title, items and choice mode into the fragment arguments, and onCreateDialog unpacks them to
 * pick the list style. The delegate is supplied through setDialogOnClickDelegate.
 * show(FragmentManager) adds the dialog only when no fragment with the same tag is already
 * present.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class ListDialogFragment extends DialogFragment implements TraceFieldInterface {

    public static enum ChoiceMode {
        NONE, SINGLE_CHOICE, MULTI_CHOICE
    }

    /**
     * An abstract class with an empty default method, so subclasses override only the click they
     * care about.
     */
    public static abstract class ListDialogOnClickListenerDelegate {
        public void doSingleChoiceClick(ListDialogFragment dialogFragment, int whichClicked){ }
    }

    private ListDialogOnClickListenerDelegate listItemClickDelegate;

    public ListDialogOnClickListenerDelegate getDialogOnClickDelegate(){
        return listItemClickDelegate;
    }

    public void setDialogOnClickDelegate(ListDialogOnClickListenerDelegate listItemClickDelegate){
        this.listItemClickDelegate = listItemClickDelegate;
    }

    /**
     * Resolves the title and item array resources with the context returned by
     * ApplicationDelegate, then hands off to the String-based overload.
     */
    public static ListDialogFragment buildDialog(int titleResourceId, int itemsResourceId, ChoiceMode choiceMode){
        Context context = ApplicationDelegate.getContext();
        return buildDialog(context.getString(titleResourceId), context.getResources().getStringArray(itemsResourceId), choiceMode);
    }

    public static ListDialogFragment buildDialog(String title, String [] items, ChoiceMode choiceMode){
        Bundle args = buildArguments(title, items, choiceMode);
        ListDialogFragment listDialogFragment = new ListDialogFragment();
        listDialogFragment.setArguments(args);
        return listDialogFragment;
    }

    private static Bundle buildArguments(String title, String [] items, ChoiceMode choiceMode){
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("items", items);
        // The mode is stored as its ordinal, so SINGLE_CHOICE is stored as 1. Reordering the enum
        // constants would change how stored arguments are read back.
        args.putInt("choiceMode", choiceMode.ordinal());
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getArguments().getString("title");
        String[] items = getArguments().getStringArray("items");
        // Defaults to 0, so a missing mode reads as NONE.
        int choiceModeOrdinal = getArguments().getInt("choiceMode", 0);
        ChoiceMode choiceMode = ChoiceMode.values()[choiceModeOrdinal];

        builder.setTitle(title);


        // Only NONE and SINGLE_CHOICE attach the items, and both report the tapped index through
        // doSingleChoiceClick.
        if(choiceMode == ChoiceMode.NONE){
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(getDialogOnClickDelegate() != null){
                        getDialogOnClickDelegate().doSingleChoiceClick(ListDialogFragment.this, which);
                    }
                }
            });
        } else if(choiceMode == ChoiceMode.SINGLE_CHOICE){
            // Item 0 starts checked.
            int selectedItem = 0;
            builder.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(getDialogOnClickDelegate() != null){
                        getDialogOnClickDelegate().doSingleChoiceClick(ListDialogFragment.this, which);
                    }
                }
            });
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void show(FragmentManager fragmentManager){
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The tag lookup keeps a second dialog from stacking on one already added under
        // "alertDialog". show(ft, tag) adds the fragment and commits the transaction.
        Fragment prev = fragmentManager.findFragmentByTag("alertDialog");
        if (prev == null) {
            show(ft, "alertDialog");
        }
    }

    @Override
	public void onStart() {
		super.onStart();
		com.newrelic.agent.android.background.ApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	public void onStop() {
		super.onStop();
		com.newrelic.agent.android.background.ApplicationStateMonitor.getInstance().activityStopped();
	}
}
