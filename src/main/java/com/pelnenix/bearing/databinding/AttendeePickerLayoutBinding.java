/*
 * Gives code a typed way to reach the attendee picker layout. It is a ViewDataBinding subclass
 * that exposes five views as public final fields, so callers use them without looking views up by
 * id.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.pelnenix.bearing.client.view.FlowLayout;
import com.pelnenix.view.EmptyRecyclerView;
import com.pelnenix.view.StyledImageView;

public abstract class AttendeePickerLayoutBinding extends android.databinding.ViewDataBinding {
    public final FlowLayout attendeesField;
    public final ProgressBar progressIndicator;
    public final EmptyRecyclerView recyclerList;
    public final EditText searchField;
    public final StyledImageView searchIcon;
  protected AttendeePickerLayoutBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , FlowLayout attendeesField
        , ProgressBar progressIndicator
        , EmptyRecyclerView recyclerList
        , EditText searchField
        , StyledImageView searchIcon
        ) {
    // The base constructor must run before any field is stored. A subclass passes in the views it
    // has already found in the inflated tree.
    super(_bindingComponent, _root, _localFieldCount);
    this.attendeesField = attendeesField;
    this.progressIndicator = progressIndicator;
    this.recyclerList = recyclerList;
    this.searchField = searchField;
    this.searchIcon = searchIcon;
  }
}
