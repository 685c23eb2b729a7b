package c.f.b.ecg.detail.callback;

import com.zenrenor.mpatchandroidapp.main.fragment.ecgdetail.ECGMainDetailView;

/**
 * Runnable that hands a BLE status text to the detail view's setStatusText when it is run.
 */
public class EcgDetailNotifyRunnable implements Runnable {

    public final ECGMainDetailView.BleStatusListener owner;
    public final String text;

    public EcgDetailNotifyRunnable(ECGMainDetailView.BleStatusListener listener, String state) {
        this.owner = listener;
        this.text = state;
    }

    @Override
    public void run() {
        // Runs on whatever thread posts it, so the poster picks the thread for this view call.
        owner.view.setStatusText(text);
    }

}
