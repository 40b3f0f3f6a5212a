/*
 * An immutable holder of the primitive business id, for subscribers that tell the user to wait
 * before the next stamp.
 */
package events;

/**
 * Notice for a stamp card: the stamp frequency of the business does not allow another stamp yet.
 */
public class StampFrequencyEvent {
    private final long businessId;

    public StampFrequencyEvent(long businessId) {
        this.businessId = businessId;
    }

    public long getBusinessId() {
        return businessId;
    }
}
