/*
 * Carries a message string for the sign-out that follows; nothing checks it, so it may be null.
 */
package events;

/**
 * Posted on the event bus when the signed-in user is lost or rejected; Home signs out.
 */
public class SessionTimeoutEvent {
    private final String message;

    public SessionTimeoutEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
