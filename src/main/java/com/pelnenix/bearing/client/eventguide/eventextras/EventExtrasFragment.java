/*
 * Builds the side menu as an expandable list of sections. onStart creates a new adapter over the
 * section models for the active event and reloads it. onStop stops the adapter so its models
 * release their observers, and the adapter is dropped until the next onStart. Group clicks open a
 * section's url or, for the event header, go back to all events; child clicks pass the entry's url
 * and launch item to MenuItemSelectionHandler.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.widget.MenuItemSelectionHandler;

import org.json.JSONObject;

/**
 * The event guide's side menu: the event (back to all events), Home, Notifications, My Items and the event's
 * launch items, with badges.
 */
public class EventExtrasFragment extends Fragment {

    private ExpandableListView listView;
    /**
     * Null before the first onStart and after onStop; reload checks for it.
     */
    private NavigationItemExpandableAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ExpandableListView) inflater.inflate(R.layout.nav_drawer_fragment, container, false);
        listView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            NavigationItemsModel model = (NavigationItemsModel) adapter.getGroup(groupPosition);
            if (model.getUrl() != null) {
                new MenuItemSelectionHandler(getActivity()).onItemSelected(model.getUrl(), null);
                // Returning true consumes the click, so a section with a url never expands or
                // collapses.
                return true;
            }
            if (model instanceof SwitchEventItemsModel) {
                // without login the header's own touch handling goes back to all events
                if (new OpenedEvent().isLoginEnabled() && getActivity() instanceof MenuItemSelectionHandler.MenuItemSelectionActions) {
                    ((MenuItemSelectionHandler.MenuItemSelectionActions) getActivity()).backToAllEvents();
                }
                // Consumed even without going back, so the event header never expands.
                return true;
            }
            // Other sections expand and collapse as usual.
            return false;
        });
        listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            JSONObject item = (JSONObject) adapter.getChild(groupPosition, childPosition);
            String url = item.optString("url");
            // getLaunchItem gives null for entries that are not launch items, and the handler's
            // result decides whether the click counts as handled.
            return new MenuItemSelectionHandler(getActivity()).onItemSelected(url, adapter.getLaunchItem(url));
        });
        return listView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Event event = ActiveEventHelper.getActiveEvent(getActivity());
        // Without an active event no adapter is made and reload does nothing.
        if (event == null) {
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        // One observer and one broadcast manager are shared by the notification and My Items
        // sections.
        UriChangeObserver uriChangeObserver = new UriChangeObserver(getContext());
        NavigationItemViewBinder viewBinder = new NavigationItemViewBinder(R.layout.nav_drawer_item,
                new String[]{"title"}, new int[]{R.id.list_item_title},
                new RemoteImageBinder(R.id.list_item_icon, "asset_path", "asset_url") {
                    @Override
                    public ILoadable getLoadable(Object data) {
                        // A non-zero icon_res wins over the remote image; optInt gives 0 when the
                        // key is missing.
                        int iconRes = ((JSONObject) data).optInt("icon_res");
                        return iconRes != 0 ? new ResLoadable(iconRes) : super.getLoadable(data);
                    }
                });
        adapter = new NavigationItemExpandableAdapter(viewBinder,
                new SwitchEventItemsModel(getResources(), event),
                new HomeItemsModel(getResources(), event),
                new NotificationsItemModel(getResources(), event, uriChangeObserver, broadcastManager),
                new OpenedEvent().isMyStuffEnabled()
                        ? new MyItemsModel(getResources(), event, uriChangeObserver, broadcastManager) : null,
                new EventGuideItemsModel(getResources(), event));
        listView.setAdapter(adapter);
        reload();
        // Opens each group the adapter reports as expanded.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (adapter.isGroupExpanded(i)) {
                listView.expandGroup(i);
            }
        }
    }

    /** Reloads the entries and their badges. */
    public void reload() {
        if (adapter != null) {
            adapter.reloadModel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) {
            // Stops the models' observers and receivers; a fresh adapter with new models is built
            // on the next onStart.
            adapter.onStop();
            adapter = null;
        }
    }
}
