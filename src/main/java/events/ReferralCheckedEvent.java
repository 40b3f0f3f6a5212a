package events;

/**
 * Posted on the event bus when a referral link has been checked; the rewards tab ends its refresh.
 */
public class ReferralCheckedEvent {
}
