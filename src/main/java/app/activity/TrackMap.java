package app.activity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tracks kept both in insertion order, for index lookup, and by tag, for name lookup; both
 * collections always get the same entries.
 */
public class TrackMap implements TrackSet {

    public String name;
    public HashMap<String, Track> tracksByName = new HashMap<>();
    public ArrayList<Track> tracks = new ArrayList<>();

    public TrackMap(String name) {
        this.name = name;
    }

    public int trackCount() {
        return tracks.size();
    }

    /**
     * The first request for a tag creates a SensorValue and appends it; later calls return the
     * same object.
     */
    public Track getOrCreateTrack(String tag) {
        if (tracksByName.containsKey(tag)) {
            return tracksByName.get(tag);
        }
        Track data = new SensorValue(tag);
        tracks.add(data);
        tracksByName.put(tag, data);
        return data;
    }

    /**
     * Out-of-range indexes give null instead of throwing.
     */
    public Track getTrack(int index) {
        if (index < 0 || index >= tracks.size()) {
            return null;
        }
        return tracks.get(index);
    }

    public Track findTrack(String tag) {

        if (tracksByName.containsKey(tag)) return tracksByName.get(tag);
        return null;
    }
}
