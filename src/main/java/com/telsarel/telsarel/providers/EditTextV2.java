/*
 * Edit text that clears its focus when the back key is released, so dismissing the soft keyboard
 * also unfocuses the field.
 */
package com.telsarel.telsarel.providers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

public class EditTextV2 extends androidx.appcompat.widget.AppCompatEditText {
    public EditTextV2(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextV2(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // This runs before the input method sees the key, and the event still goes on to super, so
        // the keyboard closes as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            this.clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
