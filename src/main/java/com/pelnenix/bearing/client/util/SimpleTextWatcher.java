package com.pelnenix.bearing.client.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A {@link TextWatcher} that only reports the new text, once it has changed.
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    /**
     * @param text the whole text after the change
     */
    public abstract void onTextChanged(String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        onTextChanged(s.toString());
    }
}
