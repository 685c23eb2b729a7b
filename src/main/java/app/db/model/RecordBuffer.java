/*
 * Collects a record's symptom and activity strings in the order they are added, plus start and end
 * date-time strings. The lists start empty and the two time fields start null.
 */
package app.db.model;

import java.util.ArrayList;
import java.util.List;

public class RecordBuffer {
// ===========================================================
// Final Fields
// ===========================================================
// ===========================================================
// Fields
// ===========================================================
	public List<String> symptoms     = null;
	public List<String> activities   = null;
	/**
	 * The class never sets or checks these times, so callers assign them directly and their format
	 * is up to the caller.
	 */
	public String       startDateTime = null;
	public String       endDateTime   = null;
// ===========================================================
// Constructors
// ===========================================================
	public RecordBuffer() {
		symptoms       = new ArrayList<String>();
		activities     = new ArrayList<String>();
	}
// ===========================================================
// Specified Methods
// ===========================================================
	public void addActivity(String activity){
		// Null is ignored. Duplicates are kept because the list is an ArrayList.
		if(activity == null){return;}
		// The lists are public and can be set to null, and in that case the add is skipped without
		// any error.
		if(activities != null){
			activities.add(activity);
		}
	}
	public void addSymptom(String symptom){
		if(symptom == null){return;}
		if(symptoms != null){
			symptoms.add(symptom);
		}
	}
// ===========================================================
// Inherited Methods
// ===========================================================
// ===========================================================
// Methods by Superclass
// ===========================================================

}
