/*
 * Hosts a single child ECGMainTransitionFragment: onCreateView inflates the layout, gives the
 * child one fade transition for enter, exit and reenter, and commits it into the container through
 * the child fragment manager. updateStatus then reads the child's ecgState and writes a status
 * message, and on a not-ready state clears the child's activity and heart-rate readings.
 * updateStatus only takes effect after onCreateView has built the child and the commit has
 * attached it. onDestroy drops the handler, view and context references.
 */
package app.diary.symptom;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.storage.file.MessageHandler2;
import app.storage.file.Logger;
import app.storage.file.MessageHandler;
import com.zenrenor.mpatchandroidapp.R;

public class EcgMainFragment extends Fragment implements View.OnClickListener, MessageHandler {
    /**
     * Created only when null, with this fragment as its target, so a view recreated while the
     * fragment lives keeps the same instance; onDestroy sets it back to null.
     */
    public MessageHandler2 handler = null;
    public Context context = null;
    public View rootView = null;
    /**
     * Replaced by a new instance on each onCreateView; updateStatus reads and writes its fields
     * directly, so it points at whichever child was committed last.
     */
    public ECGMainTransitionFragment contentFragment;

    public EcgMainFragment(){
    }

    @Override
    public void onDetach() {
        Logger.error("ECGMainFragment","onDetach()");
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * This does nothing unless contentFragment exists, isAdded() is true and ecgState is set.
     */
    public void updateStatus(){
        Logger.error("ECGMainFragment", "setStatusChange ");
        if(contentFragment != null && contentFragment.isAdded()){
            if(contentFragment.ecgState != null) {
                // Three outcomes: ready and busy shows the normal message, ready and not busy
                // shows the lead-off message, and not ready shows the check-patch message and
                // resets the readings to "-".
                if (contentFragment.ecgState.ready) {
                    if (contentFragment.ecgState.busy) {
                        contentFragment.statusMsgView.setText(contentFragment.getResources().getString(R.string.ecg_main_normally));
                    } else {
                        contentFragment.statusMsgView.setText(contentFragment.getResources().getString(R.string.ecg_main_lead_off));
                    }
                } else {
                    // In this branch each child view is null-checked before use.
                    if(contentFragment.statusMsgView != null) {
                        contentFragment.statusMsgView.setText(contentFragment.getResources().getString(R.string.ecg_main_check_your_patch));
                    }
                    if(contentFragment.imuActivityView!= null) {
                        contentFragment.imuActivityView.setText("-");
                    }
                    if(contentFragment.symptomAddFragment != null){
                        contentFragment.symptomAddFragment.setImuActivity("-");
                    }
                    // The heartRate field is set even when heartRateView is null, so later reads
                    // of the field see "-" either way.
                    contentFragment.heartRate = "-";
                    if(contentFragment.heartRateView != null){
                        contentFragment.heartRateView.setText("-");
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info("ECGMainFragment", "onCreateView()");
        if(getActivity() != null) {
            // The application context is taken first; the inflater's context is used only when no
            // activity is attached.
            context = getActivity().getApplicationContext();
        }
        if (inflater != null) {
            if(context == null) {
                context = inflater.getContext();
            }
            rootView = inflater.inflate(R.layout.ecg_main_fragment_layout, container, false);
        }
        // If the inflater was null, rootView keeps its previous value, null on the first call, and
        // then no child is created and that value is returned.
        if(rootView != null) {
            if (handler == null) {
                handler = new MessageHandler2(this);
            }
            // The one inflated fade object is shared by all three child transitions set below.
            Transition fade = TransitionInflater.from(getContext()).inflateTransition(R.transition.fade_fragment);
            Transition fade2 = new Fade();
            fade2.setStartDelay(500);

            contentFragment = new ECGMainTransitionFragment();
            contentFragment.setEnterTransition(fade);
            contentFragment.setExitTransition(fade);
            contentFragment.setReenterTransition(fade);
            // The child goes into this fragment's own manager, since the container is in its view.
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Each onCreateView puts a new child in the container in place of the last one.
            fragmentTransaction.replace(R.id.fragment_container, contentFragment);
            fragmentTransaction.commit();
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("ECGMainFragment","onCreate()");
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    @Override
    public void onLowMemory() {
        Logger.info("ECGMainFragment","onLowMemory()");
        System.gc();
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        Logger.info("ECGMainFragment","onDestroy()");
        // These are cleared before super.onDestroy; any later updateStatus still works, since it
        // touches only contentFragment.
        handler = null;
        rootView = null;
        context = null;
        System.gc();
        super.onDestroy();
    }

    @Override
    public void handleMessage(Message msg) {
    }
}
