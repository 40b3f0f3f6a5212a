/*
 * Carries an untyped, possibly null object; subscribers cast it themselves, and nothing checks it.
 */
package event;

/**
 * Posted by the sync when stores were saved.
 */
public class StoreChangedEvent {
    private final Object data;

    public StoreChangedEvent(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
