/*
 * Builds a modal dialog that shows labelled icons in a grid and reports which cell the user
 * tapped. onCreateDialog reads the title, texts, icon resource ids and column count from the
 * fragment arguments. It turns each text and icon pair into a row map for a SimpleAdapter and
 * wraps the inflated GridView in an AlertDialog. A tap passes the grid position to a delegate,
 * taken from the target fragment, parent fragment or activity, and then closes the dialog. onStart
 * and onStop report visibility to the New Relic application state monitor.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.pelnenix.bearing.R;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Instrumented
public class GridDialogFragment extends DialogFragment implements TraceFieldInterface {

    /**
     * Bundle keys under which callers must store the dialog's arguments; onCreateDialog reads all
     * four.
     */
    private static String TEXTS_ARRAY = "textsArray";
    private static String ICONS_RESOURCE_ARRAY = "iconsResourceArray";
    private static String DIALOG_TITLE = "dialogTitle";
    private static String NUM_OF_COLUMNS = "numOfColumns";

    /**
     * Receives grid taps. It stays null if no host implements the interface, and then a tap only
     * dismisses the dialog.
     */
    private GridDialogOnItemClickListenerDelegate gridItemClickDelegate;

    /**
     * Receives the zero-based grid position of the tapped cell, which is also its index into the
     * texts array.
     */
    public interface GridDialogOnItemClickListenerDelegate {
        public void onItemClick(int itemNumberClicked);
    }

    public GridDialogOnItemClickListenerDelegate getDialogOnClickDelegate() {
        return gridItemClickDelegate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The delegate is resolved only when unset. The target fragment is checked first, then the
        // parent fragment, then the activity, and the first one implementing the interface is
        // used.
        if (gridItemClickDelegate == null) {
            if (getTargetFragment() instanceof GridDialogOnItemClickListenerDelegate) {
                gridItemClickDelegate = (GridDialogOnItemClickListenerDelegate) getTargetFragment();
            } else if (getParentFragment() instanceof GridDialogOnItemClickListenerDelegate) {
                gridItemClickDelegate = (GridDialogOnItemClickListenerDelegate) getParentFragment();
            } else if (getActivity() instanceof GridDialogOnItemClickListenerDelegate) {
                gridItemClickDelegate = (GridDialogOnItemClickListenerDelegate) getActivity();
            }
        }
        String title = getArguments().getString(DIALOG_TITLE);
        String[] texts = getArguments().getStringArray(TEXTS_ARRAY);
        int[] icons = getArguments().getIntArray(ICONS_RESOURCE_ARRAY);
        int numOfColumns = getArguments().getInt(NUM_OF_COLUMNS);
        builder.setTitle(title);


        // Retrieve grid view
        LayoutInflater inflater = getActivity().getLayoutInflater();

        GridView gridView = (GridView) inflater.inflate(R.layout.grid_dialog_fragment, null);

        List<HashMap<String,String>> aList = new ArrayList<HashMap<String,String>>();

        // Builds one map per text. The icons array is indexed with the same i, so it needs at
        // least texts.length entries. For texts {"Map","Info"} and icons {5,7} this yields
        // [{icon:"5",text:"Map"},{icon:"7",text:"Info"}].
        for(int i = 0; i < texts.length; i++){
            HashMap<String, String> hm = new HashMap<String,String>();
            // The resource id is stored as a string because SimpleAdapter binds String values. For
            // an ImageView target, SimpleAdapter parses the string back into an image resource id.
            hm.put("icon", Integer.toString(icons[i]));
            hm.put("text", texts[i]);
            aList.add(hm);
        }

        // Keys used in Hashmap
        String[] from = { "icon", "text" };

        // Ids of views in grid_dialog_base_item
        int[] to = { R.id.grid_element_image, R.id.grid_element_text };

        // The column count comes from the arguments; getInt returns 0 when the key is absent.
        gridView.setNumColumns(numOfColumns);

        // Instantiating an adapter to store each items
        // R.layout.grid_dialog_base_item defines the layout of each item
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), aList, R.layout.grid_dialog_base_item, from, to);

        // Sets the adapter for gridView.
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(getDialogOnClickDelegate() != null){
                    getDialogOnClickDelegate().onItemClick(i);
                }
                // Dismisses after notifying, so every tap closes the dialog whether or not a
                // delegate exists.
                dismiss();
            }
        });;

        // Setting the inflater view for the builder.
        builder.setView(gridView);

        // Create the AlertDialog object and return it
        return builder.create();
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
