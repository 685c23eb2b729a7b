package c.f.b.ecg.detail.callback;

import com.zenrenor.mpatchandroidapp.main.fragment.ecgdetail.ECGMainDetailView;

/**
 * Runnable that hands an elapsed time text to the detail view's setElapsedTime when it is run.
 */
public class EcgDetailShowRunnable implements Runnable {

    public final ECGMainDetailView.ElapsedTimeListener owner;
    public final String text;

    public EcgDetailShowRunnable(ECGMainDetailView.ElapsedTimeListener listener, String state) {
        this.owner = listener;
        this.text = state;
    }

    @Override
    public void run() {
        // Runs on whatever thread posts it, so the poster picks the thread for this view call.
        owner.view.setElapsedTime(text);
    }

}
