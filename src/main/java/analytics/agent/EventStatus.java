package analytics.agent;

/**
 * The outcome of logging an event.
 */
public enum EventStatus {
    /** The event was not logged. */
    kFlurryEventFailed,
    /** The event was logged. */
    kFlurryEventRecorded,
    /** A mandatory parameter of a standard event was missing; the event is still logged. */
    kFlurryEventParamsMismatched,
    /** The event had more than 10 parameters; it is still logged. */
    kFlurryEventParamsCountExceeded
}
