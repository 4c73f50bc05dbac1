package com.pelnenix.bearing.client.global.model.list;

/**
 * Is told about the loads of an {@link IModel}. A model may call it from a background thread.
 */
public interface IModelDelegate {

    void modelDidStartLoad(IModel model);

    void modelDidFinishLoad(IModel model);

    void modelDidCancelLoad(IModel model);
}
