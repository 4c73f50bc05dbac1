/*
 * Holds a SpeakerViewModel and five views of a horizontal person entry: the image, the outer
 * horizontal layout, the inner text layout, and the title and subtext texts. Subclasses find the
 * views, pass them to the constructor and bind the model into them. The constructor hands the
 * local field count to ViewDataBinding and stores each view in a public final field.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.SpeakerViewModel;
import com.pelnenix.view.StyledTextView;

public abstract class GuideCardPersonBaseBinding extends android.databinding.ViewDataBinding {
    protected SpeakerViewModel mViewModel;
    public final ImageView personImage;
    public final LinearLayout personLayoutHorizontal;
    public final StyledTextView personSubtext;
    public final LinearLayout personTextLayout;
    public final StyledTextView personTitle;
    protected GuideCardPersonBaseBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
        , ImageView personImage
        , LinearLayout personLayoutHorizontal
        , StyledTextView personSubtext
        , LinearLayout personTextLayout
        , StyledTextView personTitle
        ) {
        super(bindingComponent, root, localFieldCount);
        this.personImage = personImage;
        this.personLayoutHorizontal = personLayoutHorizontal;
        this.personSubtext = personSubtext;
        this.personTextLayout = personTextLayout;
        this.personTitle = personTitle;
    }
}
