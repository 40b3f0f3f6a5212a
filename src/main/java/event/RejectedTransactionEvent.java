/*
 * An immutable carrier of the business id, for subscribers that react to a rejected transaction
 * upload.
 */
package event;

/**
 * Posted by the sync when an uploaded transaction is rejected.
 */
public class RejectedTransactionEvent {
    private final long businessId;

    public RejectedTransactionEvent(long businessId) {
        this.businessId = businessId;
    }

    public long getBusinessId() {
        return businessId;
    }
}
