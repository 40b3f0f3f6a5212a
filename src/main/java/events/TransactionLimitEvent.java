/*
 * An immutable holder of the primitive business id, for subscribers that show the
 * transaction-limit notice for that card.
 */
package events;

/**
 * Notice for a points card: the transaction limit of the business is reached.
 */
public class TransactionLimitEvent {
    private final long businessId;

    public TransactionLimitEvent(long businessId) {
        this.businessId = businessId;
    }

    public long getBusinessId() {
        return businessId;
    }
}
