/*
 * Buffers detected beats in memory, hands each batch to a background thread that writes it to a
 * file, and answers index and time-range queries from memory or from that file. addBeats rebases
 * timestamps on the first beat, appends them to recentBeats and passes the batch to enqueue, whose
 * writerTask encodes each beat as an 8-byte little-endian int and float. getBeat serves indexes
 * from windowStart on out of recentBeats and older ones through the file-backed beatWindow that
 * loadWindow fills. getBeatsBetween turns wall-clock times into timestamps and finds the bounding
 * indexes with locateIndex and binarySearch. Beat state is guarded by the instance lock, the
 * writer hand-off by writeQueue.
 */
package app.activity;

import app.storage2.ActivityContext;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

public class BeatDetectContainer implements PacketData {
    /**
     * Cast to ActivityContext for every file read and write, so at runtime it must be an
     * ActivityContext.
     */
    public PatchHost context;
    public String cacheKey;
    /**
     * Total beats accepted since the last reset; getBeat accepts indexes 0 to beatCount-1, and
     * addBeats zeroes it when recentBeats overflows.
     */
    public int beatCount;
    /**
     * Set to 250 in the constructor; caps recentBeats and fixes the length of beatWindow.
     */
    public int windowSize;
    /**
     * True until the writer finishes its first batch; its negation is the last writeBytes
     * argument, so only the first batch is written with false.
     */
    public boolean initialWrite = true;
    public ArrayList<BeatItem> recentBeats = new ArrayList<>();

    public long startTimeMillis;
    public long endTimeMillis;
    public float sampleRate;
    /**
     * Raw timestamp of the first beat received while recentBeats was empty; subtracted from every
     * incoming timestamp.
     */
    public int firstBeatTime;
    /**
     * Beat index held in beatWindow[0].
     */
    public int windowBase;
    /**
     * Beat index that recentBeats.get(0) stands for; indexes below it are read from the file.
     */
    public int windowStart;
    public BeatItem[] beatWindow;
    public String filePath;
    public String fileName;
    public String fileExtension;

    public ArrayList<BeatItem> rangeResult = new ArrayList<>();

    /**
     * Batches waiting for the writer; also the monitor the writer waits on and that enqueue and
     * stop notify.
     */
    public final Queue<BeatItem[]> writeQueue = new LinkedList<>();
    /**
     * Volatile so the false written by stop is seen by the writer loop.
     */
    public volatile boolean running;
    public Thread worker;

    public BeatDetectContainer(PatchHost context, float sampleRate, int patchId) {
        this.context = context;
        this.sampleRate = sampleRate;
        windowSize = 250;
        System.out.println("SPatchBeatDetectContainer: start()");
        System.out.println("SPatchBeatDetectContainer: limit " + windowSize);
    }

