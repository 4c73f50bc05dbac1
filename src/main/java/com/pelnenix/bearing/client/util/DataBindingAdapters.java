/*
 * Static helpers that put a bitmap, an enabled flag, or a background or text colour onto a view
 * through one call. The StyledMaterialButton colour overloads cast to TextView and delegate. Every
 * colour argument is a colour resource id, resolved through the view's own Context.
 */
package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.view.StyledMaterialButton;

public class DataBindingAdapters {
    public static void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public static void setButtonEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
    }

    public static void setTextViewBackgroundColor(StyledMaterialButton button, int color) {
        setTextViewBackgroundColor(((TextView)button), color);
    }

    public static void setTextViewBackgroundColor(TextView textView, int color) {
        Context context = textView.getContext();
        // With no Context the resource id can't be resolved, so the view is left unchanged rather
        // than throwing.
        if(context == null) {
            return;
        }
        textView.setBackgroundColor(context.getResources().getColor(color)  );
    }

    public static void setTextViewTextColor(StyledMaterialButton button, int color) {
        setTextViewTextColor(((TextView)button), color);
    }

    public static void setTextViewTextColor(TextView textView, int color) {
        Context context = textView.getContext();
        if(context == null) {
            return;
        }
        textView.setTextColor(context.getResources().getColor(color)  );
    }

}
