/*
 * Carries the card's reference string, unchecked and so possibly null, which subscribers use to
 * find the changed card.
 */
package events;

/**
 * Posted on the event bus when a card's rewards, vouchers or membership state changed.
 */
public class BusinessChangedEvent {
    private final String reference;

    public BusinessChangedEvent(String reference) {
        this.reference = reference;
    }

    public String getReference() {
        return reference;
    }
}
