/*
 * Tracks the set of selected items in a list, together with a weakly held callback for selection
 * events. toggleSelection flips one item between selected and unselected, and null items are never
 * stored. The selection survives parceling: writeToParcel writes the set as a list, and the Parcel
 * constructor reads it back. The callback is not written to the parcel and has to be set again
 * afterwards.
 */
package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public abstract class AListItemMultiSelectHandler<E extends Parcelable> implements Parcelable {

    private static final String TAG = AListItemMultiSelectHandler.class.getSimpleName();
    /**
     * Being a HashSet, it collapses duplicates and keeps no order, so E must implement equals and
     * hashCode consistently.
     */
    private final HashSet<E> selectedItems = new HashSet<>();
    /**
     * A weak reference keeps the handler from holding the callback's owner in memory, so
     * getCallback can return null once that owner is collected.
     */
    private WeakReference<ListSelectionCallback> callback;

    public AListItemMultiSelectHandler() {};

    public AListItemMultiSelectHandler(Parcel in) {
        readFromParcel(in);
    }

    public Collection<E> getSelectedItems() {
        // Returns the live set itself, so changes made through the returned collection change the
        // selection.
        return selectedItems;
    }

    public void setCallback(ListSelectionCallback callback) {
        this.callback = new WeakReference<>(callback);
    }

    public ListSelectionCallback getCallback() {
        return (callback != null) ? callback.get() : null;
    }

    public boolean containsItem(E item) {
        if (item == null) {
            return false;
        }
        return selectedItems.contains(item);
    }

    public void add(E item) {
        if (item == null) {
            return;
        }
        selectedItems.add(item);
    }

    public void remove(E item) {
        if (item == null) {
            return;
        }
        selectedItems.remove(item);
    }

    public void clear() {
        selectedItems.clear();
    }

    public int size() {
        return selectedItems.size();
    }

    public boolean isEmpty() {
        return selectedItems.size() == 0;
    }

    public boolean toggleSelection(E item) {
        boolean toggledState;
        if (containsItem(item)) {
            remove(item);
            toggledState = false;
        } else {
            add(item);
            // Reports the new state: true means the item is now selected.
            toggledState = true;
        }
        return toggledState;
    }

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // We need to convert our set to a list for writing
        ArrayList<E> items = new ArrayList<E>(selectedItems);
        // Parcel.writeList takes a List, so the set is copied into one. The order in the parcel
        // follows the set's iteration order.
        dest.writeList(items);
    }

    /**
     * Reads the selected items from a parcel.
     * @param in parcel to read
     */
    @SuppressWarnings("unchecked")
    void readFromParcel(Parcel in) {
        ArrayList<E> items = new ArrayList<E>();
        // Item classes are unmarshalled with this class's class loader, so E must be loadable by
        // it.
        in.readList(items, AListItemMultiSelectHandler.class.getClassLoader());

        // Items are merged into the current set rather than replacing it.
        selectedItems.addAll(items);
    }

    //endregion

    public interface ListSelectionCallback {
        public void onToggleSelection();
        public void onConfirmAction();
    }
}
