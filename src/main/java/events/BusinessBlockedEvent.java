/*
 * An immutable holder of the primitive business id, so it can never be null, for the
 * blocked-business notice.
 */
package events;

/**
 * Notice for a card: the business is blocked.
 */
public class BusinessBlockedEvent {
    private final long businessId;

    public BusinessBlockedEvent(long businessId) {
        this.businessId = businessId;
    }

    public long getBusinessId() {
        return businessId;
    }
}
