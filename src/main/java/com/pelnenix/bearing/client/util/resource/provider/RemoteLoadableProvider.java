/*
 * Decides whether a loadable can be fetched remotely and, when the network is available, hands
 * each fetch to the shared ImageRequestManager singleton. canProvideBitmap accepts a single
 * loadable only when it is not present locally and has a non-empty asset URL; an ArrayLoadable is
 * accepted when every element that still needs fetching is acceptable. The load overloads split
 * arrays into one request per element and single loadables into one request. The requests carry
 * this provider's context and callback, which are held only through weak references.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.pelnenix.bearing.client.util.resource.ThemeableHelper;
import com.pelnenix.bearing.client.util.resource.drawable.IAsyncDrawable;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.IThemeable;

import java.lang.ref.WeakReference;

public class RemoteLoadableProvider implements ILoadableProvider
{
	private static final String TAG = "RemoteLoadableProvider";
	
	/**
	 * Weak references keep the provider from holding the callback, context or handler alive; each
	 * getter returns null once the referent is gone or was never set.
	 */
	private WeakReference<IProviderCallback> _callback;
	private WeakReference<Context> _context;
	private WeakReference<ILoadableHandler> _handler;
	
	private final boolean DEBUG = false;

	public RemoteLoadableProvider(Context c) 
	{
		setContext(c);
	}
	
	@Override
	public void onFinish() 
	{
	}

	@Override
	public void setCallback(IProviderCallback callback) 
	{
		_callback = new WeakReference<IProviderCallback>(callback);
	}
	
	IProviderCallback getCallback()
	{
		return _callback != null ? _callback.get() : null;
	}
	
	void setContext(Context c) 
	{
		_context = new WeakReference<Context>(c);
	}
	
	Context getContext()
	{
		return _context != null ? _context.get() : null;
	}
	
	@Override
	public void setHandler(ILoadableHandler handler)
	{
		_handler = new WeakReference<ILoadableHandler>(handler);
	}

	@Override
	public boolean canProvideBitmap(ILoadable loadable, IDrawableProcessor processor)
	{
		boolean canProvideBitmap = false;

		if (loadable == null)
		{
			return canProvideBitmap;
		}
		
		if (loadable instanceof ArrayLoadable)
		{
			canProvideBitmap = canProvideArrayBitmap((ArrayLoadable) loadable, processor);
		}
		else
		{
			// A loadable that already exists locally is left to other providers, and one without
			// an asset URL has nothing to download.
			canProvideBitmap = !loadable.exists() && !StringUtility.isNullOrEmpty(loadable.getAssetUrl());
		}
		
		return canProvideBitmap;		
	}

	/**
	 * Elements that are null or already exist are skipped, so an empty array or one with only
	 * local elements yields true. Nested arrays recurse through canProvideBitmap.
	 */
	public boolean canProvideArrayBitmap(ArrayLoadable loadable, IDrawableProcessor processor)
	{
		for (ILoadable l : loadable.getLoadables())
		{
			if (l == null || l.exists())
			{
				continue;
			}
			
			boolean canProvideBitmap = canProvideBitmap(l, processor);
			if (!canProvideBitmap)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * VideoView is not accepted here, although the three-argument load does request images for it.
	 */
	@Override
	public boolean canLoadViewLater(View view) 
	{
		return view instanceof ImageView || view instanceof IThemeable;
	}

	@Override
	public Drawable load(ILoadable loadable, IDrawableProcessor processor) 
	{
		// Offline, nothing is requested. This overload returns null in every case.
		if (NetworkAvailabilityCheck.isNetworkAvailable())
		{
			if (loadable instanceof ArrayLoadable) 
			{
				downloadImages((ArrayLoadable) loadable, processor);
			} 
			else
			{
				downloadImage(loadable, null, processor);
			}
		}

		return null;
	}
	
	@Override
	public Drawable load(ILoadable loadable, View view, IDrawableProcessor processor) 
	{
		// Stays null for arrays, for views of other types, and when offline. Only a
		// single-loadable request for an IThemeable, ImageView or VideoView can return a drawable.
		Drawable result = null;

		if (NetworkAvailabilityCheck.isNetworkAvailable())
		{
			if (loadable instanceof ArrayLoadable)
			{
				result = loadArray((ArrayLoadable) loadable, view, processor);
			}
			else if (view instanceof IThemeable || view instanceof ImageView || view instanceof VideoView) 
			{
				result = downloadImage(loadable, view, processor);
			}
			else if (view == null)
			{
				// A null view falls back to a viewless request. That call's null result is
				// discarded.
				load(loadable, processor);
			}
		}
		else
		{
			// Offline, the loadable is told its load failed.
			loadable.didFailLoad(false);
		}

		return result;
	}

	/**
	 * Checks the network again before requesting, then always returns null, whatever the view.
	 */
	Drawable loadArray(ArrayLoadable loadable, View view, IDrawableProcessor processor)
	{
		if (NetworkAvailabilityCheck.isNetworkAvailable())
		{
			downloadImages(loadable, processor);
		}

		return null;
	}
	
	private Drawable downloadImage(ILoadable loadable, View view, IDrawableProcessor processor)
	{
		// The singleton is shared, so the context is set again before each request. It may be null
		// if the context has already been collected.
		ImageRequestManager requestManager = ImageRequestManager.getInstance();
		requestManager.setContext(getContext());

		return requestManager.requestImage(loadable, view, processor, getCallback());
	}
	
	private void downloadImages(ArrayLoadable loadable, IDrawableProcessor processor)
	{
		// A null or empty array returns before touching the request manager.
		if (loadable == null || loadable.getLoadables().length == 0)
		{
			return;
		}

		ImageRequestManager requestManager = ImageRequestManager.getInstance();
		requestManager.setContext(getContext());
		
		ILoadable[] loadables = loadable.getLoadables();
		for (ILoadable l : loadables)
		{
			// Each element is requested without a view, including elements that are null or
			// already exist.
			requestManager.requestImage(l, null, processor, getCallback());
		}
	}
	
	/**
	 * Returns the view's pending drawable only when it is an IAsyncDrawable, otherwise null.
	 */
	static IAsyncDrawable getPendingDrawable(View view)
	{
		IAsyncDrawable pendingDrawable = null;
		
		Drawable drawable = ThemeableHelper.getPendingDrawable(view);
		
		if (drawable instanceof IAsyncDrawable)
		{
			pendingDrawable = (IAsyncDrawable) drawable;
		}
		
		return pendingDrawable;
	}
}
