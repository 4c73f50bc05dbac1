/*
 * Binds a GuideCard onto a card layout. The header and footer titles take the card's header and
 * footer strings, and each section gets a visibility flag that is true only for a non-empty
 * string. The content area takes the card's four paddings, and a footer tap calls the card's
 * onFooterClick. setCard or setVariable marks dirty bit 0x1 and invalidateAll sets bit 0x2; both
 * request a rebind, and executeBindings later consumes the bits and updates the views.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import com.pelnenix.bearing.R;

public class GuideCardBaseBindingImpl extends GuideCardBaseBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.card_header_divider, 6);
        sViewsWithIds.put(R.id.card_footer_icon, 7);
    }
    /**
     * One listener with source id 1, reused for the life of the binding; taps come back to
     * _internalCallbackOnClick.
     */
    private final android.view.View.OnClickListener mCallback5;

    public GuideCardBaseBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private GuideCardBaseBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.support.v7.widget.CardView) bindings[0]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.TextView) bindings[5]
            , (android.widget.RelativeLayout) bindings[1]
            , (com.pelnenix.view.StyledView) bindings[6]
            , (android.widget.TextView) bindings[2]
            );
        // Only the six bound views have their tags cleared; the id-only views in slots 6 and 7 are
        // not touched.
        this.cardContainer.setTag(null);
        this.cardContent.setTag(null);
        this.cardFooter.setTag(null);
        this.cardFooterTitle.setTag(null);
        this.cardHeader.setTag(null);
        this.cardHeaderTitle.setTag(null);
        setRootTag(root);
        mCallback5 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        // Called last, once the callback exists, so the first pass sees bit 0x2 and both binds the
        // card and attaches the footer listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns instead of ORing: 0x2 alone is enough, since the 0x3 mask in
                // executeBindings covers it and it also attaches the listener.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Variable id 5 is the only one accepted; any other id returns false and changes nothing.
        if (5 == variableId) {
            setCard((com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setCard(com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard Card) {
        // Stored before the bit is set, so the pass that requestRebind schedules reads this card;
        // null is allowed.
        this.mCard = Card;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (local field count 0), so only setCard and
        // invalidateAll schedule rebinds.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the flags under the lock, so a setCard made during the update sets a
        // fresh bit and gets its own pass rather than being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard card = mCard;
        java.lang.String cardFooterJavaLangStringCardFooter = null;
        int cardGetPaddingRight = 0;
        java.lang.String cardHeaderJavaLangStringCardHeader = null;
        int cardGetPaddingBottom = 0;
        int cardGetPaddingLeft = 0;
        int cardGetPaddingTop = 0;
        boolean cardHeaderIsEmptyJavaLangStringCardHeaderInt0 = false;
        boolean cardFooterIsEmptyJavaLangStringCardFooterInt0 = false;
        boolean cardHeaderIsEmptyJavaLangStringCardHeaderInt01 = false;
        boolean cardFooterIsEmptyJavaLangStringCardFooterInt01 = false;

        if ((dirtyFlags & 0x3L) != 0) {



                // With a null card the strings stay null and the paddings stay 0;
                // TextUtils.isEmpty(null) is true, so both visibility flags end false. Example:
                // header "Welcome" and footer "" give header flag true and footer flag false.
                if (card != null) {
                    // read card.getPaddingRight()
                    cardGetPaddingRight = card.getPaddingRight();
                    // read card.getPaddingBottom()
                    cardGetPaddingBottom = card.getPaddingBottom();
                    // read card.getPaddingLeft()
                    cardGetPaddingLeft = card.getPaddingLeft();
                    // read card.getHeader()
                    cardHeaderJavaLangStringCardHeader = card.getHeader();
                    // read card.getPaddingTop()
                    cardGetPaddingTop = card.getPaddingTop();
                    // read card.getFooter()
                    cardFooterJavaLangStringCardFooter = card.getFooter();
                }


                // read TextUtils.isEmpty(card.getHeader())
                cardHeaderIsEmptyJavaLangStringCardHeaderInt0 = android.text.TextUtils.isEmpty(cardHeaderJavaLangStringCardHeader);
                // read TextUtils.isEmpty(card.getFooter())
                cardFooterIsEmptyJavaLangStringCardFooterInt0 = android.text.TextUtils.isEmpty(cardFooterJavaLangStringCardFooter);


                // read !TextUtils.isEmpty(card.getHeader())
                cardHeaderIsEmptyJavaLangStringCardHeaderInt01 = !cardHeaderIsEmptyJavaLangStringCardHeaderInt0;
                // read !TextUtils.isEmpty(card.getFooter())
                cardFooterIsEmptyJavaLangStringCardFooterInt01 = !cardFooterIsEmptyJavaLangStringCardFooterInt0;
        }

        if ((dirtyFlags & 0x3L) != 0) {

                com.pelnenix.bearing.client.util.BindingAdaptersKt.setViewPaddingLeft(this.cardContent, cardGetPaddingLeft);
                com.pelnenix.bearing.client.util.BindingAdaptersKt.setViewPaddingTop(this.cardContent, cardGetPaddingTop);
                com.pelnenix.bearing.client.util.BindingAdaptersKt.setViewPaddingRight(this.cardContent, cardGetPaddingRight);
                com.pelnenix.bearing.client.util.BindingAdaptersKt.setViewPaddingBottom(this.cardContent, cardGetPaddingBottom);
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setViewVisibility(this.cardFooter, cardFooterIsEmptyJavaLangStringCardFooterInt01);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.cardFooterTitle, cardFooterJavaLangStringCardFooter);
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setViewVisibility(this.cardHeader, cardHeaderIsEmptyJavaLangStringCardHeaderInt01);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.cardHeaderTitle, cardHeaderJavaLangStringCardHeader);
        }
        // Only a full invalidation attaches the listener; a setCard pass skips it, since the
        // listener reads mCard at tap time.
        if ((dirtyFlags & 0x2L) != 0) {

            this.cardFooter.setOnClickListener(mCallback5);
        }
    }
    /**
     * sourceId goes unchecked because this binding makes one callback. mCard is read at tap time,
     * so a null card makes the tap do nothing.
     */
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard card = mCard;
        // card != null
        boolean cardJavaLangObjectNull = false;



        cardJavaLangObjectNull = (card) != (null);
        if (cardJavaLangObjectNull) {



            card.onFooterClick(callbackArg_0);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
