package event;

/**
 * Posted by the sync when all offline transactions have been sent.
 */
public class TransactionsSentEvent {
}
