package app.ui.arc;

/**
 * For views whose inner arc is inset from the outer bounds by an adjustable thickness.
 */
public interface ThicknessAdjustable {

    /**
     * Set the thickness, the inset of the inner arc from the bounds.
     *
     * @param progressWidth the thickness in pixels
     */
    void setThickness(int progressWidth);

    int getThickness();

}
