/*
 * An immutable holder of the primitive business id, for subscribers that show the points-limit
 * notice for that card.
 */
package events;

/**
 * Notice for a points card: the points limit of the business is reached.
 */
public class PointsLimitEvent {
    private final long businessId;

    public PointsLimitEvent(long businessId) {
        this.businessId = businessId;
    }

    public long getBusinessId() {
        return businessId;
    }
}
