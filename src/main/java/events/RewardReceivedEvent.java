/*
 * Unlike the other business events, the id is a boxed Long, so it may be null and subscribers must
 * check it.
 */
package events;

/**
 * Posted on the event bus when a scanned code gave a reward for a business.
 */
public class RewardReceivedEvent {
    private final Long businessId;

    public RewardReceivedEvent(Long businessId) {
        this.businessId = businessId;
    }

    public Long getBusinessId() {
        return businessId;
    }
}
