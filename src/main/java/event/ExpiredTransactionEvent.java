/*
 * An immutable carrier of the business id, for subscribers that react to an expired points upload.
 */
package event;

/**
 * Posted by the sync when an uploaded points transaction has expired.
 */
public class ExpiredTransactionEvent {
    private final long businessId;

    public ExpiredTransactionEvent(long businessId) {
        this.businessId = businessId;
    }

    public long getBusinessId() {
        return businessId;
    }
}
