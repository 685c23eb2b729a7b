/*
 * Keeps named tracks both in insertion order and by tag, creating a SensorValue the first time a
 * tag is requested. The list serves counts and index lookups, the map serves tag lookups;
 * getOrCreateTrack is the only method that adds, so both stay in step.
 */
package app.activity;

import java.util.ArrayList;
import java.util.HashMap;

public class TrackMap implements Traceable {

    public String name;
    public HashMap<String, Loggable> tracksByName = new HashMap<>();
    public ArrayList<Loggable> tracks = new ArrayList<>();

    public TrackMap(String name) {
        this.name = name;
    }

    public int trackCount() {
        return tracks.size();
    }

    public Loggable getOrCreateTrack(String tag) {
        if (tracksByName.containsKey(tag)) {
            return tracksByName.get(tag);
        }
        Loggable data = new SensorValue(tag);
        tracks.add(data);
        tracksByName.put(tag, data);
        return data;
    }

    public Loggable getTrack(int index) {
        // Out-of-range indexes, negatives included, give null instead of throwing.
        if (index < 0 || index >= tracks.size()) {
            return null;
        }
        return tracks.get(index);
    }

    public Loggable findTrack(String tag) {

        if (tracksByName.containsKey(tag)) return tracksByName.get(tag);
        return null;
    }
}
