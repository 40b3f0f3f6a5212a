/*
 * An immutable carrier of the business id, for subscribers that react to a pending transaction
 * upload.
 */
package event;

/**
 * Posted by the sync when an uploaded transaction is pending.
 */
public class PendingTransactionEvent {
    private final long businessId;

    public PendingTransactionEvent(long businessId) {
        this.businessId = businessId;
    }

    public long getBusinessId() {
        return businessId;
    }
}
