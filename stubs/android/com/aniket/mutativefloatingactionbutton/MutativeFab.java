/*
 * Stand-in for MutativeFab (com.aniket.mutativefloatingactionbutton, not served): a floating
 * action button (Material's FloatingActionButton) used from layouts; the app calls only the
 * View members it inherits (visibility, click listener).
 */
package com.aniket.mutativefloatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MutativeFab extends FloatingActionButton {
    public MutativeFab(Context context) {
        super(context);
    }

    public MutativeFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MutativeFab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
