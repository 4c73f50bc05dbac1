/*
 * Holds one side-menu section as a list of JSON entries and draws its header row. Subclasses
 * supply the title and may override the url, icon, badge and the builder that fills the entries.
 * populateItems swaps in the built list and then notifies the Observable's observers;
 * notifyModelChanged does the same for badge changes. bindHeaderView reuses a row it is given, or
 * inflates one.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.view.util.ColorSetter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * A section of the side menu: a header and its entries (JSON items with "title", "url", an icon and maybe a
 * "badge_text"). Observers are told when the entries or their badges change.
 */
public abstract class NavigationItemsModel extends Observable {

    protected final Resources resources;
    protected final Event event;
    /**
     * Replaced as a whole by populateItems. A list returned by getItems earlier keeps the old
     * entries.
     */
    private List<JSONObject> items = new ArrayList<>();

    protected NavigationItemsModel(Resources resources, Event event) {
        this.resources = resources;
        this.event = event;
    }

    public int getCount() {
        return items.size();
    }

    public JSONObject getItem(int position) {
        return items.get(position);
    }

    protected List<JSONObject> getItems() {
        return items;
    }

    public abstract String getSectionTitle();

    /** The url the header opens, null if tapping it expands or collapses the section. */
    public String getUrl() {
        return null;
    }

    protected int getHeaderIconRes() {
        // Zero means no icon, and bindHeaderView then hides the icon view.
        return 0;
    }

    protected String getHeaderBadgeText() {
        return null;
    }

    public int getHeaderViewLayoutRes() {
        return R.layout.nav_drawer_header;
    }

    public View bindHeaderView(LayoutInflater inflater, View convertView, ViewGroup parent, ColorSetter colorSetter,
                               boolean isExpanded) {
        // convertView is a recycled header row; a new one is inflated only when none is offered.
        if (convertView == null) {
            convertView = inflater.inflate(getHeaderViewLayoutRes(), parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.nav_header_title);
        title.setText(getSectionTitle());
        title.setTextColor(colorSetter.getIconLabelColor());
        ImageView icon = (ImageView) convertView.findViewById(R.id.nav_header_icon);
        icon.setVisibility(getHeaderIconRes() != 0 ? View.VISIBLE : View.GONE);
        if (getHeaderIconRes() != 0) {
            icon.setImageResource(getHeaderIconRes());
            icon.setColorFilter(colorSetter.getIconLabelColor());
        }
        TextView badge = (TextView) convertView.findViewById(R.id.list_item_badge);
        String badgeText = getHeaderBadgeText();
        // TextUtils.isEmpty treats null and "" alike, so both hide the badge. setText still runs,
        // so a recycled row loses its old text.
        badge.setVisibility(TextUtils.isEmpty(badgeText) ? View.GONE : View.VISIBLE);
        badge.setText(badgeText);
        // Screen readers announce the section title for the whole row.
        convertView.setContentDescription(getSectionTitle());
        return convertView;
    }

    public void onCollapsed() {
    }

    public void onExpanded() {
    }

    public boolean getExpandedState() {
        return false;
    }

    public void onStop() {
    }

    /** Rebuilds the entries. */
    public void populateItems() {
        // Takes the builder's own list, not a copy.
        items = populateItemsBuilder().build();
        notifyModelChanged();
    }

    protected Builder populateItemsBuilder() {
        return new Builder();
    }

    protected void notifyModelChanged() {
        // Observable notifies only after setChanged, so without it notifyObservers would do
        // nothing.
        setChanged();
        notifyObservers();
    }

    /** Collects the entries of a section. */
    public static class Builder {
        private final List<JSONObject> items = new ArrayList<>();

        public JSONObject buildListItem(String title, int iconRes, String url) {
            JSONObject item = new JSONObject();
            try {
                item.put("title", title);
                item.put("icon_res", iconRes);
                // JSONObject.put with a null value removes the key, so an entry built with a null
                // url has no "url" at all.
                item.put("url", url);
            } catch (JSONException e) {
                // The keys are constants and the values are a string and an int, so put is not
                // expected to fail; any JSONException is rethrown unchecked.
                throw new IllegalArgumentException(e);
            }
            // The entry is both stored and returned, so a caller can add fields such as badge_text
            // afterwards.
            items.add(item);
            return item;
        }

        public void addItem(JSONObject item) {
            items.add(item);
        }

        public List<JSONObject> build() {
            return items;
        }
    }
}