    public void addBeats(int[] timestamps, float[] strengths) throws IOException {

        // Empty or mismatched arrays are ignored: nothing is stored, counted or queued.
        if (timestamps.length <= 0 || (timestamps.length != strengths.length)) {
            return;
        }

        // The time origin is re-anchored only when the buffer is empty, on the first call or after
        // an overflow reset, so later batches keep counting from the same first beat.
        if(recentBeats.size() == 0){
            firstBeatTime = timestamps[0];
            startTimeMillis = System.currentTimeMillis();
        }

        BeatDetectData[] newBeats = new BeatDetectData[timestamps.length];
        for (int i = 0; i < timestamps.length; i++) {
            newBeats[i] = new BeatDetectData(timestamps[i]-firstBeatTime, strengths[i]);
        }

        synchronized (this){
            // For example, a last relative timestamp of 500 at sampleRate 250 gives 500*1000/250 =
            // 2000, so endTimeMillis lands 2000 ms after startTimeMillis.
            int lastTimestamp = newBeats[newBeats.length - 1].timestamp;
            // 시계열 데이터의 찍힌 시간을 속도로 나눠서 밀리초 단위로 만든 뒤,
            // 시작시간 밀리초 (startTimeMillis)에 더해주어야함.
            endTimeMillis = startTimeMillis + (long) ((lastTimestamp * 1000) / sampleRate);

            Collections.addAll(recentBeats, newBeats);
            beatCount += newBeats.length;

            // Past windowSize the buffer is emptied rather than trimmed: the writer is stopped and
            // joined, then the count and list are reset, so the body runs at most once. The
            // writer's run locks only writeQueue, not this, so joining here does not wait on the
            // lock already held.
            while (recentBeats.size() > windowSize) {
                System.out.println("SPatchBeatDetectContainer: BeatDetectData Clear~");
                try {
                    stop();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                beatCount = 0;
                recentBeats.clear();
            }
        }

        // Called outside the lock; if the overflow branch stopped the writer, enqueue starts a new
        // one, and this batch is queued even though the in-memory buffer was just cleared.
        enqueue(newBeats); // 대기열에 저장하고
    }

    public final int locateIndex(int target) throws IOException {
        // Tries the unsaved range first, then the loaded window, then every index, returning the
        // first non-negative result or -1; each probe goes through getBeat, so the later passes
        // may read windows from the file.
        int index = binarySearch(target, windowStart, beatCount - 1);
        if (index < 0) {
            index = binarySearch(target, windowBase, windowBase + windowSize - 1);
        }
        if (index < 0) {
            index = binarySearch(target, 0, beatCount - 1);
        }
        return index;
    }

    public final void loadWindow(int newBase) throws IOException{

        try{
        // 요청된 시작 인덱스가 현재 창 시작과 끝의 범위 안에 있다면 그대로 리턴
        if (windowBase <= newBase && (windowBase + windowSize) > newBase && beatWindow != null) {
            return;
        }

        // Only beats before windowStart are on file, so the read is cut to windowStart - newBase
        // records when the window would pass it; with newBase 10, windowStart 100 and windowSize
        // 250, 90 records are read and slots 90 to 249 come from recentBeats.
        int calculatedWindowLimit = windowSize;

        if (windowStart < (newBase + windowSize)) {
            calculatedWindowLimit = windowStart - newBase;
        }

        System.out.println("SPatchBeatDetectContainer: file path " + filePath);
        System.out.println("SPatchBeatDetectContainer: file name " + fileName);

        // Each record is 8 bytes in the writer's layout, so beat i starts at byte i*8; newBase 10
        // with 90 records gives offset 80 and size 720.
        int offset = newBase * 8;
        int size = calculatedWindowLimit * 8;

        byte[] cached = ((ActivityContext) context).readBytes(filePath, fileName, offset, size);

        // A new array on every load; slots the read does not reach stay null.
        beatWindow = new BeatItem[windowSize];

        ByteBuffer buffer = ByteBuffer.wrap(cached).order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < calculatedWindowLimit; i++) {
            int timestamp;
            float strength;
            // A short read leaves later slots null, and a trailing partial record makes getInt or
            // getFloat throw BufferUnderflowException, handled by the catch below.
            if (buffer.hasRemaining()) {
                timestamp = buffer.getInt();
                strength = buffer.getFloat();
                BeatDetectData sample = new BeatDetectData(timestamp, strength);
                beatWindow[i] = sample;
            }
        }

        // 일부는 파일에서 로드하고, 일부는 recentData에서 로드해야하는 경우
        // 이 경우에는 limit (로드한 데이터 개수) != windowSize (원래 로드해야할데이터)
        // recentData에서 windowSize - limit 만큼 데이터 추가로 로드해서 채워넣는다.
        if (calculatedWindowLimit != windowSize) {
            // 파일에 기록되지 않은 메모리에 존재하는 recentData 를 로드한다.
            for (int i = calculatedWindowLimit, j = 0; i < windowSize; i++, j++) {
                // If fewer beats are in memory than slots remain, get throws
                // IndexOutOfBoundsException and the catch below skips the rest.
                beatWindow[i] = recentBeats.get(j);
            }
        }
        // Assigned last, so any exception above leaves windowBase unchanged even when beatWindow
        // was already replaced.
        windowBase = newBase;
        buffer.clear();
        }catch (IndexOutOfBoundsException indexException){
            indexException.printStackTrace();
        }catch (BufferOverflowException overflowException){
            overflowException.printStackTrace();
        }catch (BufferUnderflowException underflowException){
            underflowException.printStackTrace();
        }catch (IllegalArgumentException argException) {
            argException.printStackTrace();
        }

    }

