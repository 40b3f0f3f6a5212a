/*
 * An immutable carrier of the business id, for subscribers that react to an approved points
 * upload.
 */
package event;

/**
 * Posted by the sync when an uploaded points transaction is approved.
 */
public class ApprovedTransactionEvent {
    private final long businessId;

    public ApprovedTransactionEvent(long businessId) {
        this.businessId = businessId;
    }

    public long getBusinessId() {
        return businessId;
    }
}
