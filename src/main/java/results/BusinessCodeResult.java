/*
 * An immutable result that Home receives after a code redemption: a status, plus the business id
 * and card read through getters. Nothing ties the id or card to the status, so callers must
 * null-check them.
 */
package results;

import app.data.StampCard;

/**
 * Outcome of Home's business-code redemption (a typed or scanned ?c= code), with the business and its card.
 */
public class BusinessCodeResult {

    /**
     * SUCCESS is the only success value. Each other constant names a distinct reason the
     * redemption did not complete, and callers switch on it to pick the notice to show.
     */
    public enum Status {
        SUCCESS, QR_ALREADY_USED, INVALID_QR, TECHNICAL_ISSUE, BUSINESS_MEMBERS_LIMIT_REACHED, BUSINESS_BLOCKED, TRANSACTION_LIMIT_REACHED, POINTS_LIMIT_REACHED, PERSONAL_DATA_REQUIRED
    }

    private final Status status;
    private final Long businessId;
    private final StampCard stampCard;

    public BusinessCodeResult(Status status, Long businessId, StampCard stampCard) {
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
