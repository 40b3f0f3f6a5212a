/*
 * An immutable carrier of the business id, for subscribers that react to an expired stamp upload.
 */
package event;

/**
 * Posted by the sync when an uploaded stamp transaction has expired.
 */
public class ExpiredStampEvent {
    private final long businessId;

    public ExpiredStampEvent(long businessId) {
        this.businessId = businessId;
    }

    public long getBusinessId() {
        return businessId;
    }
}
