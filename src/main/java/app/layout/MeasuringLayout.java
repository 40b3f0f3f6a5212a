/*
 * Measures the widgets this helper references through its parent container's measurer, and keeps
 * its own padding and size values. measureChildren walks the referenced widgets and measures each
 * eligible one as wrap-content against its current size, then writes the result back. measureChild
 * does the same for one widget, using behaviours the caller picks. Both fill one shared
 * BasicMeasure.Measure holder before each measurer call. Padding is stored per side plus start and
 * end, and resolvePaddingDirection maps start and end onto resolved left and right values for a
 * text direction.
 */
package app.layout;

import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.core.widgets.Guideline;
import androidx.constraintlayout.core.widgets.HelperWidget;
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure;

public class MeasuringLayout extends HelperWidget {


    /**
     * Raw padding values as the setters give them; getPaddingLeft and getPaddingTop return these
     * directly, without any direction applied.
     */
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;
    private int paddingStart = 0;
    private int paddingEnd = 0;
    /**
     * Left and right padding after direction is applied. setPaddingLeft, setPaddingRight and
     * setPaddingStart write these directly, and resolvePaddingDirection overwrites them when start
     * or end padding is positive.
     */
    private int resolvedPaddingLeft = 0;
    private int resolvedPaddingRight = 0;

    private boolean dirty = false;

    /**
     * One holder reused by every measure call in this class: inputs are written, the measurer
     * fills the measured fields, and those are copied onto the widget before the next call
     * overwrites them.
     */
    protected BasicMeasure.Measure measureHolder = new BasicMeasure.Measure();

    private int width = 0;
    private int height = 0;

    /**
     * Cached by measureChild after the first lookup through the parent; measureChildren looks the
     * measurer up again each time and never reads this field.
     */
    BasicMeasure.Measurer measurer = null;

    /**
     * Does nothing when both start and end are 0, so the resolved values keep whatever
     * setPaddingLeft or setPaddingRight stored. Example: start 8 and end 4 give left 4 and right 8
     * for right-to-left, or left 8 and right 4 otherwise.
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
     * Walks the first mWidgetsCount entries of mWidgets and skips null slots, so mWidgetsCount must
     * not exceed the array length.
     */
    public void invalidateChildren() {
        for(int i = 0; i < mWidgetsCount; i++) {
            ConstraintWidget widget = mWidgets[i];
            if(widget != null) {
                // Flags the widget as handled by a virtual layout; updateConstraints runs this
                // pass each time it is called.
                widget.setInVirtualLayout(true);
            }
        }
    }

    /**
     * Measures one widget with the given behaviours and sizes, then copies the measured width,
     * height, baseline flag and baseline distance onto it. The parent must be a
     * ConstraintWidgetContainer or the cast throws.
     */
    protected void measureChild(ConstraintWidget widget,
                                ConstraintWidget.DimensionBehaviour widthBehaviour,
                                int width, ConstraintWidget.DimensionBehaviour heightBehaviour,
                                int height) {
        // helper to perform referenced widget measures.
        while(measurer == null && getParent() != null) {
            measurer = ((ConstraintWidgetContainer) getParent()).getMeasurer();
        }
        measureHolder.horizontalBehavior = widthBehaviour;
        measureHolder.verticalBehavior = heightBehaviour;
        measureHolder.horizontalDimension = width;
        measureHolder.verticalDimension = height;
        measurer.measure(widget, measureHolder);
        // Results are copied out at once, because the next measure through the shared
        // measureHolder replaces them.
        widget.setWidth(measureHolder.measuredWidth);
        widget.setHeight(measureHolder.measuredHeight);
        widget.setHasBaseline(measureHolder.measuredHasBaseline);
        widget.setBaselineDistance(measureHolder.measuredBaseline);
    }

