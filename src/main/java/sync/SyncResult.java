/*
 * An immutable result of adding a membership, pairing a status with the business id. The id may be
 * null because nothing checks it.
 */
package sync;

/**
 * Outcome of adding a membership and pulling its stores, stamps, rewards and images
 * (AddMembership and AddByMapActivity), with the business it was for.
 */
public class SyncResult {

    /**
     * Both SUCCESS and SUCCESS_NOT_FULL_SYNC count as success, and callers must treat them alike
     * where success matters.
     */
    public enum SyncStatus {
        SUCCESS, SUCCESS_NOT_FULL_SYNC, WRONG_KEY, PERSONAL_DATA_REQUIRED, TECHNICAL_ISSUE
    }

    private final SyncStatus status;
    private final Long businessId;

    public SyncResult(SyncStatus status, Long businessId) {
        this.status = status;
        this.businessId = businessId;
    }

    public SyncStatus getStatus() {
        return status;
    }

    public Long getBusinessId() {
        return businessId;
    }
}
