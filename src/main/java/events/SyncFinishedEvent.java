package events;

/**
 * Posted on the event bus when the memberships sync has finished.
 */
public class SyncFinishedEvent {
}
