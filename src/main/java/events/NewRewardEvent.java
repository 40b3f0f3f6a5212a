/*
 * An immutable holder of the primitive business id, so subscribers always get a value for the
 * rewarded business.
 */
package events;

/**
 * Posted on the event bus when a synced transaction gave a new reward for a business.
 */
public class NewRewardEvent {
    private final long businessId;

    public NewRewardEvent(long businessId) {
        this.businessId = businessId;
    }

    public long getBusinessId() {
        return businessId;
    }
}
