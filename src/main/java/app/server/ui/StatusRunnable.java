package app.server.ui;

import com.zenrenor.mpatchandroidapp.main.MainActivity;

// be carefully to modify this class with its outer class
public class StatusRunnable implements Runnable {

    public final boolean connected;

    public StatusRunnable(MainActivity parent, boolean flag) {
        this.connected = flag;
    }

    /**
     * Reads the flag and does nothing else.
     */
    public void run() {
        boolean connected = this.connected;
    }
}