    public BeatItem getBeat(int index) throws IOException {

        synchronized (this) {
            // Indexes outside 0 to beatCount-1 give null, which binarySearch reads as time -1.
            if ( index < 0 || index >= beatCount ) {
                return null;
            }

            if (index >= windowStart && (index - windowStart) < recentBeats.size()) {
                // 아직 파일에 저장되지 않은 경우
                return recentBeats.get(index - windowStart);
            } else {
                // 파일에서 해당 인덱스를 포함하는 창을 불러온다.
                loadWindow(index);
                // loadWindow keeps the current window when index already falls in it and otherwise
                // makes index the base, so after a reload the offset here is 0.
                return beatWindow[index - windowBase];
            }
        }
    }

    public final void enqueue(BeatItem[] beats) {
        // The writer starts lazily on the first enqueue, and again after stop() clears it.
        if (worker == null) {
            running = true;
            worker = new Thread(writerTask); // writeTask를 비동기 호출하는 함수
            worker.start();
        }
        // Adding under the same lock the writer holds for its isEmpty check and remove keeps the
        // two consistent, and notifyAll wakes a writer blocked in wait.
        synchronized (writeQueue) {
            writeQueue.add(beats); // 일단 spf에 저장 전 큐에 저장
            writeQueue.notifyAll();
        }
    }

