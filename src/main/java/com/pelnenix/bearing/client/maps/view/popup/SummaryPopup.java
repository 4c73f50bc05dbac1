/*
 * Builds the text card for a map location and fades it out on dismiss. setItem must run before
 * show: it turns the location into a title, subtitle, extra text and navigation URL, which
 * fillView copies into a view inflated once and reused. The URL is stored as the view's tag, which
 * is how PopupHelper finds where a tap leads. The Context is held through a weak reference, so
 * getContext can return null once it has been collected.
 */
package com.pelnenix.bearing.client.maps.view.popup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.view.overlay.ILocationItem;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("DefaultLocale")
public class SummaryPopup implements IMapPopup{
	private final static String TAG = SummaryPopup.class.getSimpleName();
	
	WeakReference<Context> _context;
	ILocationItem _item;
	View _popupView;
	final AtomicBoolean _isAnimating = new AtomicBoolean();
	Animator _runningAnimation;
	String title;
	String subtitle;
	String extraText;
	String urlString;
	final String _mapOid;
	
	public SummaryPopup(Context context, String mapOid){
		setContext(context);
		_mapOid=mapOid;
	}

	protected void setContext(Context context) {
		_context = new WeakReference<Context>(context);
	}
	
	public Context getContext(){
		return _context==null?null:_context.get();
	}
	
	public View getPopupView(){
		return _popupView;
	}

	protected View getPopupView(ViewGroup targetView){
		// Inflation happens once; later calls return the same view and ignore the targetView
		// passed in.
		if (_popupView == null && targetView != null) {
			Context ctx = targetView.getContext();
			if (ctx == null) return null;
			// Passing the parent with attachToRoot false gives the view layout params from that
			// parent without adding it to the parent.
			_popupView = LayoutInflater.from(ctx).inflate(
					R.layout.view_marker_info_window, targetView, false);
			// getParams returns the view's own params, so this reapplies the params produced by
			// inflation.
			_popupView.setLayoutParams(getParams(_popupView));
		}

		return _popupView;
	}
	
	private ViewGroup.LayoutParams getParams(View popupView){
		return getGeomapDefaultLayoutParams(popupView);
	}
	
	private ViewGroup.LayoutParams getGeomapDefaultLayoutParams(View popupView){
		return popupView.getLayoutParams();
	}
	
	@Override
	public void setItem(ILocationItem item) {
        CCLogger.log(getClass(),"setItem" ,"");
		_item = item;
		// For a null location the text and URL fields keep whatever the previous setItem left.
		initDetailUrlAndTitle(_item.getLocation());
	}

	@Override
	public View show(View targetView){
		// The anchor must be a ViewGroup, since it serves as the inflation parent.
		ViewGroup targetViewGroup = (ViewGroup) targetView;
		View popupView = getPopupView(targetViewGroup);
		fillView(popupView);
		return popupView;
	}
	
	@Override
	public void dismiss(){
		// A popup never shown, or already hidden, has nothing to fade.
		if (_popupView == null || _popupView.getVisibility() == View.GONE) { return; }
		CCLogger.log(getClass(), "dismiss", null);
        // An earlier fade still running is cancelled first, so only one animator drives the alpha.
        if (_runningAnimation != null) {
            _runningAnimation.cancel();
            _runningAnimation = null;
        }
        _runningAnimation = getOutPopupAnimation(_popupView);
        _runningAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                _popupView.setVisibility(View.GONE);
	            _isAnimating.set(false);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator){}
        });
        _runningAnimation.start();
    }

	protected ObjectAnimator getOutPopupAnimation(View mapMarkerView) {
		ObjectAnimator animator =ObjectAnimator.ofFloat(mapMarkerView,"alpha",1,0);
		// Uses the platform's short animation time; the Context must still be alive here or
		// getContext returns null.
		animator.setDuration(getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime));
		return animator;
	}

	void fillView(View popupView) {
		TextView titleView = (TextView)popupView.findViewById(R.id.list_item_title);
		titleView.setText(title);
		// Each TextView is hidden when its text is null or empty, so blank lines take no space in
		// the card.
		titleView.setVisibility(StringUtility.isNullOrEmpty(title)?View.GONE:View.VISIBLE);
		TextView subtitleView = (TextView)popupView.findViewById(R.id.list_item_subtitle);
		subtitleView.setText(subtitle);
		subtitleView.setVisibility(StringUtility.isNullOrEmpty(subtitle)?View.GONE:View.VISIBLE);
		TextView extraTextView = (TextView)popupView.findViewById(R.id.list_item_extra_text);
		extraTextView.setText(extraText);
		extraTextView.setVisibility(StringUtility.isNullOrEmpty(extraText)?View.GONE:View.VISIBLE);
		
		// The tag carries the navigation URL that PopupHelper reads in show and navigateToDetail.
		popupView.setTag(urlString);
	}
	
	protected void initDetailUrlAndTitle(LocationWrapperFactory.BaseLocation location){
		if(null == location){
			return;
		}
		// Reset on every call because only the single-thing branch fills extraText.
		extraText="";
        // Merged locations get an empty title, a tally subtitle and a list URL with every merged
        // oid joined by commas, for example oids a and b give location_oids=a,b.
        if ( location.hasMergedLocations()) {
            title = "";
            subtitle = location.tallyMergedLocations();
            urlString = String.format("nx://itemsAtLocation?location_oids=%s&map_oid=%s",
                    StringUtility.componentsJoinedByString(new ArrayList<String>(location.getMergedLocationOids()),","), 
                    _mapOid);
        } else {
	        // The text choice (hasManyThings) and the URL choice (shouldUseListUrl) are made
	        // independently, so a single thing can still open the list URL.
	        boolean hasManyThings = location.hasManyThings();
	        boolean shouldUseListUrl = location.shouldUseListUrl(); 
	        if (hasManyThings) {
	            title = location.getName();
	            subtitle = location.tallyThingsAtLocation();
	        } else {
	            title = location.getEntityName();
	            subtitle = location.getStartEndDate();		            
	            extraText=location.getName();
	        }
	        
	        if (shouldUseListUrl) {
	            urlString = String.format("nx://itemsAtLocation?location_oid=%s&map_oid=%s", location.getLocationOid(), _mapOid);
	        }
	        else{
	            // Otherwise the URL points at the detail page of the location's entity, built from
	            // its table name and oid.
	            urlString = NavigatorUrl.detailUrlWithTableNameAndOid(location.getEntityTableName(), location.getEntityOid());
	        }
        }
	}
	
}
