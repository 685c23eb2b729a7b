package c.f.b.ecg.detail.callback;

import com.zenrenor.mpatchandroidapp.main.fragment.ecgdetail.ECGMainDetailView;

/**
 * Runnable that hands a battery ratio text to the detail view's setBatteryStatus when it is run.
 */
public class EcgDetailUpdateRunnable implements Runnable {

    public final ECGMainDetailView.BatteryRatioListener owner;
    public final String text;

    public EcgDetailUpdateRunnable(ECGMainDetailView.BatteryRatioListener listener, String state) {
        this.owner = listener;
        this.text = state;
    }

    @Override
    public void run() {
        // Runs on whatever thread posts it, so the poster picks the thread for this view call.
        owner.view.setBatteryStatus(text);
    }

}
