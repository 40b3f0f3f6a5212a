/*
 * The delegate depends only on these five calls, so any class that provides them can host its
 * drawing.
 */
package host;

import android.content.Context;

/**
 * The view that an arc drawing delegate (app.ui.arc) draws for: its context, size and redraw.
 */
public interface ViewHost {
    Context getViewContext();

    void postInvalidate();

    boolean isInEditMode();

    int getWidth();

    int getHeight();
}
