/*
 * An immutable holder of the primitive business id, for the already-used-code notice on a points
 * card.
 */
package events;

/**
 * Notice for a points card: the scanned QR code was already used.
 */
public class QrCodeUsedEvent {
    private final long businessId;

    public QrCodeUsedEvent(long businessId) {
        this.businessId = businessId;
    }

    public long getBusinessId() {
        return businessId;
    }
}
