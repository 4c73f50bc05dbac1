/*
 * Lists the tools from DiagnosticToolsListModel as two-line rows: sections are bold, dividers
 * collapse and disabled items cannot be clicked. A click opens the item's nx url if it has one.
 * Otherwise the title is matched against string resources to pick a local action: redownload the
 * selected event's database, crash the app, or flip the screenshot preference and rebuild the
 * list.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.debug.list.DiagnosticToolsListModel;
import com.pelnenix.bearing.client.debug.list.DiagnosticToolsListModel.DiagnosticToolsListItem;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/**
 * The diagnostic tools (nx://debug): app and event info, and the tools the build and the user may use
 * ({@link DiagnosticToolsListModel}). An item with an nx url opens it; the others act here.
 */
public class DiagnosticFragment extends Fragment implements AdapterView.OnItemClickListener {
    private ListView listView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getContext());
        listView.setOnItemClickListener(this);
        refresh();
        return listView;
    }

    private void refresh() {
        // A new model and adapter are made on every refresh, so the list is built from the current
        // authentication and preference state.
        DiagnosticToolsListModel model = new DiagnosticToolsListModel(getContext(), AuthenticationHelper.isAuthenticated(),
                getString(R.string.cc_environment));
        listView.setAdapter(new ArrayAdapter<DiagnosticToolsListItem>(getContext(), android.R.layout.simple_list_item_2, model) {
            @Override
            public boolean isEnabled(int position) {
                // ListView asks this for each position, so disabled items ignore clicks.
                return getItem(position).isEnabled();
            }

            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                DiagnosticToolsListItem item = getItem(position);
                // A fresh row is inflated every time and convertView is not reused, so no hidden
                // view or typeface from an earlier item carries over.
                View row = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
                TextView title = row.findViewById(android.R.id.text1);
                TextView subtitle = row.findViewById(android.R.id.text2);
                title.setText(item.getTitle());
                title.setTypeface(null, "section".equals(item.getType()) ? Typeface.BOLD : Typeface.NORMAL);
                // A section title is drawn as enabled whatever the item's own state, so headers
                // are not greyed out.
                title.setEnabled(item.isEnabled() || "section".equals(item.getType()));
                subtitle.setText(item.getSubtitle());
                // Rows with no subtitle hide the second line instead of leaving a blank gap.
                subtitle.setVisibility(TextUtils.isEmpty(item.getSubtitle()) ? View.GONE : View.VISIBLE);
                if ("divider".equals(item.getType())) {
                    title.setVisibility(View.GONE);
                    // A divider hides its title. The 1-pixel minimum height replaces the layout's
                    // usual one, so the row can shrink to a thin line.
                    row.setMinimumHeight(1);
                }
                return row;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DiagnosticToolsListItem item = (DiagnosticToolsListItem) parent.getItemAtPosition(position);
        String title = item.getTitle();
        // An nx url takes precedence: the title checks below run only for items without one.
        if (!TextUtils.isEmpty(item.getNxUrl())) {
            startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(getContext(), item.getNxUrl()));
        } else if (getString(R.string.diagnostic_tools_admin_tools_big_sync).equals(title)) {
            // The redownload needs an event, so with none selected the click does nothing.
            if (Event.getSelectedEventOid() != null) {
                SynchronizationClient.getInstance().forceRedownloadDatabase(Event.getSelectedEventOid());
            }
        } else if (getString(R.string.diagnostic_tools_debug_additions_crash_app).equals(title)) {
            // The exception is thrown on the main thread and not caught here, so it ends the app.
            throw new RuntimeException("Crash asked for from the diagnostic tools");
        } else if (getString(R.string.diagnostic_tools_debug_other_disable_screenshots).equals(title)
                || getString(R.string.diagnostic_tools_debug_other_enable_screenshots).equals(title)) {
            // Both titles lead here: the preference is flipped, and then refresh rebuilds the list
            // from the new value.
            PreferencesHelper.setIsScreenshotEnabledOnSecureWindow(!PreferencesHelper.getIsScreenshotEnabledOnSecureWindow());
            refresh();
        }
    }
}
