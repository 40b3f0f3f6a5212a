/*
 * An immutable holder of the primitive business id, for subscribers that show the maximum-stamps
 * notice for that card.
 */
package events;

/**
 * Notice for a stamp card: the card has reached its maximum number of stamps.
 */
public class MaxStampsEvent {
    private final long businessId;

    public MaxStampsEvent(long businessId) {
        this.businessId = businessId;
    }

    public long getBusinessId() {
        return businessId;
    }
}
