package app.layout;

import app.layout.e_2;
import app.layout.f_2;
import app.layout.h_2;
import app.layout.j_2;
import v.b_2.a_2;
import v.b_2.b_3;

/**
 * Layout widget that measures its children through a measurer obtained from its parent and keeps
 * its own size and padding values.
 */
public class MeasuringLayout extends j_2 {


    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;
    private int paddingStart = 0;
    private int paddingEnd = 0;
    private int resolvedPaddingLeft = 0;
    private int resolvedPaddingRight = 0;

    private boolean dirty = false;

    protected a_2 measureHolder = new a_2();

    private int width = 0;
    private int height = 0;

    b_3 measurer = null;

    /**
     * Only overrides the resolved sides when start or end padding is positive; with both at zero
     * the resolved left and right values stay as they were.
     */
    public void resolvePaddingDirection(boolean rtl) {
        if(paddingStart > 0 || paddingEnd > 0) {
            if(rtl) {
                this.resolvedPaddingLeft = paddingEnd;
                this.resolvedPaddingRight = paddingStart;
            } else {
                this.resolvedPaddingLeft = paddingStart;
                this.resolvedPaddingRight = paddingEnd;
            }
        }
    }

    /**
     * Walks the first O0 entries of N0 and skips null slots, so O0 must not exceed the array
     * length.
     */
    public void invalidateChildren() {
        for(int i = 0; i < O0; i++) {
            e_2 widget = N0[i];
            if(widget != null) {
                widget.I0(true);
            }
        }
    }

    /**
     * Fills the shared measureHolder, measures one widget and copies the results back onto it.
     */
    protected void measureChild(e_2 widget, e_2.b_2 widthBehaviour,
                                int width, e_2.b_2 heightBehaviour,
                                int height) {
        // helper to perform referenced widget measures.
        while(measurer == null && L() != null) {
            measurer = ((f_2) L()).v1();
        }
        measureHolder.a = widthBehaviour;
        measureHolder.b = heightBehaviour;
        measureHolder.c = width;
        measureHolder.d = height;
        // The results are read back from the same holder, so the holder must not be reused between
        // this call and the setters below.
        measurer.b(widget, measureHolder);
        widget.Y0(measureHolder.e);
        widget.z0(measureHolder.f);
        widget.y0(measureHolder.h);
        widget.o0(measureHolder.g);
    }

    /**
     * Returns false without measuring anything when there is no parent or the parent supplies no
     * measurer.
     */
    protected boolean measureChildren() {
        e_2 parent = V;
        // This local measurer shadows the field, so the field is left unchanged here.
        b_3 measurer = null;
        if(parent != null) {
            measurer = ((f_2) parent).v1();
        }
        if(measurer == null) {
            return false;
        }
        for(int i = 0; i < O0; i++) {
            e_2 widget = N0[i];
            if(widget == null) {
                continue;
            }
            // Children of type h_2 are never measured by this loop.
            if(widget instanceof h_2) {
                continue;
            }
            e_2.b_2 horizontalBehavior = widget.v(0);
            e_2.b_2 verticalBehavior = widget.v(1);
            // A child that is MATCH_CONSTRAINT on both axes, with neither p nor q equal to 1, is
            // skipped.
            boolean skip = (horizontalBehavior == e_2.b_2.MATCH_CONSTRAINT) &&
                    (widget.p != 1) && (verticalBehavior == e_2.b_2.MATCH_CONSTRAINT)
                    && (widget.q != 1);
            if(skip) {
                continue;
            }
            // A MATCH_CONSTRAINT axis that is still measured here is measured as WRAP_CONTENT.
            if(horizontalBehavior == e_2.b_2.MATCH_CONSTRAINT) {
                horizontalBehavior = e_2.b_2.WRAP_CONTENT;
            }
            if(verticalBehavior == e_2.b_2.MATCH_CONSTRAINT) {
                verticalBehavior = e_2.b_2.WRAP_CONTENT;
            }
            this.measureHolder.a = horizontalBehavior;
            this.measureHolder.b = verticalBehavior;
            // The current U() and y() values are passed as the sizes to measure against.
            this.measureHolder.c = widget.U();
            this.measureHolder.d = widget.y();
            measurer.b(widget, this.measureHolder);
            widget.Y0(this.measureHolder.e);
            widget.z0(this.measureHolder.f);
            widget.o0(this.measureHolder.g);
        }
        return true;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Sets all six padding sides, but not the resolved left and right values.
     */
    public void setPadding(int padding) {
        this.paddingLeft = padding;
        this.paddingTop = padding;
        this.paddingRight = padding;
        this.paddingBottom = padding;
        this.paddingStart = padding;
        this.paddingEnd  = padding;
    }

    public void setPaddingRight(int padding) {
        this.paddingRight = padding;
        this.resolvedPaddingLeft = padding;
    }

    public void setPaddingBottom(int padding) {
        this.paddingBottom = padding;
        this.resolvedPaddingRight = padding;
    }

    public void setPaddingStart(int padding) {
        this.paddingStart = padding;
        this.resolvedPaddingLeft = padding;
        this.resolvedPaddingRight = padding;
    }

    public void setPaddingLeft(int padding) {
        this.paddingLeft = padding;
    }

    @Override
    public void c(f_2 layout) {
        invalidateChildren();
    }

    public void setBounds(int left, int top, int right, int bottom) {

    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getResolvedPaddingLeft() {
        return resolvedPaddingLeft;
    }

    public int getResolvedPaddingRight() {
        return resolvedPaddingRight;
    }

    /**
     * Return the  left padding
     *
     * @return the left padding
     */
    public int getPaddingLeft() {
        return paddingLeft;
    }

    public boolean isDirty() {
        return dirty;
    }

    protected void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setPaddingTop(int padding) {
        this.paddingTop = padding;
    }

    public void setPaddingEnd(int padding) {
        this.paddingEnd = padding;
    }
}
