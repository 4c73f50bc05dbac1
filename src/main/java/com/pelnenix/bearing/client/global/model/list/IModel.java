package com.pelnenix.bearing.client.global.model.list;

/**
 * A list's data. It tells its {@link IModelDelegate}s when a load starts, finishes or is cancelled.
 */
public interface IModel {

    void addDelegate(IModelDelegate delegate);

    int getCount();

    Object getItem(int index);

    boolean isEmpty();
}
