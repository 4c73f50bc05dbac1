/*
 * Backs an expandable navigation list in which each group is one items model and each child is a
 * JSON item from that model. The constructor collects the non-null models in a fixed order,
 * subscribes to each as an Observer, and gives each distinct header layout a view-type index
 * counted from 0. Each model builds its own header view, and one shared view binder builds every
 * child row. A change in any model reaches update, which calls notifyDataSetChanged. Expand,
 * collapse, stop and reload calls are passed on to the models, so the models hold expanded state
 * and item data.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.pelnenix.bearing.client.global.controller.list.binder.JSONViewBinder;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.bearing.widget.MenuItemSelectionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class NavigationItemExpandableAdapter extends BaseExpandableListAdapter implements Observer {

    /**
     * Groups in display order. The list is filled only in the constructor, so group positions stay
     * fixed for the adapter's life.
     */
    private List<NavigationItemsModel> models;
    private final EventGuideItemsModel eventGuideItemsModel;
    private JSONViewBinder viewBinder;
    /**
     * Maps a header layout resource to its view type, numbered from 0 in first-seen order, so
     * getGroupType always stays below getGroupTypeCount.
     */
    private Map<Integer, Integer> headerLayoutRes;
    private ColorSetter colorSetter;

    public NavigationItemExpandableAdapter(NavigationItemViewBinder viewBinder, SwitchEventItemsModel switchModel, HomeItemsModel homeModel,
            NotificationsItemModel notificationModel, MyItemsModel myItemsModel, EventGuideItemsModel eventGuideItemsModel) {
        this.viewBinder = viewBinder;
        models = new ArrayList<>();
        // Group order is switch, home, notifications, my items, event guide. Null models are
        // skipped, so the positions after an absent model shift up.
        if (switchModel != null)
            models.add(switchModel);
        if (homeModel != null)
            models.add(homeModel);
        if (notificationModel != null)
            models.add(notificationModel);
        if (myItemsModel != null)
            models.add(myItemsModel);

        this.eventGuideItemsModel = eventGuideItemsModel;
        if (eventGuideItemsModel != null)
            models.add(this.eventGuideItemsModel);

        // Each model reports changes back through update, which refreshes the list.
        for(int i = 0; i < models.size(); i++) {
            models.get(i).addObserver(this);
        }

        headerLayoutRes = new HashMap<>();
        int headerLayoutResCounter = 0;
        // Example: headers A, B, A give A→0 and B→1, so two group types. The list then recycles a
        // header view only into a group that uses the same layout.
        for(int i=0; i < getGroupCount(); i++) {
            int resID = ((NavigationItemsModel)getGroup(i)).getHeaderViewLayoutRes();
            if (!headerLayoutRes.containsKey(resID)) {
                headerLayoutRes.put(resID, headerLayoutResCounter);
                headerLayoutResCounter++;
            }
        }
        // Default colors until setColorSetter replaces them. They are used only for group headers.
        colorSetter = new ColorSetter();
    }

    public void setColorSetter(ColorSetter colorSetter){
        this.colorSetter = colorSetter;
    }

    @Override
    public int getGroupCount() {
        return models.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return models.get(groupPosition).getCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return models.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return models.get(groupPosition).getItem(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Adds groupPosition+1, the child counts of all earlier groups, and childPosition.
        // Example: if group 0 has 3 children, group 0 child 2 gives 1+0+2 = 3, and group 1 child 0
        // gives 2+3+0 = 5. As hasStableIds reports, these ids are not stable across data changes.
        int childId = 0;
        childId += (groupPosition + 1);
        for(int i = 1; i <= groupPosition; i++) {
            childId += getChildrenCount(i - 1);
        }

        childId += childPosition;
        return childId;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        NavigationItemsModel model = (NavigationItemsModel)getGroup(groupPosition);
        // The model inflates or reuses the header view and styles it with the current color setter
        // and expansion state.
        convertView = model.bindHeaderView(inflater, convertView, parent, colorSetter, isExpanded);
        // Only when login is disabled does the switch-event header get custom touch handling: a
        // press held over five seconds opens the debug screen, and a shorter one goes back to all
        // events.
        if (!new OpenedEvent().isLoginEnabled() && model instanceof SwitchEventItemsModel) {

            final Context context = convertView.getContext();
            convertView.setOnTouchListener(new View.OnTouchListener() {

                int LONG_PRESS_TIMEOUT = 5000; //milliseconds for long press
                long longPressCountdown = -1l; // -1 means timer is not started

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        // Returning true on down is what makes the view receive the matching up
                        // event.
                        case MotionEvent.ACTION_DOWN:

                            // start long press timer
                            longPressCountdown = System.currentTimeMillis();
                            return true;

                        case MotionEvent.ACTION_UP:

                            // Elapsed time from down to up must exceed LONG_PRESS_TIMEOUT.
                            // Example: down at 1000 ms and up at 7000 ms is 6000 ms, so the debug
                            // screen opens and the event is consumed.
                            if (longPressCountdown != -1l && System.currentTimeMillis() - longPressCountdown > LONG_PRESS_TIMEOUT) {
                                // stop countdown
                                longPressCountdown = -1l;
                                // start debug activity on long press instead of going back to All Events screen
                                IntentBuilder intentBuilder = new IntentBuilder();
                                context.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(context, "nx://debug"));
                                return true;
                            }

                            // A shorter press goes back only if the hosting context implements the
                            // menu actions. Returning false leaves the event to other handlers.
                            if (context instanceof MenuItemSelectionHandler.MenuItemSelectionActions) {
                                ((MenuItemSelectionHandler.MenuItemSelectionActions)context).backToAllEvents();
                            }
                            return false;
                    }

                    return false;
                }
            });
        }

        return convertView;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Uses the index built in the constructor. Every model's header layout has an entry there,
        // because the models never change after construction.
        return headerLayoutRes.get(((NavigationItemsModel)getGroup(groupPosition)).getHeaderViewLayoutRes());
    }

    @Override
    public int getGroupTypeCount() {
        return headerLayoutRes.size();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final NavigationItemsModel model = (NavigationItemsModel)getGroup(groupPosition);
        final JSONObject item = model.getItem(childPosition);
        // Children of every group share this one binder.
        return viewBinder.bindView(inflater, item, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // The model records its own expanded state, and isGroupExpanded reads it back.
        super.onGroupCollapsed(groupPosition);
        ((NavigationItemsModel)getGroup(groupPosition)).onCollapsed();
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        ((NavigationItemsModel)getGroup(groupPosition)).onExpanded();
    }

    boolean isGroupExpanded(int groupPosition) {
        return ((NavigationItemsModel) getGroup(groupPosition)).getExpandedState();
    }

    void onStop() {
        for(int i = 0; i < models.size(); i++) {
            models.get(i).onStop();
        }
    }

    /**
     * Asks each model, in group order, to rebuild its items. The list redraws only when a model
     * notifies its observers.
     */
    void reloadModel(){
        for(int i = 0; i < models.size(); i++) {
            models.get(i).populateItems();
        }
    }

    /**
     * Only the event guide model can resolve a launch item. The result is null when that model was
     * not supplied.
     */
    LaunchItem getLaunchItem(String compassUrl) {
        if (eventGuideItemsModel != null) {
            return eventGuideItemsModel.getLaunchItem(compassUrl);
        }

        return null;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any change in any model refreshes all groups. The observable and the payload are not
        // inspected.
        notifyDataSetChanged();
    }
}
