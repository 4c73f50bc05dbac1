package com.pelnenix.view.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.IThemedResources;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.LayerDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.processor.StateListDrawableProcessor;
import com.pelnenix.view.IThemeable;
import com.pelnenix.view.StyledLinearLayout;

public class StyleManager {

    /**
     * Refreshes any color values of the given view
     * @param view The view to refresh
     */
    public static void refreshColorValues(final View view) {
        // Each group is invalidated and then recursed into. Non-group leaves are not invalidated
        // here.
        if (view instanceof ViewGroup) {
            view.invalidate();

            final ViewGroup group = (ViewGroup) view;
            final int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                refreshColorValues(group.getChildAt(i));
            }
        }

        // refreshThemeValues is posted to the view's queue, so it runs after the whole walk has
        // finished, in visiting order.
        if (view instanceof IThemeable) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    ((IThemeable) view).refreshThemeValues();
                }
            });
        }
    }

    /**
     * configuration maps styleable attribute indices to style keys. The result maps each style key
     * to the resource id set in XML, and unset attributes are left out. It returns null when
     * context or attributes are null, or in edit mode. requester must be non-null.
     */
    public static SparseArray<Integer> initializeStyle(Context context, TypedArray styledAttributes, View requester, SparseArray<Integer> configuration) {

        SparseArray<Integer> styleSet = null;
        if (context != null && styledAttributes != null && !requester.isInEditMode()) {
            styleSet = new SparseArray<>();
            for( int configIndex = 0; configIndex < configuration.size(); configIndex++ ) {
                int attributeKey = configuration.keyAt(configIndex);
                // -1 marks the attribute as not set.
                int attrResource = styledAttributes.getResourceId(attributeKey, -1);

                if (attrResource != -1) {
                    styleSet.put( configuration.get(attributeKey), attrResource );
                }
            }

            // Recycled here only, so callers must not touch the TypedArray after a non-null
            // result.
            styledAttributes.recycle();
        }

        return styleSet;
    }

    public static void refreshBackgroundForView(View requester, SparseArray<Integer> styleSet) {
        if (requester == null || styleSet == null || requester.isInEditMode()) {
            return;
        }

        // A highlightable StyledLinearLayout gets a state list and returns, skipping the gradient
        // and plain-color paths below.
        if (styleSet.get(StyleConstants.BACKGROUND) != null) {
            if (requester instanceof StyledLinearLayout && ((StyledLinearLayout) requester).getHighlightable()) {
                requester.setBackground(generateHighlightStateList(
                        styleSet.get(StyleConstants.BACKGROUND),
                        requester.getResources()));
                return;
            }

            int backgroundColor = requester.getResources().getColor( styleSet.get(StyleConstants.BACKGROUND));
            // check to ensure we have a gradient before we try to set a color
            Drawable background = requester.getBackground();
            // Setting the color on an existing GradientDrawable keeps its shape and corners. Any
            // other background is replaced by a plain color.
            if(background != null && background instanceof GradientDrawable) {
                ((GradientDrawable) background).setColor(backgroundColor);
            } else {
                requester.setBackgroundColor(backgroundColor);
            }
        }
    }

    /**
     * backgroundColor is a color resource id, not a color value. StateListDrawable uses the first
     * matching entry, so the empty state set must stay last as the fallback.
     */
    public static Drawable generateHighlightStateList(int backgroundColor, Resources resources) {
        StateListDrawable drawable = new StateListDrawable();

        ColorDrawable background = new ColorDrawable(resources.getColor(backgroundColor));
        ColorDrawable basic = new ColorDrawable(resources.getColor(R.color.button_highlight));
        drawable.addState(new int[]{android.R.attr.state_selected}, basic);
        drawable.addState(new int[]{android.R.attr.state_pressed}, basic);
        drawable.addState(new int[]{android.R.attr.state_focused}, basic);
        drawable.addState(new int[]{}, background);

        return drawable;
    }

    /**
     * Loads various theme values and applies them to the IThemeable if needed
     * @param requester the view to theme
     * @param styleSet the configuration for the views to theme
     */
    public static void loadTheme(View requester, SparseArray<Integer> styleSet) {

        // Backgrounds are applied only to ViewGroups. The image applies to any IThemeable.
        if (requester instanceof ViewGroup) {
            refreshBackgroundForView(requester, styleSet);
        }

        if (styleSet != null && styleSet.get(StyleConstants.IMAGE_KEY) != null && requester instanceof IThemeable) {
            ((IThemeable) requester).setThemedImage(getImage(StyleConstants.IMAGE_KEY, requester, styleSet));
        }
    }

    /**
     * Fetches the image specified by the ths attribute value and returns the image as a {@link Drawable}.
     * @param attribute the attribute key to fetch
     * @param requester the view that will use this image
     * @param styleSet the configuration for the attributes for the image
     * @return A drawable containing to image specified by the key, null if no image could be found.
     */
    public static Drawable getImage(int attribute, View requester, SparseArray<Integer> styleSet) {
        Drawable imageDrawable = null;

        if( (styleSet != null && styleSet.get(attribute) != null) && requester != null && requester.getResources() instanceof IThemedResources) {

            // fetch the image
            IThemedResources resources = (IThemedResources)requester.getResources();

            ILoadable loadable = resources.getLoadable( styleSet.get(attribute));

            // A loadable that exists is preferred. Otherwise the resource id is loaded directly
            // with the requester.
            if (loadable != null && loadable.exists()) {
                imageDrawable = resources.getDrawable( loadable, null);
            } else {
                // Just load this resource now
                imageDrawable = resources.getDrawable( styleSet.get(attribute), requester);
            }
        }
        return imageDrawable;
    }

    /**
     * Returns null when styleSet is null, when neither state id is set, when the resources are not
     * IThemedResources, or when requester is not IThemeable.
     */
    public static Drawable loadThemedStates(View requester, SparseArray<Integer> styleSet) {
        // invalid configuration
        if( styleSet == null ) {
            return null;
        }

        Drawable result = null;
        Integer selectedID = styleSet.get(StyleConstants.STATE_SELECTED);
        Integer unSelectedID = styleSet.get(StyleConstants.STATE_UNSELECTED);

        if( ( selectedID != null || unSelectedID != null ) &&
            requester != null &&
            requester.getResources() instanceof IThemedResources ) {

            // fetch the image
            IThemedResources resources = (IThemedResources)requester.getResources();

            ILoadable selected = selectedID != null ? resources.getLoadable( selectedID ) : null;
            ILoadable unselected =  resources.getLoadable(unSelectedID);
            if (unselected == null) {
                // Make a res loadable to use the fetched drawable
                unselected = new ResLoadable( unSelectedID );
            }

            if( requester instanceof IThemeable ) {
                StateListDrawableProcessor processor = new StateListDrawableProcessor();
                // Order is unselected, then selected. selected may be null when no selected id was
                // configured.
                result = resources.getDrawable( new ILoadable[] {unselected, selected}, requester, processor );
            }

        }

        return result;
    }

    /**
     * styleSet must not be null; it is read before any check.
     */
    public static Drawable loadThemedRatingBar(View requester, SparseArray<Integer> styleSet, boolean useDrawableProgress) {
            
        Integer backgroundID = styleSet.get(StyleConstants.DRAWABLE_BACKGROUND);
        Integer progressID = styleSet.get(useDrawableProgress ? StyleConstants.DRAWABLE_PROGRESS : StyleConstants.DRAWABLE_AVERAGE_PROGRESS);

        if( ( backgroundID != null || progressID != null ) &&
                requester != null &&
                requester.getResources() instanceof IThemedResources ) {
            
            // fetch the image
            IThemedResources resources = (IThemedResources)requester.getResources();

            // Slot 0 is the background and slot 1 the progress. An unconfigured id leaves its slot
            // null.
            ILoadable[] loadables = new ILoadable[2];

            if( backgroundID != null ) {
                loadables[0] = resources.getLoadable( backgroundID );
            }
            if( progressID != null ) {
                loadables[1] = resources.getLoadable(progressID);
            }

            Drawable result = null;
            if( requester instanceof IThemeable ) {
                LayerDrawableProcessor processor = new LayerDrawableProcessor();
                result = resources.getDrawable( loadables , requester, processor );
            }

            return result;

        }

        return null;

    }
    
    /**
     * Apply a alpha value (transparency) to a color.  (ex: making a color semi transparent or fully transparent
     * 
     * @param baseColor the color
     * @param alpha the alpha value between 0 and 1
     * @return the int value of the color with the desired alpha transparency
     */
    public static int applyAlpha( int baseColor, float alpha ) {
        // Alpha is clamped to 0..1, and any alpha already in baseColor is discarded. Example: 0.5
        // gives round(127.5) = 128.
        if( alpha > 1 ) {
            alpha = 1;
        }
        if( alpha < 0 ) {
            alpha = 0;
        }
        
        // Recover the rgb values
        int r = Color.red( baseColor );
        int g = Color.green( baseColor );
        int b = Color.blue( baseColor );
        
        // alpha values are actually converted to a byte with a range of 0 - 255
        int alphaByte = Math.round( alpha * 255f );
        
        // rebuild and return the integer color value with the new alpha
        return Color.argb(  alphaByte, r, g, b);
    }
}
