package events;

/**
 * Posted on the event bus when the memberships sync starts for the signed-in user.
 */
public class LoginStateEvent {
}
