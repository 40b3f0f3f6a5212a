package app.ui.arc;

/**
 * The sweep arc have direction option:
 * clockwise or counterclockwise.
 */
public interface DirectionalArc {

    /**
     * Set the direction either clockwise or counterclockwise
     *
     * @param direction 0 (clockwise) or 1 (counterclockwise)
     */
    void setDirection(int direction);

    /**
     * @return the current direction, clockwise or counterclockwise
     */
    int getDirection();

}
