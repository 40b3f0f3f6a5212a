package events;

/**
 * Posted on the event bus when the stored user location changed; the wallet re-sorts by distance.
 */
public class DataChangedEvent {
}