    /**
     * Returns false without touching any widget when there is no parent or the parent has no
     * measurer; otherwise it measures every eligible child and returns true. The parent must be a
     * ConstraintWidgetContainer for the cast to succeed.
     */
    protected boolean measureChildren() {
        ConstraintWidget parent = mParent;
        // This local shadows the field, so each call asks the parent afresh and leaves the cached
        // measurer unchanged.
        BasicMeasure.Measurer measurer = null;
        if(parent != null) {
            measurer = ((ConstraintWidgetContainer) parent).getMeasurer();
        }
        if(measurer == null) {
            return false;
        }
        for(int i = 0; i < mWidgetsCount; i++) {
            ConstraintWidget widget = mWidgets[i];
            if(widget == null) {
                continue;
            }
            // Guidelines are never measured by this loop.
            if(widget instanceof Guideline) {
                continue;
            }
            ConstraintWidget.DimensionBehaviour horizontalBehavior = widget.getDimensionBehaviour(0);
            ConstraintWidget.DimensionBehaviour verticalBehavior = widget.getDimensionBehaviour(1);
            // A child that is MATCH_CONSTRAINT on both axes, with neither default equal to 1
            // (WRAP), is skipped.
            boolean skip =
                    (horizontalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) &&
                    (widget.mMatchConstraintDefaultWidth != 1) &&
                    (verticalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT)
                    && (widget.mMatchConstraintDefaultHeight != 1);
            if(skip) {
                continue;
            }
            // A child not skipped above has its match-constraint axes measured as wrap-content.
            // Example: horizontal MATCH_CONSTRAINT with default 1 and vertical FIXED is measured
            // as WRAP_CONTENT by FIXED.
            if(horizontalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                horizontalBehavior = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
            }
            if(verticalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                verticalBehavior = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
            }
            this.measureHolder.horizontalBehavior = horizontalBehavior;
            this.measureHolder.verticalBehavior = verticalBehavior;
            // The current width and height are passed as the sizes to measure against.
            this.measureHolder.horizontalDimension = widget.getWidth();
            this.measureHolder.verticalDimension = widget.getHeight();
            measurer.measure(widget, this.measureHolder);
            widget.setWidth(this.measureHolder.measuredWidth);
            widget.setHeight(this.measureHolder.measuredHeight);
            widget.setBaselineDistance(this.measureHolder.measuredBaseline);
        }
        return true;
    }

    /**
     * Stores the values that getWidth and getHeight report; no child is resized.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Sets all six raw values but leaves the resolved left and right as they were; a later
     * resolvePaddingDirection call carries a positive value into them.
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
        this.resolvedPaddingRight = padding;
    }

    public void setPaddingBottom(int padding) {
        this.paddingBottom = padding;
    }

    public void setPaddingStart(int padding) {
        this.paddingStart = padding;
        this.resolvedPaddingLeft = padding;
        this.resolvedPaddingRight = padding;
    }

    public void setPaddingLeft(int padding) {
        this.paddingLeft = padding;
        this.resolvedPaddingLeft = padding;
    }

    /**
     * Called when the container updates constraints; here it only flags the referenced widgets and
     * adds no constraints of its own.
     */
    @Override
    public void updateConstraints(ConstraintWidgetContainer layout) {
        invalidateChildren();
    }

    public void setBounds(int left, int top, int right, int bottom) {

    }

    /**
     * Returns the height last given to setSize, or 0 before any call, not a measured value.
     */
    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    /**
     * Holds whatever the last of setPaddingLeft, setPaddingStart or resolvePaddingDirection
     * stored.
     */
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

    /**
     * Starts false, and only setDirty changes it.
     */
    public boolean isDirty() {
        return dirty;
    }

    protected void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setPaddingTop(int padding) {
        this.paddingTop = padding;
    }

    /**
     * Changes only the raw end value; the resolved left and right follow it only after
     * resolvePaddingDirection.
     */
    public void setPaddingEnd(int padding) {
        this.paddingEnd = padding;
    }
}
