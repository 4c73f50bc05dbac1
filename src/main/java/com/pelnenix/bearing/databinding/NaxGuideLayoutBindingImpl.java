/*
 * Binds the guide home to a GuideViewModel through three observables: a loading flag, the card
 * list and the set of changed card positions. Each observable has a local field slot (0, 1 or 2),
 * and a change on it sets dirty bit 1<<slot via onFieldChange. setViewModel sets 0x8 and
 * invalidateAll sets 0x10. executeBindings clears the bits under lock. For each slot whose own
 * bit, or the model or invalidate bit, is set, it re-registers the observable and pushes its value
 * to the progress bar or the card list.
 */
package com.pelnenix.bearing.databinding;

import android.util.SparseIntArray;
import android.view.View;

public class NaxGuideLayoutBindingImpl extends NaxGuideLayoutBinding {

    private static final SparseIntArray sViewsWithIds;
    static {
        // These three views carry binding expressions only by id. mapBindings finds them through
        // this table and stores them at indexes 3 to 5.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.pelnenix.bearing.R.id.app_bar, 3);
        sViewsWithIds.put(com.pelnenix.bearing.R.id.app_bar_content, 4);
        sViewsWithIds.put(com.pelnenix.bearing.R.id.collapsing_toolbar, 5);
    }
    private final android.support.design.widget.CoordinatorLayout mboundView0;
    private long mDirtyFlags = 0xffffffffffffffffL;

    public NaxGuideLayoutBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }

    private NaxGuideLayoutBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 3 is the number of observable slots that updateRegistration fills in
        // executeBindings.
        super(bindingComponent, root, 3
            , (android.support.design.widget.AppBarLayout) bindings[3]
            , (android.widget.LinearLayout) bindings[4]
            , (android.support.design.widget.CollapsingToolbarLayout) bindings[5]
            , (android.support.v7.widget.RecyclerView) bindings[1]
            , (android.widget.ProgressBar) bindings[2]);
        this.guideCards.setTag(null);
        this.guideProgress.setTag(null);
        this.mboundView0 = (android.support.design.widget.CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces pending bits with 0x10, which all three masks include, so every observable
            // is re-registered and re-read.
            mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (52 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(52);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        synchronized (this) {
            // Maps an observable's slot to its bit: slot 0 (loading) gives 0x1, slot 1 (cards)
            // 0x2, slot 2 (changed positions) 0x4. Returning true makes the base class schedule a
            // rebind.
            mDirtyFlags |= 1L << localFieldId;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel viewModel = mViewModel;
        // All three observables are read up front. With a null model each is null, and the views
        // receive false or null.
        android.databinding.ObservableBoolean loading = viewModel != null ? viewModel.getLoading() : null;
        android.databinding.ObservableField<?> cards = viewModel != null ? viewModel.getCards() : null;
        android.databinding.ObservableField<java.util.Set<Integer>> changed = viewModel != null ? viewModel.getCardChangedPositions() : null;
        // 0x19 is 0x10, 0x8 and 0x1. For example, a loading change gives flags 0x1, which matches
        // only this mask and leaves the card list untouched.
        if ((dirtyFlags & 0x19L) != 0) {
            // updateRegistration moves slot 0's listener to the current loading observable, so
            // after the view model is replaced, changes on the old one stop arriving.
            updateRegistration(0, loading);
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setViewVisibility(this.guideProgress, loading != null && loading.get());
        }
        if ((dirtyFlags & 0x1aL) != 0) {
            updateRegistration(1, cards);
            // The card list is passed as an unchecked List. A null model or an empty field passes
            // null.
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setRecyclerViewData(this.guideCards, cards != null ? (java.util.List<?>) cards.get() : null);
        }
        if ((dirtyFlags & 0x1cL) != 0) {
            updateRegistration(2, changed);
            // Changed positions have their own bit, so a change to only this field (flags 0x4)
            // updates them without calling setRecyclerViewData again.
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setRecyclerViewChangedPositions(this.guideCards, changed != null ? changed.get() : null);
        }
    }
}
