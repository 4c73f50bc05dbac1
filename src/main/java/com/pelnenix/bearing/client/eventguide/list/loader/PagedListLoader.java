package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PatternMatcher;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

/**
 * Paged List Loader:
 * 
 * An extension of {@link BaseModelLoader} that adds the idea of paged loading. A page broadcast for the
 * paging model's detail list URI requests the next page while the loader isn't already loading.
 */
public class PagedListLoader extends BaseModelLoader {	
	private static final String TAG = PagedListLoader.class.getSimpleName();
	private PagedModel pagingModel;
	private BroadcastReceiver receiver;
	
	public PagedListLoader(Context context, CursorModel<?> model) {
		super(context, model);
		if (model instanceof PagedModel) {
			setPagingModel((PagedModel)model);
		}
	}
	
	public PagedModel getPagingModel() {
		return pagingModel;
	}

	public void setPagingModel(PagedModel pagingModel) {
		this.pagingModel = pagingModel;
	}
	
	@Override
	public boolean isUsingModel(final CursorModel<?> model) {
		
		//Equality or object match. Model's class is different here from the default implementation
		return (model != null && pagingModel != null && ( model.equals(pagingModel) || model == pagingModel ) );
	}
	
	@Override
	protected boolean shouldCloseOldModel(CursorModel<?> newModel, CursorModel<?> oldModel) {
		// While a page is requested the old model keeps its cursor, because the next page is
		// derived from it.
		if (getState() == LoaderState.LOAD_REQUESTED) {
			//keep the old model open while a page load is requested
			return false;
		}
		
		return super.shouldCloseOldModel(newModel, oldModel);
	}
	
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		
		registerBroadcastActions();
	}
	
    /**
     * Must be called from the UI thread
     */
	@Override
    protected void onStopLoading() {
		super.onStopLoading();
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to completely reset the Loader when not loading. Closes the Cursor.
     */
	@Override
    protected void onReset() {
		super.onReset();
	    onStopLoading();
	    // Skipped while loading or paging, so an in-flight page keeps its model, cursor and
	    // receiver. Otherwise state returns to NOT_STARTED.
	    if (!isLoadingOrPaging() && getOngoingModel() != null && getOngoingModel().hasCursor() ) {
	    	unregisterBroadcastReceiver();
	    	getOngoingModel().closeCursor();
	    	setOngoingModel(null);
	    	setState(LoaderState.NOT_STARTED);
	    }
    }
	
	@Override
	protected void onAbandon() {
		super.onAbandon();
		unregisterBroadcastReceiver();
	}
	
    /**
     * Sent when the load has been cancelled; ignored while loading or paging.
     */
	@Override
    public void onCanceled(final CursorModel<?> result) {
		// A cancel during loading or paging is ignored, so the base handling does not act on the
		// result.
		if (isLoadingOrPaging()) {
			return;
		}
		
        super.onCanceled(result);
    }
	
	@Override
	protected CursorModel<?> getContentChangedModel() {
		if (getState() == LoaderState.LOAD_REQUESTED) {
			// A requested page replaces the base reload with the next page of the paging model.
			return((CursorModel<?>) enqueueNext());
		}
		
		CursorModel<?> newPage = super.getContentChangedModel();
		if (newPage instanceof PagedModel) {
			// A newly loaded paged model becomes the paging model, so the filter and matchesIntent
			// follow it.
			setPagingModel((PagedModel)newPage);
		}
		
		return newPage;
	}
	
	private void unregisterBroadcastReceiver() {
		LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
	}
	
	public void registerBroadcastActions() {
		if (receiver == null) {
			// Created once and reused, so unregisterBroadcastReceiver always removes the same
			// instance.
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (matchesIntent(intent)) {
						nextPage();
					}
				}
			};
		}
		IntentFilter filter = new IntentFilter("com.pelnenix.listPageFired");
    	// If the detail list URI is null, we will skip adding the filter.
		Uri adaptersDetailListUri = null;
		if(getPagingModel() != null){
			adaptersDetailListUri = getPagingModel().getDetailListUri();
		}
		// With a URI, the filter also requires its scheme, literal path and host. Without one,
		// only the action is filtered.
		if (adaptersDetailListUri != null) {
			if (adaptersDetailListUri.getScheme() != null) {
				filter.addDataScheme(adaptersDetailListUri.getScheme());
			}
			if (adaptersDetailListUri.getPath() != null) {
				filter.addDataPath(adaptersDetailListUri.getPath(), PatternMatcher.PATTERN_LITERAL);
			}
			if (adaptersDetailListUri.getHost() != null) {
				filter.addDataAuthority(adaptersDetailListUri.getHost(), null);
			}
		}
		
		LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
	}
	
	/**
	 * Will load the next page of the model, when it has more pages and the current query isn't
	 * loading
	 */
	private void nextPage() {
		// Repeated page broadcasts while a page is loading or already requested are dropped, so
		// only one page is fetched at a time.
		if ((getState() == LoaderState.LOADING) || (getState() == LoaderState.LOAD_REQUESTED)) {
			return;
		}
		
		if (getOngoingModel() == null) {
			CCLogger.warn(TAG, "nextPage: ", "next page was called but ongoing model does not exist. state="+getState());
			return;
		}
				
		if ((getOngoingModel().hasMore()) && (getOngoingModel() instanceof PagedModel)) {
			setState(LoaderState.LOAD_REQUESTED);
			// onContentChanged starts a reload, which picks up the next page through
			// getContentChangedModel.
			onContentChanged();
		}
	}	
	
	/**
	 * Returns the next page of the paging model, when the ongoing model is paged and the loader
	 * isn't loading.
	 * @return A new PagedModel based on the current paging model, or null
	 */
	public synchronized PagedModel enqueueNext() {
		// Returns null unless the ongoing model is paged and no load is running.
		if ((!(getOngoingModel() instanceof PagedModel)) || (getState() == LoaderState.LOADING)) {
			return null;
		}
		
		if (getPagingModel() == null) {
			return null;
		}
		
		return getPagingModel().getNextPage();
	}
	
	public boolean matchesIntent(Intent intent) {
		PagedModel model = getPagingModel();
		if (model == null) {
			return false;
		}
		
		Uri adaptersDetailList = getPagingModel().getDetailListUri();
		// The filter narrows by scheme, path and host, and this requires the intent data to equal
		// the full detail list URI.
		return (intent.getData() != null) && (intent.getData().equals(adaptersDetailList));
	}
	
	public interface PagedModel {
		public void broadcastPageLoad();
		
		public Uri getDetailListUri();
		
		public PagedModel getNextPage();	
	}
}
