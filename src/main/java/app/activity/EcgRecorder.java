/*
 * Records an ECG patch stream into a RecordSession. onSensorData appends sample packets to the
 * session's data file, first padding any sequence or time gap with zero bytes through
 * fillDummyData. Battery and lead readings and the named values given to writeSamples go into the
 * record table as timestamped samples, keyed by ids from the string table, while heart-rate max
 * and min go to the waveform listener. Stored data is read back by time, through readRange for raw
 * samples and through readRecords with findIndex for tagged records. The host must be an
 * ActivityContext, which keeps the last timestamp and sequence between sessions, and firstTime and
 * sequenceIndex stay zero until the first packet arrives.
 */
package app.activity;

import android.content.Context;

import app.ble.patch.PatchDevice;
import app.heartrate.SignalDispatcher;
import app.storage.file.FileUtils;
import app.storage2.ActivityContext;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

public class EcgRecorder implements SensorListener, BeatMarker, ConnectionAware, RenderListener, Recordable, EcgPacket, StatusAware {
    /**
     * Counts packets written since the first one; zero means the next packet is the first, which
     * sends onSensorData into the saved-state gap checks.
     */
    public int sequenceIndex;
    public PatchHost host;
    public ProgressListener progressSink;
    public PatchDevice source;
    /**
     * String-table ids for the "Lead" and "Battery" channels; zero means none is allocated yet, so
     * the first onChange or onRange call allocates one and later calls reuse it.
     */
    public byte leadCode;
    public byte batteryCode;
    /**
     * Guarded by its own monitor in addListener, dispatchSamples and notifyListeners, so adding a
     * listener waits for any dispatch in progress.
     */
    public final ArrayList<RecordListener> listeners = new ArrayList<>();
    /**
     * Wall-clock time of the first packet, zero until then; readRange measures sample offsets from
     * it.
     */
    public long firstTime;
    public long nextSampleTime;
    public float sampleRate;
    public RecordSession session;
    public String fileName;
    public SignalSink waveformListener;
    /**
     * These starting values make the first updateHeartRate reading become both the max and the
     * min.
     */
    public int maxHeartRate = Integer.MIN_VALUE;
    public int minHeartRate = Integer.MAX_VALUE;

    /**
     * Builds the session from the device id and its offsetX, offsetY and offsetZ values; firstTime
     * stays 0 so that the first packet sets up the session.
     */
    public EcgRecorder(PatchHost context, PatchDevice device, String saveFilePath) throws IOException {
        this.host = context;
        this.source = device;
        this.sampleRate = device.offsetX;
        this.session = new RecordSession(context, saveFilePath, device.getDeviceId(), device.offsetX, device.offsetY, device.offsetZ);
        this.fileName = saveFilePath;
        this.firstTime = 0L;
    }

    /**
     * A null argument leaves that setting as it is; a folder path updates both the session folder
     * and the data file's prefix, so the data files follow the folder.
     */
    public void setFilePaths(String folderPath, String extension, String fileName) {
        if (folderPath != null) {
            this.session.saveFolder = folderPath;
            this.session.dataFile.pathPrefix = this.session.saveFolder;
        }

        if (fileName != null) {
            this.session.dataFile.fileSuffix = fileName;
        }

        if (extension != null) {
            this.session.fileExtension = extension;
            this.session.beatContainer.fileExtension = this.session.fileExtension;
            this.session.beatContainer.filePath = this.session.fileExtension;
            System.out.println("SPatchBeatDetectContainer: setSaveFilePath()" + this.session.beatContainer.fileExtension);
        }

    }

