package events;

/**
 * Posted on the event bus when the messages tab is opened; the messages list marks them as seen.
 */
public class MessagesOpenedEvent {
}
