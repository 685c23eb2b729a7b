/*
 * Keeps timestamped Sample arrays in an in-memory list. Adds and indexed reads lock the list, and
 * the constructor ignores its arguments.
 */
package app.activity;

import java.io.IOException;
import java.util.ArrayList;

public class RecordTable {
    public final ArrayList<Record> records = new ArrayList(); //!< 데이터 레코드의 리스트

    public RecordTable(PatchHost context, String tag, String postfix) {
    }

    public void addRecord(long timestamp, Sample[] samples) throws IOException {
        Record s = new Record(timestamp, samples);
        synchronized (records) {
            records.add(s);
        }
    }

    public Record getRecord(int index) {
        synchronized (records) {
            // An index outside the list returns null instead of throwing.
            if (index >=0 && index < records.size())
                return records.get(index);
            return null;
        }
    }

    public int getRecordCount() {
        return records.size();
    }
}
