/*
 * Declares the binding for the base guide card layout, holding the card container, its content
 * area, a header with title and divider, and a footer with icon and title as final view fields,
 * plus the bound GuideCard. The two static inflate methods are the entry points. The
 * three-argument form fills in the default binding component and delegates to the four-argument
 * form. That form inflates the guide_card_base layout through DataBindingUtil and returns the
 * result typed as this class.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard;
import com.pelnenix.view.StyledView;

public abstract class GuideCardBaseBinding extends ViewDataBinding {
  @NonNull
  public final CardView cardContainer;
  @NonNull
  public final LinearLayout cardContent;
  @NonNull
  public final RelativeLayout cardFooter;
  @NonNull
  public final ImageView cardFooterIcon;
  @NonNull
  public final TextView cardFooterTitle;
  @NonNull
  public final RelativeLayout cardHeader;
  @NonNull
  public final StyledView cardHeaderDivider;
  @NonNull
  public final TextView cardHeaderTitle;
  @Bindable
  protected GuideCard mCard;
  
  protected GuideCardBaseBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      CardView cardContainer, LinearLayout cardContent, RelativeLayout cardFooter,
      ImageView cardFooterIcon, TextView cardFooterTitle, RelativeLayout cardHeader,
      StyledView cardHeaderDivider, TextView cardHeaderTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cardContainer = cardContainer;
    this.cardContent = cardContent;
    this.cardFooter = cardFooter;
    this.cardFooterIcon = cardFooterIcon;
    this.cardFooterTitle = cardFooterTitle;
    this.cardHeader = cardHeader;
    this.cardHeaderDivider = cardHeaderDivider;
    this.cardHeaderTitle = cardHeaderTitle;
  }
  @NonNull
  public static GuideCardBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // DataBindingUtil.getDefaultComponent returns null when no default component has been set,
    // which the @Nullable parameter of the other overload accepts.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static GuideCardBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable DataBindingComponent bindingComponent) {
    // The layout id is fixed to guide_card_base, so this class and that layout must stay paired;
    // root and attachToRoot keep their usual LayoutInflater meaning.
    return android.databinding.DataBindingUtil.<GuideCardBaseBinding>inflate(inflater, com.pelnenix.bearing.R.layout.guide_card_base, root, attachToRoot, bindingComponent);
  }
}
