package app.diary.symptom2;

/**
 * Marker interface with no methods; the anonymous callback's onSelect is reachable only by
 * reflection or a cast to its own type.
 */
public interface PatientRecordCallback {
}
