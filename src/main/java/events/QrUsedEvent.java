/*
 * An immutable holder of the primitive business id, for the already-used-code notice on a stamp
 * card.
 */
package events;

/**
 * Notice for a stamp card: the scanned QR code was already used.
 */
public class QrUsedEvent {
    private final long businessId;

    public QrUsedEvent(long businessId) {
        this.businessId = businessId;
    }

    public long getBusinessId() {
        return businessId;
    }
}
