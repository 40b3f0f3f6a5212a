/*
 * Carries an untyped, possibly null object that subscribers must cast themselves; the constructor
 * checks nothing.
 */
package event;

/**
 * Posted by the sync when stamp calibrations were saved.
 */
public class StampChangedEvent {
    private final Object data;

    public StampChangedEvent(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
