/*
 * Splits a byte stream into frames at four-byte sync markers. Callers add bytes to pendingBytes,
 * call parseBuffer to move them into currentFrame and queue finished frames in frames, then take
 * them oldest first with pollFrame. The two lists have separate locks, so pollFrame waits on a
 * parse only while a frame is being queued.
 */
package app.device.spatch;

import java.util.ArrayList;

public class SyncFrameBuffer {

    public enum SyncState {
        SYNC_STOP, SYNC_START
    }

    public enum ProtocolVersion {
        V1_0, V1_1
    }

    /**
     * Bytes not yet parsed; parseBuffer leaves up to three here, since a marker may still be
     * arriving.
     */
    public final ArrayList<Byte> pendingBytes = new ArrayList<>();
    private SyncState syncState = SyncState.SYNC_STOP;
    private ProtocolVersion protocolVersion = ProtocolVersion.V1_0;
    public ArrayList<Byte> currentFrame = new ArrayList<>();
    public final ArrayList<ArrayList<Byte>> frames = new ArrayList<>();

    // Moves the pending bytes into frames, split at the sync markers
    public final void parseBuffer() {
        synchronized (pendingBytes) {
            // Scans one byte at a time: each pass tests the four bytes at the front, then moves
            // only the first into currentFrame, so markers are found at any offset.
            while (pendingBytes.size() >= 4) {
                boolean lineBreak =
                        (pendingBytes.get(0) == (byte) 0b11111111) &
                                (pendingBytes.get(1) == (byte) 0b11111111) &
                                (pendingBytes.get(2) == (byte) 0b11111111) &
                                (pendingBytes.get(3) == (byte) 0b11111111);

                boolean lineBreak11 =
                        ((pendingBytes.get(0) & 0xFF) == 0x7F) &
                                ((pendingBytes.get(1) & 0xFF) == 0x7F) &
                                ((pendingBytes.get(2) & 0xFF) == 0x7F) &
                                ((pendingBytes.get(3) & 0xFF) == 0x7F);

                boolean syncStart11 =
                        (pendingBytes.get(0) == (byte) 0x55) &
                                (pendingBytes.get(1) == (byte) 0xAA) &
                                (pendingBytes.get(2) == (byte) 0xFF) &
                                (pendingBytes.get(3) == (byte) 0xFF);

                // A start marker discards what the frame held so far, so stray bytes before it
                // never reach a packet; in a run of more than four 0xFF bytes the frame restarts
                // at each position and begins with the last four.
                if (lineBreak) {
                    protocolVersion = ProtocolVersion.V1_0;
                    currentFrame = new ArrayList<>();
                } else if (lineBreak11) {
                    // This marker closes the frame with the marker included, and continue skips
                    // the copy below because its four bytes are already moved.
                    for (int i = 0; i < 4; i++) {
                        currentFrame.add(pendingBytes.get(0));
                        pendingBytes.remove(0);
                    }
                    synchronized (frames) {
                        frames.add(currentFrame);
                        currentFrame = new ArrayList<>();
                        continue;
                    }
                } else if (syncStart11) {
                    protocolVersion = ProtocolVersion.V1_1;
                    currentFrame = new ArrayList<>();
                } else {
                    boolean syncEnd =
                            (pendingBytes.get(0) == (byte) 0x44) &
                                    (pendingBytes.get(1) == (byte) 0x99) &
                                    (pendingBytes.get(2) == (byte) 0xEE) &
                                    (pendingBytes.get(3) == (byte) 0xEE);
                    // The frame is queued when the end marker appears, before the marker bytes are
                    // copied, so the queued frame ends just before 0x44 0x99 0xEE 0xEE. The marker
                    // and what follows go to a fresh frame, which the next start marker replaces.
                    if (syncEnd) {
                        synchronized (frames) {
                            frames.add(currentFrame);
                        }
                        currentFrame = new ArrayList<>();
                    }
                }
                currentFrame.add(pendingBytes.get(0));
                pendingBytes.remove(0);
            }
        }
    }

    /**
     * Removes the oldest queued frame and returns it as a new byte array, or null when none is
     * queued.
     */
    public byte[] pollFrame() {
        synchronized (frames) {
            if (frames.size() == 0)
                return null;
            ArrayList<Byte> frame = frames.get(0);
            frames.remove(0);
            byte[] result = new byte[frame.size()];
            for (int x = 0; x < result.length; x++) {
                result[x] = frame.get(x);
            }
            return result;
        }
    }

}
