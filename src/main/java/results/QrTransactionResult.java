/*
 * An immutable result of a stamp or points QR transaction. It bundles the status with the business
 * id and the updated card, neither of which is checked for null.
 */
package results;

import app.data.StampCard;

/**
 * Outcome of Home's stamp or points QR transaction, with the business and the updated card.
 */
public class QrTransactionResult {

    /**
     * Two constants report success, SUCCESS and SUCCESS_NOT_FULL_SYNC. Callers that test for
     * success must accept both.
     */
    public enum Status {
        INVALID_QR, BUSINESS_BLOCKED, PERSONAL_DATA_REQUIRED, BUSINESS_MEMBERS_LIMIT_REACHED, TECHNICAL_ISSUE, SUCCESS, SUCCESS_NOT_FULL_SYNC, QR_ALREADY_USED
    }

    private final Status status;
    private final Long businessId;
    private final StampCard stampCard;

    public QrTransactionResult(Status status, Long businessId, StampCard stampCard) {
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
