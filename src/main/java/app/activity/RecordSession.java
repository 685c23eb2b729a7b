package app.activity;

import java.io.IOException;

/**
 * One recording session of a patch: the ECG data file, the beat store and the record channels,
 * with the device's rates.
 */
public class RecordSession {
    public PatchHost host;
    public String saveFolder;
    public String fileName;
    public String cacheKey;
    public String fileExtension;
    public EcgDataFile dataFile;
    public BeatDetectContainer beatContainer;
    public StringTable stringTable;
    public RecordTable recordTable;
    public long startTime;
    public int deviceId;
    public float sampleRate;
    public Thread poller;

    /**
     * offZ becomes the sample rate before initialize runs, because the beat store is built with
     * that rate.
     */
    public RecordSession(PatchHost host, String dir, int deviceId, float offX, float offY, float offZ) {
        this.host = host;
        this.saveFolder = dir;
        this.deviceId = deviceId;
        this.sampleRate = offZ;
        // The folder serves as the data file's path prefix.
        this.dataFile = new EcgDataFile(dir);
        try {
            initialize(deviceId);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the session's string table, record table and beat store; what is already open is
     * kept, since the patch's first values and the signal chain already use it.
     */
    public void initialize(int deviceId) throws IOException {
        // Each table is opened at most once per session. A later call with another id updates
        // deviceId but keeps the existing tables.
        this.deviceId = deviceId;
        if (this.stringTable == null) {
            this.stringTable = new StringTable(host, "channels_" + deviceId, saveFolder);
        }
        if (this.recordTable == null) {
            this.recordTable = new RecordTable(host, String.valueOf(deviceId), fileExtension);
        }
        if (this.beatContainer == null) {
            this.beatContainer = new BeatDetectContainer(host, sampleRate, deviceId);
        }
    }
}
