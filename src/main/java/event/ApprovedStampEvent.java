/*
 * An immutable carrier of the business id, for subscribers that react to an approved stamp upload.
 */
package event;

/**
 * Posted by the sync when an uploaded stamp transaction is approved.
 */
public class ApprovedStampEvent {
    private final long businessId;

    public ApprovedStampEvent(long businessId) {
        this.businessId = businessId;
    }

    public long getBusinessId() {
        return businessId;
    }
}
