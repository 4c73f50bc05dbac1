package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;

/**
 * An extension of {@link BaseModelLoader} that adds cleanup behavior, {@link #onReset} is called to 
 * close the cursor of the ongoing model.
 */
public class ModelLoader extends BaseModelLoader {
	private static final String TAG = ModelLoader.class.getSimpleName();

	/**
	 * @param context - Whatever context is passed
	 * @param model - The Model the loader loads
	 */
	public ModelLoader(final Context context, final CursorModel<?> model) {
		super(context, model);
	}
	
    /**
     * Handles a request to completely reset the Loader->Close Cursor.
     */
	@Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Closes the ongoing model's cursor only when it has one, then drops the model so a later
        // start loads again.
        if (getOngoingModel() != null && getOngoingModel().hasCursor()) {
        	getOngoingModel().closeCursor();
        }
        setOngoingModel(null);
    }
}
