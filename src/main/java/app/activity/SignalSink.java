package app.activity;

/**
 * Receiver of heart-rate records and beat times from a recorder (SignalDispatcher is the one kind).
 */
public interface SignalSink {
}
