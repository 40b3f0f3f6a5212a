/*
 * An immutable result of a store-activation or promotion lookup. It pairs a status with the
 * business id and card, either of which may be null because the constructor checks nothing.
 */
package results;

import app.data.StampCard;

/**
 * Outcome of Home's store-activation or promotion QR lookup, with the business and its card.
 */
public class QrMembershipResult {

    /**
     * NO_NETWORK lets callers tell a connectivity failure apart from TECHNICAL_ISSUE and from the
     * refusals the server returns.
     */
    public enum Status {
        NO_NETWORK, SUCCESS, EXPIRED, ALREADY_USED, BUSINESS_MEMBERS_LIMIT_REACHED, BUSINESS_BLOCKED, PERSONAL_DATA_REQUIRED, TECHNICAL_ISSUE
    }

    private final Status status;
    private final Long businessId;
    private final StampCard stampCard;

    public QrMembershipResult(Status status, Long businessId, StampCard stampCard) {
        this.status = status;
        this.businessId = businessId;
        this.stampCard = stampCard;
    }

    public Status getStatus() {
        return status;
    }

    public Long getBusinessId() {
        return businessId;
    }

    public StampCard getStampCard() {
        return stampCard;
    }
}
