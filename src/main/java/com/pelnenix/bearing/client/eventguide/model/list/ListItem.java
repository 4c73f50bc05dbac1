package com.pelnenix.bearing.client.eventguide.model.list;

/**
 * A row of a sectioned list: a section header or an item of the section named by its header.
 */
public class ListItem<T> {

    public enum ListItemType {
        SECTION_HEADER,
        LIST_ITEM
    }

    private final ListItemType listItemType;
    private final String sectionHeader;
    private final T item;

    public ListItem(ListItemType listItemType, String sectionHeader, T item) {
        this.listItemType = listItemType;
        this.sectionHeader = sectionHeader;
        this.item = item;
    }

    public ListItemType getListItemType() {
        return listItemType;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }

    public T getItem() {
        return item;
    }
}