    /**
     * Turns each track of the record, which must be a TrackMap of SensorValue tracks, into a
     * Sample keyed by its string-table id, then appends all of them as one record stamped with the
     * time taken on entry. Listeners are notified even when no sample was stored.
     */
    public void writeSamples(Traceable traceable) {
        if (traceable != null) {
            long currentTimeMillis = System.currentTimeMillis();
            StringTable stringTable = this.session.stringTable;
            ArrayList<Sample> samples = new ArrayList<>();
            for (int i = 0; i < ((TrackMap) traceable).trackCount(); i++) {
                SensorValue value = (SensorValue) ((TrackMap) traceable).getTrack(i);
                byte id = stringTable.getId(value.name);
                // Id 0 means the name has no id yet; if allocation fails the id stays 0 and the
                // track is skipped below.
                if (id == 0) {
                    try {
                        id = stringTable.allocateId(value.name);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (id != 0) {
                    // A value that fails to convert is dropped without stopping the remaining
                    // tracks.
                    try {
                        float asFloat = value.asFloat();
                        samples.add(new Sample(id, asFloat));
                    } catch (Exception unused) {
                    }
                }
            }

            if (!samples.isEmpty()) {
                Sample[] sampleArr = new Sample[samples.size()];
                for (int i = 0; i < samples.size(); i++) {
                    sampleArr[i] = samples.get(i);
                }
                try {
                    if (this.session != null && this.session.recordTable != null) {
                        RecordTable recordTable = this.session.recordTable;
                        recordTable.addRecord(currentTimeMillis, sampleArr);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            notifyListeners(traceable);
        }
    }

    /**
     * Null arguments are ignored; the file name goes to the session and, through setFileName, to
     * the data file, and the cache name becomes both the beat container's cache key and its file
     * name.
     */
    public void setSaveNames(String fileName, String cacheName) {
        if (fileName != null) {
            this.session.fileName = fileName;
            this.session.dataFile.setFileName(this.session.fileName);
        }
        if (cacheName != null) {
            this.session.cacheKey = cacheName;
            this.session.beatContainer.cacheKey = this.session.cacheKey;
            this.session.beatContainer.fileName = this.session.cacheKey;
            System.out.println("SPatchBeatDetectContainer: setSaveFileName() " + this.session.beatContainer.cacheKey);
        }
    }

    /**
     * Sets only the data file's name and leaves session.fileName unchanged, unlike setSaveNames.
     */
    public void setDataFileName(String fileName) {
        if (fileName != null) {
            this.session.dataFile.fileName = fileName;
        }
    }

    /**
     * For each registered listener whose manager context yields a non-null IpcListenerManager,
     * forwards the packet to the shared IpcListenerManager.instance, so the call repeats once for
     * each such listener.
     */
    public final void dispatchSamples(PatchDevice device, int seq, int[] data) {
        synchronized (this.listeners) {
            Iterator<RecordListener> it = this.listeners.iterator();
            while (it.hasNext()) {
                RecordListener recordListener = it.next();
                PatchManager.Callback callback = (PatchManager.Callback) recordListener;
                if (IpcListenerManager.getInstance(PatchManager.getContext(callback.getManager())) != null) {
                    IpcListenerManager.instance.notifyEcgData(this, device, seq, data);
                }
            }
        }
    }

    /**
     * Maps a time window to sample indexes counted from firstTime, using the device's offsetZ as
     * samples per second. At 250, a window from 2000 ms to 3000 ms after firstTime reads 250
     * samples starting at index 500. An empty or reversed window returns null; a read that throws
     * is logged and the buffer is still returned.
     */
    public int[] readRange(long startTime, long endTime) {
        float sampleRate = this.source.offsetZ;
        int startIdx = (int) (((float) (startTime - this.firstTime)) * sampleRate / 1000.0f);
        int count = ((int) (((float) (endTime - this.firstTime)) * sampleRate / 1000.0f)) - startIdx;
        if (count > 0) {
            int[] buffer = new int[count];
            try {
                if (this.session.dataFile != null) {
                    this.session.dataFile.readSamples(startIdx, buffer);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return buffer;
        }
        return null;
    }

    /**
     * Calls onWrite on each listener in order; each one must be a PatchManager.Callback, and a
     * failed cast ends the loop with IllegalMonitorStateException, so later listeners are not
     * called.
     */
    public final void notifyListeners(Traceable traceable) {
        synchronized (this.listeners) {
            Iterator<RecordListener> it = this.listeners.iterator();
            while (it.hasNext()) {
                RecordListener recordListener = it.next();
                PatchManager.Callback callback;
                try {
                    callback = (PatchManager.Callback) recordListener;
                } catch (Throwable th) {
                    throw new IllegalMonitorStateException();
                }
                callback.onWrite(this, traceable);
            }
        }
    }

    /**
     * Builds a one-off record named after the device, holding the current rate and the running max
     * and min since construction: readings 70, 80 and 65 give max 80 and min 65. Max and min
     * update even when no waveform listener is set, and that listener is the only place the record
     * goes.
     */
    public void updateHeartRate(PatchDevice device, int heartRate) {
        TrackMap record = new TrackMap("HR[" + device.getDeviceId() + "]");
        SensorValue hrValue = (SensorValue) record.getOrCreateTrack("HeartRate");
        hrValue.setInt(heartRate);
        if (this.maxHeartRate < heartRate) {
            this.maxHeartRate = heartRate;
        }
        SensorValue maxValue = (SensorValue) record.getOrCreateTrack("HeartRateMax");
        maxValue.setInt(this.maxHeartRate);
        if (this.minHeartRate > heartRate) {
            this.minHeartRate = heartRate;
        }
        SensorValue minValue = (SensorValue) record.getOrCreateTrack("HeartRateMin");
        minValue.setInt(this.minHeartRate);
        if (this.waveformListener != null) {
            ((SignalDispatcher) this.waveformListener).enqueue(record);
        }
    }

    /**
     * Returns every stored record between the two times as a TrackMap named by its position,
     * holding a TimeMS track plus one track per sample, each named through the string table. The
     * end index is found first so that it can bound the search for the start.
     */
    public Traceable[] readRecords(long startTime, long endTime) {
        StringTable stringTable = this.session.stringTable;
        RecordTable recordTable = this.session.recordTable;
        if (recordTable != null) {
            int endIndex = findIndex(recordTable, endTime, 0, recordTable.getRecordCount() - 1);
            // A start before the first record gives -1, which is clamped to 0; an end before the
            // first record leaves endIndex at -1, so the method returns null.
            int startIndex = findIndex(recordTable, startTime, 0, endIndex);
            if (startIndex < 0) {
                startIndex = 0;
            }
            if (endIndex > recordTable.getRecordCount()) {
                endIndex = recordTable.getRecordCount();
            }
            // On an empty table findIndex gets end -1 and returns 0, so the record-count check is
            // what yields null here.
            if (endIndex >= 0 && recordTable.getRecordCount() > 0) {
                // Both indexes are inclusive: start 1 and end 3 give 3 records.
                int count = (endIndex - startIndex) + 1;
                Traceable[] records = new Traceable[count];
                for (int i = 0; i < count; i++) {
                    Record recordAt = recordTable.getRecord(startIndex + i);
                    TrackMap record = new TrackMap("" + i);
                    SensorValue timeValue = (SensorValue) record.getOrCreateTrack("TimeMS");
                    timeValue.text = "" + recordAt.timestamp;
                    for (Sample sample : recordAt.samples) {
                        String channelName = stringTable.getName(sample.type);
                        float value = sample.weight;
                        SensorValue track = (SensorValue) record.getOrCreateTrack(channelName);
                        track.setFloat(value);
                    }
                    records[i] = record;
                }
                return records;
            }
        }
        return null;
    }

    /**
     * Binary search over records assumed sorted by timestamp. It returns -1 before the range, end
     * at or after its last record, and otherwise the index of the last record at or before the
     * timestamp.
     */
    public final int findIndex(RecordTable recordTable, long timestamp, int start, int end) {
        // A one-element range, or end -1 on an empty table, returns start without reading any
        // record.
        if (start >= end) {
            return start;
        }
        long startTimestamp = recordTable.getRecord(start).timestamp;
        long endTimestamp = recordTable.getRecord(end).timestamp;
        int mid = (start + end) / 2;
        long midTimestamp = recordTable.getRecord(mid).timestamp;
        if (timestamp < startTimestamp) {
            return -1;
        }
        if (timestamp >= endTimestamp) {
            return end;
        }
        // With start below end, mid equals start only when end is start + 1, and the timestamp
        // then lies between those two records, so start is the answer. Records at 100, 200 and 300
        // with timestamp 250 arrive here with start 1 and end 2 and return 1.
        if (start == mid || mid == end) {
            return mid;
        }
        // The left half keeps mid as its end, so a timestamp equal to midTimestamp returns mid
        // through the check against the end timestamp.
        if (startTimestamp <= timestamp && timestamp <= midTimestamp) {
            return findIndex(recordTable, timestamp, start, mid);
        }
        return findIndex(recordTable, timestamp, mid, end);
    }

    /**
     * Writes dummySize × 256 zero bytes to the data file, first filling the space left in the last
     * numbered file under pathPrefix and then writing chunks of at most MAX_FILE_BYTES. For
     * example, dummySize 10 gives 2560 bytes; with 1000 bytes free in the last file, it writes
     * 1000 and then 1560.
     */
    public final void fillDummyData(int dummySize) {
        System.out.println("set dummy data seconds " + String.valueOf(dummySize));
        System.out.println("ecg dummy size 256 * " + String.valueOf(dummySize) + " = " + String.valueOf(dummySize * 256));
        int dummyBytes = dummySize * 256;

        EcgDataFile dataFile = this.session.dataFile;
        // The last file is pathPrefix plus the file count minus one; a null or empty listing gives
        // index 0.
        File[] listFiles = EcgDataFile.listFiles(dataFile.pathPrefix);
        int i = 0;
        if (listFiles != null) {
            i = listFiles.length - 1;
        }
        if (i < 0) {
            i = 0;
        }
        File file = new File(dataFile.pathPrefix + String.valueOf(i));
        // free space left in the last data file, which holds at most 9216000 bytes
        int length = EcgDataFile.MAX_FILE_BYTES - (file.exists() ? (int) file.length() : 0);
        // A full or oversized last file gives a length of zero or less, so all the bytes go to the
        // chunk loop.
        if (length > 0) {
            if (dummyBytes <= length) {
                System.out.println("dummySize <= lastFileSpaceSize");
                byte[] dummyWithSequence = new byte[dummyBytes];
                Arrays.fill(dummyWithSequence, (byte) 0);
                this.session.dataFile.writeBytes(dummyWithSequence);
                System.out.println("fill dummySize [" + String.valueOf(dummyWithSequence.length) + "]");
                dummyBytes -= dummyBytes;
            } else {
                System.out.println("lastFileSpaceSize - dummySize <= 0");
                byte[] dummyWithSequence = new byte[length];
                Arrays.fill(dummyWithSequence, (byte) 0);
                this.session.dataFile.writeBytes(dummyWithSequence);
                System.out.println("fill dummySize [" + String.valueOf(dummyWithSequence.length) + "]");
                dummyBytes -= length;
            }
        }

        if (dummyBytes > 0) {
            while (dummyBytes > 0) {
                if (dummyBytes > EcgDataFile.MAX_FILE_BYTES) {
                    byte[] dummyWithSequence = new byte[EcgDataFile.MAX_FILE_BYTES];
                    Arrays.fill(dummyWithSequence, (byte) 0);
                    this.session.dataFile.writeBytes(dummyWithSequence);
                    System.out.println("fill dummySize [" + String.valueOf(dummyWithSequence.length) + "]");
                    dummyBytes -= EcgDataFile.MAX_FILE_BYTES;
                } else {
                    byte[] dummyWithSequence = new byte[dummyBytes];
                    Arrays.fill(dummyWithSequence, (byte) 0);
                    this.session.dataFile.writeBytes(dummyWithSequence);
                    System.out.println("fill dummySize [" + String.valueOf(dummyWithSequence.length) + "]");
                    break;
                }
            }
        }
        // For gaps of 10 units or more, the host's IMU dummy value is only read and printed.
        if (dummySize >= 10) {
            double imuDummyValue = ((ActivityContext) this.host).getImuDummyValue();
            System.out.println("set imu dummy [" + String.valueOf(imuDummyValue) + "]");
        }
    }

    /**
     * Stores the battery reading as a one-sample record at the current time; the lead argument is
     * not stored here.
     */
    @Override
    public void onRange(PatchDevice device, int battery, int lead) {
        if (this.batteryCode == 0) {
            StringTable stringTable = this.session.stringTable;
            try {
                this.batteryCode = stringTable.allocateId("Battery");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Sample[] sampleArr = {new Sample(this.batteryCode, (float) battery)};
        try {
            RecordTable recordTable = this.session.recordTable;
            recordTable.addRecord(System.currentTimeMillis(), sampleArr);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the status as a one-sample "Lead" record at the current time, allocating the id on
     * first use.
     */
    @Override
    public void onChange(PatchDevice device, int status) {
        StringTable stringTable = this.session.stringTable;
        if (this.leadCode == 0) {
            try {
                this.leadCode = stringTable.allocateId("Lead");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Sample[] sampleArr = {new Sample(this.leadCode, (float) status)};
        try {
            RecordTable recordTable = this.session.recordTable;
            recordTable.addRecord(System.currentTimeMillis(), sampleArr);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sensor status, start and toggle events are accepted but change no state.
     */
    @Override
    public void onSensorStatus(PatchDevice device, int status, int leadOff) {
    }

    @Override
    public void onStart(PatchDevice device) {
    }

    @Override
    public void onToggle(PatchDevice device, boolean isOn) {
    }

    /**
     * Handles one packet: it sets the first-write flag, sets up the session on the first packet,
     * pads any gap before the packet with zero bytes, saves the timestamp and sequence for the
     * next session, then writes the samples, advances nextSampleTime and forwards the packet. The
     * host must be a non-null ActivityContext and progressSink must be set, as later steps use
     * them with no null checks.
     */
    @Override
    public void onSensorData(PatchDevice device, long timestamp, int lastSequence, int sequence, int[] data) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // convertSeconds becomes 0 only when the timestamp falls on second 0 of a minute in the
        // local time zone; otherwise it stays -1.
        String seconds = new SimpleDateFormat("ss").format(calendar.getTime());
        int convertSeconds = -1;
        try {
            if (Integer.parseInt(seconds) == 0) {
                convertSeconds = 0;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        System.out.println("[Debug] ecg time [" + timestamp + "] " + "getSeconds [" + seconds + "] " + "convertSeconds [" + convertSeconds + "]");
        // isFirst is true unless the host already holds ECG data; at a whole minute with saved
        // data, the host's first-connection state is cleared and isFirst is forced true. The flag
        // is passed to the data-file write below.
        boolean isFirst = true;
        if (this.host != null && ((ActivityContext) this.host).hasEcgData()) {
            isFirst = false;
        }
        System.out.println("[Debug] first connection isECGSave [" + isFirst + "]");
        if (convertSeconds == 0 && !isFirst) {
            ((ActivityContext) this.host).clearFirstConnection();
            System.out.println("[Debug] first connection remove");
            isFirst = true;
        }

        // On the first packet since construction, firstTime comes from the wall clock rather than
        // the packet's timestamp, and the start-time file is written only if it does not exist
        // yet, which keeps an earlier session's start.
        if (this.firstTime == 0) {
            this.firstTime = System.currentTimeMillis();
            this.sequenceIndex = 0;
            System.out.println("[Debug] set first time");
            this.session.startTime = this.firstTime;
            try {
                this.session.initialize(this.session.deviceId);
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.session.sampleRate = this.source.offsetZ;
            if (this.host != null && this.firstTime > 0) {
                ActivityContext appContext = (ActivityContext) this.host;
                if (appContext.context != null && !FileUtils.fileExists(FileUtils.getStartTimeMsPath(appContext.context))) {
                    System.out.println("setting start time [" + String.valueOf(this.firstTime) + "]");
                    FileUtils.writeFile(FileUtils.getStartTimeMsPath(appContext.context), String.valueOf(this.firstTime), false);
                }
            }
        }
        // Gaps are filled from the saved last time, the saved last sequence or the previous packet's sequence
        boolean isFirstDataAtInit;
        // Only a first packet with sequence 1 takes the time-based check; any other first packet
        // is compared against the saved sequence.
        if (this.sequenceIndex == 0) {
            if (sequence == 1) {
                isFirstDataAtInit = true;
            } else {
                isFirstDataAtInit = false;
            }
        } else {
            isFirstDataAtInit = false;
        }
        if (isFirstDataAtInit) {
            ((ActivityContext) this.host).ensureLoaded();
            System.out.println("read last time " + String.valueOf(((ActivityContext) this.host).readLong("ecgLastTime")));
            System.out.println("recv time " + timestamp);

            ((ActivityContext) this.host).ensureLoaded();
            // The time since the saved last time is divided into 500 ms units: a 1750 ms gap gives
            // 3 units of padding.
            long lastTimeMs = ((ActivityContext) this.host).readLong("ecgLastTime");
            if (lastTimeMs > 0) {
                int missingCount = (int) ((timestamp - lastTimeMs) / 500L);
                if (missingCount > 0) {
                    fillDummyData(missingCount);
                }
            }
        } else if (this.sequenceIndex == 0) {
            int lastNum = -1;
            if (((ActivityContext) this.host).context != null) {
                String lastSeq = FileUtils.readLastLine(FileUtils.getLastSequenceNumberPath(((ActivityContext) this.host).context));
                if (lastSeq != null && !lastSeq.isEmpty()) {
                    try {
                        lastNum = Integer.parseInt(lastSeq);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A saved last sequence of 10 and a current sequence of 14 mean three sequences are
            // missing, so fillDummyData(3) runs; a missing, unparsable or non-positive saved value
            // skips padding.
            if (lastNum > 0) {
                int seq_diff = sequence - (lastNum + 1);
                System.out.println("file read last sequence " + String.valueOf(lastNum));
                System.out.println("current sequence " + String.valueOf(sequence));
                if (seq_diff > 0) {
                    fillDummyData(seq_diff);
                }
            }
        } else if (sequence > lastSequence + 1) {
            int expectedSequence = lastSequence + 1;
            if (sequence - expectedSequence > 0) {
                fillDummyData(sequence - expectedSequence);
            }
        }
        ((ActivityContext) this.host).ensureLoaded();
        // The saved time and sequence are overwritten only after the gap checks, since those
        // checks need the previous values.
        System.out.println("set lastTime" + String.valueOf(((ActivityContext) this.host).readLong("ecgLastTime")));
        ((ActivityContext) this.host).ensureLoaded();
        ((ActivityContext) this.host).writeLong("ecgLastTime", timestamp);

        String timeString = String.valueOf(timestamp);
        if (((ActivityContext) this.host).context != null && timeString != null) {
            FileUtils.writeFile(FileUtils.getLastRecvTimePath(((ActivityContext) this.host).context), timeString, false);
        }

        if (this.host != null && ((ActivityContext) this.host).context != null) {
            FileUtils.writeFile(FileUtils.getLastSequenceNumberPath(((ActivityContext) this.host).context), String.valueOf(sequence), false);
        }

        try {
            // The samples are written after any padding, so the zero bytes fill the gap ahead of
            // this packet.
            this.session.dataFile.writeSamples(data, isFirst);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Once this is incremented, every later packet takes the lastSequence branch.
        this.sequenceIndex++;
        System.out.println("sequence Index [" + String.valueOf(this.sequenceIndex) + "]");
        // With 5000 samples stored at a rate of 250, this gives firstTime + 20000 ms.
        this.nextSampleTime = this.firstTime + ((long) (this.session.dataFile.sampleCount * 1000L / this.source.offsetZ));
        dispatchSamples(device, sequence, data);
        // Progress is reported only while the host's value is below 10.
        if (((ActivityContext) this.host).getProgress() < 10) {
            this.progressSink.onProgress(((ActivityContext) this.host).getProgress());
        }
    }

    /**
     * Adds the beat values and times to the beat container; then, if a waveform listener is set,
     * passes it the container's end time and updates its estimator with the same values.
     */
    public void appendWaveform(int[] values, float[] timestamps) {
        try {
            this.session.beatContainer.addBeats(values, timestamps);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (this.waveformListener != null) {
            ((SignalDispatcher) this.waveformListener).submitTimestamp(this.session.beatContainer.endTimeMillis);
            if (((SignalDispatcher) this.waveformListener).estimator != null) {
                ((SignalDispatcher) this.waveformListener).estimator.updateEstimate(values);
            }
        }
    }

    /**
     * Warnings and messages are ignored.
     */
    public void onWarning(String message) {
    }

    public void onMessage(String message) {
    }

    /**
     * Waits for any dispatch holding the list's lock, so a listener added during a dispatch is
     * called only for later packets.
     */
    public void addListener(RecordListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }

    }

    /**
     * Both methods return this object under another interface.
     */
    public StatusAware getHost() {
        return this;
    }

    public EcgPacket asCallback() {
        return this;
    }

}
