/*
 * Carries an untyped, possibly null payload; the constructor checks nothing, and subscribers cast
 * it as they need.
 */
package events;

/**
 * Posted on the event bus when memberships were saved or updated; the wallet reloads.
 */
public class MembershipChangedEvent {
    private final Object data;

    public MembershipChangedEvent(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
