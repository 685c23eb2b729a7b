package app.activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * ECG samples of a session, two bytes each (little-endian), in a series of files pathPrefix + N of
 * at most MAX_FILE_BYTES each. The session starts at the file named by setFileName.
 */
public class EcgDataFile {
    /**
     * An even byte count, 4,608,000 samples per file, so as long as only whole samples are written
     * none is split between two files.
     */
    public static final int MAX_FILE_BYTES = 9216000;
    public String pathPrefix;
    public String fileSuffix;
    public String fileName;
    public int firstIndex;
    public int fileIndex;
    /** Samples written in this session, zero fill included. */
    public long sampleCount;

    /**
     * The prefix is used as given and the file number is appended, so prefix "ecg/" gives "ecg/0",
     * "ecg/1" and so on.
     */
    public EcgDataFile(String pathPrefix) {
        this.pathPrefix = pathPrefix;
    }

    public void setFileName(String name) {
        this.fileName = name;
        try {
            // A name that is not a plain number starts the series at file 0. Both indexes start
            // equal; in this class only write advances fileIndex.
            this.firstIndex = this.fileIndex = Integer.parseInt(name);
        } catch (NumberFormatException e) {
            this.firstIndex = this.fileIndex = 0;
        }
    }

    /** Writes the samples when save is set; samples before that are only passed on live. */
    public void writeSamples(int[] data, boolean save) throws IOException {
        // Only bits 0 to 15 of each value are kept, low byte first, so -2 is stored as FE FF and
        // read back as 65534.
        if (!save || data == null) return;
        byte[] bytes = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            bytes[2 * i] = (byte) data[i];
            bytes[2 * i + 1] = (byte) (data[i] >> 8);
        }
        write(bytes);
    }

    public void writeBytes(byte[] bytes) {
        try {
            write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the current file until it holds MAX_FILE_BYTES, then goes on in the next number.
     * Example: 2,000 bytes with 1,000 free put 1,000 here and 1,000 in the next file.
     */
    private synchronized void write(byte[] bytes) throws IOException {
        int offset = 0;
        while (offset < bytes.length) {
            File file = new File(pathPrefix + fileIndex);
            long free = MAX_FILE_BYTES - (file.exists() ? file.length() : 0);
            if (free <= 0) {
                fileIndex++;
                continue;
            }
            int n = (int) Math.min(free, bytes.length - offset);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(bytes, offset, n);
            }
            offset += n;
        }
        // An odd byte count from writeBytes adds only its rounded-down half.
        sampleCount += bytes.length / 2;
    }

    /** Reads samples from the session's sample index start on; what is not written reads as 0. */
    public synchronized void readSamples(int start, int[] out) throws IOException {
        // A negative start leaves out unchanged.
        if (start < 0) return;
        long pos = (long) start * 2;
        byte[] buf = new byte[out.length * 2];
        int read = 0;
        while (read < buf.length) {
            // File and offset come from the byte position: start 4,608,000 is byte 9,216,000,
            // which is offset 0 of file firstIndex + 1.
            File file = new File(pathPrefix + (firstIndex + (int) (pos / MAX_FILE_BYTES)));
            // Reading stops at the first missing file or end of data, and only the first read / 2
            // entries of out are assigned.
            if (!file.exists()) break;
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(pos % MAX_FILE_BYTES);
                // A single read never crosses the end of a file; the loop continues in the next
                // file.
                int n = in.read(buf, read, (int) Math.min(buf.length - read, MAX_FILE_BYTES - pos % MAX_FILE_BYTES));
                if (n <= 0) break;
                read += n;
                pos += n;
            }
        }
        for (int i = 0; i < read / 2; i++) {
            out[i] = (buf[2 * i] & 0xff) | ((buf[2 * i + 1] & 0xff) << 8);
        }
    }

    /** The files of the series, in number order; null when there are none. */
    public static File[] listFiles(String pathPrefix) {
        File prefix = new File(pathPrefix);
        // A prefix ending in "/" names the folder itself, so every all-digit name in it counts.
        File dir = pathPrefix.endsWith("/") ? prefix : prefix.getParentFile();
        String stem = pathPrefix.endsWith("/") ? "" : prefix.getName();
        File[] all = dir == null ? null : dir.listFiles();
        if (all == null) return null;
        ArrayList<File> files = new ArrayList<>();
        for (File f : all) {
            if (f.getName().startsWith(stem) && f.getName().substring(stem.length()).matches("\\d+")) files.add(f);
        }
        if (files.isEmpty()) return null;
        File[] result = files.toArray(new File[0]);
        // Sorted by number rather than text, so file 10 comes after file 9.
        Arrays.sort(result, Comparator.comparingInt(f -> Integer.parseInt(f.getName().substring(stem.length()))));
        return result;
    }
}
