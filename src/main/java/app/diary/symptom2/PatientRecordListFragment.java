/*
 * Screen that shows the live header values, namely measurement time, heart rate and activity
 * level, above a container holding the diary list. onCreateView looks up the header views and
 * places a new PatientRecordCategoryFragment in the container through the child fragment manager.
 * setHeartRate and setActivityState write into those views, and ElapsedTimeUpdater writes the
 * elapsed time into measurementTimeView, so all of them depend on onCreateView having run. Each
 * setter checks its view for null, so a call made before the view exists does nothing.
 */
package app.diary.symptom2;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.storage.file.Logger;
import app.storage.file.MessageHandler;
import app.storage.file.MessageHandler2;

import com.zenrenor.mpatchandroidapp.R;

public class PatientRecordListFragment extends Fragment implements MessageHandler, View.OnClickListener {

    /**
     * Replaced by a new instance on every view creation; the list and forms it opens live in this
     * fragment's child container.
     */
    public PatientRecordCategoryFragment categoryFragment;

    public Context context = null;
    /**
     * Created once in onCreateView and kept across later view creations until onDestroy clears it.
     */
    public MessageHandler2 handler = null;
    public View rootView = null;

    public Activity activity = null;

    /**
     * Public because ElapsedTimeUpdater writes the elapsed time text into it directly.
     */
    public TextView measurementTimeView = null;
    public TextView heartRateView = null;
    public TextView activityView = null;
    public ImageView activityIconView = null;

    @Override
    public void handleMessage(Message msg) {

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
     * A null value is ignored, so the view keeps its last heart rate.
     */
    public void setHeartRate(String hr) {
        if(hr == null) {
            return;
        }

        if(heartRateView != null) {
            heartRateView.setText(hr);
        }
    }

    /**
     * Picks one of five icons for levels 1 to 10 in pairs, e.g. "4" gives icon_activity_3_4. Text
     * that is not a number, or a number outside 1 to 10, leaves the icon unchanged, but the raw
     * text is still shown below.
     */
    public void setActivityState(final String vo) {
        try {
            int state = Integer.parseInt(vo);
            switch(state) {
                case 1:
                case 2:
                    if(activityIconView != null) {
                        activityIconView.setImageResource(R.mipmap.icon_activity_1_2);
                    }
                    break;

                case 3:
                case 4:
                    if(activityIconView != null) {
                        activityIconView.setImageResource(R.mipmap.icon_activity_3_4);
                    }
                    break;

                case 5:
                case 6:
                    if(activityIconView != null) {
                        activityIconView.setImageResource(R.mipmap.icon_activity_5_6);
                    }
                    break;

                case 7:
                case 8:
                    if(activityIconView != null) {
                        activityIconView.setImageResource(R.mipmap.icon_activity_7_8);
                    }
                    break;

                case 9:
                case 10:
                    if(activityIconView != null) {
                        activityIconView.setImageResource(R.mipmap.icon_activity_9_10);
                    }
                    break;

                default:
                    break;
            }
        }
        catch(NumberFormatException e) {}

        // Runs after the switch whether parsing worked or not, so the label always shows the value
        // as given.
        if(activityView != null) {
            activityView.setText(vo);
        }
    }

    @Override
    public void onClick(View v) {}

    @Override
    public void onLowMemory() {
        Logger.info("PatientRecordListActivity", "onLowMemory()");

        System.gc();

        super.onLowMemory();
    }

    /**
     * Clears references on destroy; measurementTimeView is kept, so ElapsedTimeUpdater still
     * checks isAdded().
     */
    @Override
    public void onDestroy() {
        Logger.info("PatientRecordListActivity", "onDestroy()");

        handler = null;

        context = null;

        activityIconView = null;
        rootView = null;

        System.gc();

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info("PatientRecordListActivity", "onCreateView()");

        if (getActivity() != null) {
            context = getActivity().getApplicationContext();
        }

        if(inflater != null) {
            if(context == null) {
                context = inflater.getContext();
            }

            rootView = inflater.inflate(R.layout.patient_record_fragment_layout, container, false);
        }

        if (rootView != null) {

            // The null check keeps one handler for the fragment's lifetime rather than making one
            // per view creation.
            if(handler == null) {
                handler = new MessageHandler2(this);
            }
            activity = getActivity();

            // All four header views are looked up here, so the setters work only once the view
            // exists.
            measurementTimeView = rootView.findViewById(R.id.measurement_time);

            heartRateView = rootView.findViewById(R.id.heartrate);

            activityView = rootView.findViewById(R.id.imu_activity);
            activityIconView = rootView.findViewById(R.id.imu_activity_icon);

            // The same fade transition object is used for both the entry and the exit of the list.
            Transition transition = TransitionInflater.from(getContext()).inflateTransition(R.transition.fade_fragment);

            // A new category fragment replaces the last one in this fragment's own manager on every
            // view creation.
            categoryFragment = new PatientRecordCategoryFragment();
            categoryFragment.setEnterTransition(transition);
            categoryFragment.setExitTransition(transition);

            // The child manager ties the list to this fragment's lifecycle; this replace is not
            // put on the back stack, so Back never returns to an empty container.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            transaction.replace(R.id.patient_fragment_container, categoryFragment);
            transaction.commit();
        }

        return rootView;
    }

}
