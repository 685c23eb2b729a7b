/*
 * Reassembles frames from bytes that may arrive in arbitrary fragments. While at least four
 * buffered bytes remain, feed checks the front of rawBuffer. A header restarts currentFrame, a
 * footer turns currentFrame into a Frame added to frames, and any other byte moves into
 * currentFrame. Fewer than four leftover bytes wait for the next feed, so a marker split across
 * fragments is still recognised.
 */
package device.protocol;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FrameParser {
    public FrameParser() {
        rawBuffer = new LinkedList<>();
        currentFrame = null;
        frames = new ArrayList<>();
    }

    private final static byte[] header = {(byte) 0x55, (byte) 0xAA, (byte) 0xFF, (byte) 0xFF};
    private final static byte[] footer = {(byte) 0x44, (byte) 0x99, (byte) 0xEE, (byte) 0xEE};

    public List<Byte> rawBuffer;
    public List<Byte> currentFrame;
    public final List<Frame> frames;

    public void feed(byte[] fragment){
        for(byte b : fragment){
            rawBuffer.add(b);
        }

        while(rawBuffer.size() >= 4){

            // Each Byte from the list is unboxed and compared numerically with the marker byte.
            boolean is_header = rawBuffer.get(0) == header[0]
                    & rawBuffer.get(1) == header[1]
                    & rawBuffer.get(2) == header[2]
                    & rawBuffer.get(3) == header[3];

            boolean is_footer = rawBuffer.get(0) == footer[0]
                    & rawBuffer.get(1) == footer[1]
                    & rawBuffer.get(2) == footer[2]
                    & rawBuffer.get(3) == footer[3];

            if(is_header){
                if(currentFrame == null){
                    currentFrame = new ArrayList<>();
                }
                else{
                    currentFrame.clear();
                }
                // A repeated header discards bytes gathered since the last marker.
                for(int i = 0; i < 4; i++) rawBuffer.remove(0);
            }
            else if(is_footer){
                try{
                    // currentFrame is not cleared after a footer. If the Frame constructor throws,
                    // only the stack trace is printed and nothing is added.
                    Frame frame = new Frame(currentFrame);
                    frames.add(frame);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                for(int i = 0; i < 4; i++) rawBuffer.remove(0);
            }
            else{
                if(currentFrame == null){
                    currentFrame = new ArrayList<>();
                }
                currentFrame.add(rawBuffer.remove(0));
            }
        }


    }


}