    public void stop() throws InterruptedException {
        // Clearing running and notifying wakes a waiting writer, which writes at most one more
        // batch before its loop exits; join waits for that, and any batches still queued stay for
        // the writer that the next enqueue starts.
        if (worker != null &&  (running || worker.isAlive())) {
            running = false;
            synchronized (writeQueue) {
                writeQueue.notifyAll();
            }
            worker.join();
            worker = null;
        }
        System.out.println("SPatchBeatDetectContainer: clear()");
    }

// SPF에 write하는곳
public Runnable writerTask = new Runnable() {
    @Override
    public void run() {
        try{
        BeatItem[] beatWriteQueue = null;

        try {
        // Each pass takes one batch and waits only when none is queued.
        while (running) {
            synchronized (writeQueue) {
                try {
                    // Waits only while running and nothing is queued; an interrupt is printed and
                    // the pass goes on to the isEmpty check.
                    if (running && writeQueue.isEmpty()) writeQueue.wait();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (!writeQueue.isEmpty()) {
                    // Only the remove is locked; encoding and the file write happen outside, so
                    // enqueue is not held up by file I/O.
                    beatWriteQueue = writeQueue.remove();
                }
            }

            if (beatWriteQueue != null) {
                // Eight bytes per beat, int timestamp then float strength, little-endian, matching
                // what loadWindow reads at index*8; a 3-beat batch becomes 24 bytes.
                ByteBuffer buffer = ByteBuffer.allocate(beatWriteQueue.length * 8).order(ByteOrder.LITTLE_ENDIAN);
                for (BeatItem beat : beatWriteQueue) {
                    buffer.putInt(((BeatDetectData) beat).timestamp);
                    buffer.putFloat(((BeatDetectData) beat).strength);
                }

                try {
                    // 큐에서 꺼낸 묶음을 파일에 기록한다.
                    ((ActivityContext) context).writeBytes(filePath, fileName, buffer.array(), !initialWrite);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                buffer.clear();
                // Flips after the first batch whether or not its write succeeded.
                if (initialWrite) initialWrite = false;
                beatWriteQueue = null;
            }
        }
        } catch (IndexOutOfBoundsException indexException){
            indexException.printStackTrace();
        }catch (BufferOverflowException overflowException) {
            overflowException.printStackTrace();
        }catch (BufferUnderflowException underflowException) {
            underflowException.printStackTrace();
        }catch (IllegalArgumentException argException) {
            argException.printStackTrace();
        }
        }catch (IndexOutOfBoundsException indexException) {
            indexException.printStackTrace();
        }catch (BufferOverflowException overflowException) {
            overflowException.printStackTrace();
        }catch (BufferUnderflowException underflowException) {
            underflowException.printStackTrace();
        }catch (IllegalArgumentException argException) {
            argException.printStackTrace();
        }

    }
};

    public ArrayList<BeatItem> getBeatsBetween(long startTime, long endTime) {
        int startIndex;
        int endIndex;

        synchronized (this) {
            // Maps wall-clock milliseconds onto the relative timestamp scale: at sampleRate 250, a
            // time 2000 ms after startTimeMillis gives 2000*250/1000 = 500. Despite their names
            // these are timestamps that locateIndex searches for.
            startIndex = (int) ((startTime - startTimeMillis) * sampleRate / 1000);
            endIndex = (int) ((endTime - startTimeMillis) * sampleRate / 1000);

            int startPosition = -1;
            int endPosition = beatCount;

            try {
                startPosition = locateIndex(startIndex);
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            // When no start position is found the range begins at the first beat; an unmatched end
            // below likewise runs to beatCount.
            if (startPosition < 0 ) {
                startPosition = 0;
            }

            try {
                endPosition = locateIndex(endIndex);
            } catch (IOException exception) {
                exception.printStackTrace();
            }

            if (endPosition < 0) {
                endPosition = beatCount;
            }

            // endPosition is exclusive: startPosition 2 and endPosition 5 give beats 2, 3 and 4.
            int itemCount = endPosition - startPosition;
            int size, start;
            if (itemCount > 0) {
                // The result takes itemCount beats from startPosition on.
                if (beatCount >= startPosition + itemCount) {
                    start = startPosition;
                    size = itemCount;
                } else {
                    // Clamps the count so the loop never asks getBeat past beatCount-1.
                    size = beatCount - startPosition;
                    start = startPosition;
                }

                // One list is reused on every call, so a list returned earlier is cleared and
                // refilled by the next call.
                if (rangeResult != null){
                    rangeResult.clear();
                }

                for (int i = 0; i < size; i++) {
                    try {
                        int index = start + i;
                        BeatItem data = getBeat(index);
                        // Beats that getBeat reports as null are skipped, so the list can be
                        // shorter than size.
                        if (data != null) {
                            rangeResult.add(data);
                        }
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }catch (IndexOutOfBoundsException indexException){
                        indexException.printStackTrace();
                    }catch (BufferOverflowException overflowException) {
                        overflowException.printStackTrace();
                    }catch (BufferUnderflowException underflowException) {
                        underflowException.printStackTrace();
                    }catch (IllegalArgumentException argException) {
                        argException.printStackTrace();
                    }
                }
            } else if (rangeResult != null) {
                rangeResult.clear();
            }
        }
        return rangeResult;
    }

    public final int binarySearch(int target, int startIndex, int endIndex) throws IOException {

        // A one-index or inverted range returns startIndex without comparing its timestamp with
        // target.
        if (startIndex >= endIndex) {
            return startIndex;
        }

        try{
            int midIndex = (startIndex + endIndex) / 2;

            // Each probe goes through getBeat and may reload beatWindow from the file; a missing
            // beat reads as time -1.
            BeatItem startData = getBeat(startIndex);
            int startTime = (startData != null) ? ((BeatDetectData) startData).timestamp : -1;

            BeatItem midData = getBeat(midIndex);
            int midTime = (midData != null) ? ((BeatDetectData) midData).timestamp : -1;

            BeatItem endData = getBeat(endIndex);
            int endTime = (endData != null) ? ((BeatDetectData) endData).timestamp : -1;

            // Keeps whichever half brackets target, midIndex included, and gives -1 when target
            // lies outside the range's times. Over times 0,10,20,30,40 with target 15: [0,4] has
            // mid time 20 and goes left to [0,2], mid time 10 goes right to [1,2], then start
            // equals mid and 15 < 20 returns 1, the beat at or just before target.
            if (startTime <= target && target <= midTime) {
                return binarySearch(target, startIndex, midIndex);
            } else if (midTime <= target && target <= endTime) {
                if (startIndex == midIndex) {
                    // Two neighbours left: a target at the later beat's time belongs to it.
                    return target >= endTime ? endIndex : midIndex;
                } else {
                    return binarySearch(target, midIndex, endIndex);
                }
            } else {
                return -1;
            }
        }catch (IndexOutOfBoundsException indexException){
            indexException.printStackTrace();
        }catch (BufferOverflowException overflowException) {
            overflowException.printStackTrace();
        }catch (BufferUnderflowException underflowException) {
            underflowException.printStackTrace();
        }catch (IllegalArgumentException argException) {
            argException.printStackTrace();
        }
        // Reached only after one of the caught exceptions.
        return -1;
    }
}
