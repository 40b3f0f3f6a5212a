package events;

/**
 * Posted on the event bus when a card's stamps or points changed; card screens reload the card.
 */
public class PointsChangedEvent {
}
