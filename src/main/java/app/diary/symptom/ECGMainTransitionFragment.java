/*
 * Shows a live ECG trace from the patch controller's recorder, along with the measurement start
 * time, elapsed time, heart rate, activity level, battery level and a status line chosen from the
 * PatchManager flags. onCreateView builds the views, prepares the symptom fragment and its
 * transition, and sets `started`, which setupGUI needs before it will wire the trace. Tapping the
 * trace opens the detail activity. Tapping add-symptom replaces this fragment with
 * SymptomAddFragment, animating six views across as shared elements. Incoming heart rate and time
 * values are cached in fields, mirrored to the symptom fragment, and written again when its enter
 * transition ends; setActivityBackground detaches the trace's data and setActivityForeground
 * reattaches it.
 */
package app.diary.symptom;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import android.support.v4.view.ViewCompat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.activity.DebouncedClickListener;
import app.activity.EcgRecorder;
import app.activity.PatchController;
import app.activity.PatchManager;
import app.file.FileManager;
import app.storage.file.FileUtils;
import app.storage.file.Logger;
import app.storage.file.MessageHandler;
import app.storage.file.MessageHandler2;
import app.util.DateUtils;

import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.ecgview.spatch.ECGPaperView;
import com.zenrenor.mpatchandroidapp.main.fragment.ecgdetail.ECGMainDetailView;

public class ECGMainTransitionFragment extends Fragment implements MessageHandler {

    /**
     * Holds the activity's application context when an activity is attached, otherwise the
     * inflater's context; onDestroy sets it back to null.
     */
    public Context context = null;
    public PatchController supporter;
    /**
     * PatchManager singleton whose `ready` and `busy` flags choose the status message in setupGUI
     * and are copied into the detail view before it opens.
     */
    public PatchManager ecgState = null;

    public Activity activity = null;
    public View rootView = null;

    /**
     * Created anew in each onCreateView with the shared enter transition, used as the replacement
     * fragment, and kept in step with heart rate, activity level and time.
     */
    public SymptomAddFragment symptomAddFragment = null;

    public ECGPaperView ecgPaperView = null;
    public LinearLayout addSymptomView = null;
    public TextView measurementTimeView = null;
    public TextView heartRateView = null;
    public TextView imuActivityView = null;
    public ImageView measurementTimeIconView = null;
    public ImageView heartRateIconView = null;
    public ImageView imuActivityIconView = null;
    public TextView statusMsgView = null;

    public LinearLayout ecgView = null;
    public TextView measurementStartTimeView = null;
    public TextView batteryView = null;
    public ECGMainDetailView detailView = null;
    /**
     * Gate for setupGUI: until onCreateView sets this, setupGUI returns before touching rootView.
     */
    public boolean started = false;

    /**
     * Last values received, kept so the transition listener can write them again after the symptom
     * screen has animated in.
     */
    public String measurementTime = null;
    public String heartRate = null;
    /**
     * True from launching the detail activity until onActivityResult runs.
     */
    public boolean detailShowing = false;

    public Transition.TransitionListener transitionListener = new Transition.TransitionListener() {

        @Override
        public void onTransitionStart(Transition transition) {
        }

        @Override
        public void onTransitionResume(Transition transition) {
        }

        @Override
        public void onTransitionPause(Transition transition) {
        }

        // Only the end of the symptom fragment's enter transition matters: the cached time is
        // posted through MeasurementTimeUpdater, which also forwards it to the symptom fragment,
        // and the cached heart rate is reapplied to both fragments.
        @Override
        public void onTransitionEnd(Transition transition) {
            if (activity != null) {
                activity.runOnUiThread(new MeasurementTimeUpdater(ECGMainTransitionFragment.this, measurementTime));
            }
            if (heartRate != null) {
                setHeartRate(heartRate);
            }
        }

        @Override
        public void onTransitionCancel(Transition transition) {
        }
    };

    /**
     * All three callbacks are empty; this is the listener that setupGUI registers on the paper
     * view.
     */
    public ECGPaperView.PaperListener paperListener = new ECGPaperView.PaperListener() {

        @Override
        public void onRangeChanged(long startTime, long endTime) {
        }

        @Override
        public void onTimeChanged(long startTime, long endTime, long selectionValue) {
        }

        @Override
        public void onPauseChanged(boolean bPause) {
        }

    };

    /**
     * DebouncedClickListener filters repeated taps using the 500 it is given, so a quick double
     * tap does not start two activities or two transactions.
     */
    public DebouncedClickListener clickListener = new DebouncedClickListener(500) {
        @Override
        public void onDebouncedClick(View v) {
            int id = v.getId();
            switch (id) {
                // The chart and its container share one action. The detail activity is started
                // from the class of the ECGMainDetailView instance built in onCreateView, and its
                // state is pushed in through setters first.
                case R.id.ecg_streaming_view_chart:
                case R.id.ecg_view:
                    if (detailView != null) {
                        // ecgState may have been left null, so it is fetched again before its
                        // flags are read.
                        if (ecgState == null) {
                            ecgState = PatchManager.getInstance(context);
                        }

                        Logger.error("ECGMainTransitionFragment", "isDetailActivityShow()");
                        detailShowing = true;
                        Intent intent = new Intent(context, detailView.getClass());
                        detailView.setSupporter(supporter);
                        detailView.setBleConnected(ecgState.ready);
                        detailView.setLeadOn(ecgState.busy);
                        // Request code 0; onActivityResult clears detailShowing whatever code or
                        // result comes back.
                        ECGMainTransitionFragment.this.startActivityForResult(intent, 0);
                    }
                    break;
                // The background is set to white before the swap. Each addSharedElement pairs a
                // view here, which carries the matching transition name from onCreateView, with
                // the transition name expected in the incoming fragment's views.
                case R.id.add_symptom:
                    if (ecgView != null) {
                        ecgView.setBackgroundColor(getResources().getColor(R.color.main_color_ffffff));
                    }
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // Reordering is allowed so the fragment manager can optimise the transaction,
                    // which is recommended for shared-element transitions.
                    transaction.setReorderingAllowed(true);

                    transaction.addSharedElement(measurementTimeView, "measurement_time");
                    transaction.addSharedElement(heartRateView, "heartrate");
                    transaction.addSharedElement(imuActivityView, "imu_activity");

                    transaction.addSharedElement(measurementTimeIconView, "measurement_time_icon");
                    transaction.addSharedElement(heartRateIconView, "heartrate_icon");
                    transaction.addSharedElement(imuActivityIconView, "imu_activity_icon");

                    transaction.replace(R.id.fragment_container, symptomAddFragment);
                    // Back-stack entry so pressing back pops the symptom fragment and restores
                    // this one.
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;

            }
        }
    };

    /**
     * Optional: if this is never called, setupGUI takes the controller from PatchManager instead.
     */
    public void setSupporter(PatchController supporter) {
        Logger.error("ECGMainTransitionFragment", "setSupporter!!!");
        this.supporter = supporter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("ECGMainTransitionFragment", "onCreate()");
    }

    /**
     * Order matters here: context, then the inflated views, then the transition and symptom
     * fragment. setupGUI and toggleECGPaperView come last because they need rootView, the status
     * views and `started` to be set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info("ECGMainTransitionFragment", "onCreateView()");

        // The application context is preferred; the inflater's context is used only when no
        // activity is attached.
        if (getActivity() != null) {
            context = getActivity().getApplicationContext();
        }
        if (inflater != null) {
            if (context == null) {
                context = inflater.getContext();
            }

            rootView = inflater.inflate(R.layout.ecg_main_transition_fragment_layout, container, false);
        }
        activity = getActivity();
        ecgState = PatchManager.getInstance(context);
        MessageHandler2 handler = new MessageHandler2(this);
        detailView = new ECGMainDetailView();
        started = true;
        detailShowing = false;

        addSymptomView = (LinearLayout) rootView.findViewById(R.id.add_symptom);
        DebouncedClickListener.setOnClickListeners(clickListener, addSymptomView);

        measurementStartTimeView = (TextView) rootView.findViewById(R.id.measurement_start_time);
        measurementTimeView = (TextView) rootView.findViewById(R.id.measurement_time);
        heartRateView = (TextView) rootView.findViewById(R.id.heartrate);
        statusMsgView = (TextView) rootView.findViewById(R.id.status_msg);
        imuActivityView = (TextView) rootView.findViewById(R.id.imu_activity);
        measurementTimeIconView = (ImageView) rootView.findViewById(R.id.measurement_time_icon);
        heartRateIconView = (ImageView) rootView.findViewById(R.id.heartrate_icon);
        imuActivityIconView = (ImageView) rootView.findViewById(R.id.imu_activity_icon);

        ecgView = (LinearLayout) rootView.findViewById(R.id.ecg_view);
        batteryView = (TextView) rootView.findViewById(R.id.battery_value);
        DebouncedClickListener.setOnClickListeners(clickListener, ecgView);

        // One Transition object serves as both the enter and the shared-element enter transition,
        // so its listener sees the end of that transition.
        Transition transitionEnterA = TransitionInflater.from(getContext())
                .inflateTransition(R.transition.fragment_transition);
        transitionEnterA.addListener(transitionListener);

        symptomAddFragment = new SymptomAddFragment();
        symptomAddFragment.setEnterTransition(transitionEnterA);
        symptomAddFragment.setSharedElementEnterTransition(transitionEnterA);

        // Transition names on the source views; each string equals the source view's transition
        // name.
        ViewCompat.setTransitionName(measurementTimeView, "measurement_time");

        heartRateView.setTransitionName("heartrate");
        imuActivityView.setTransitionName("imu_activity");
        measurementTimeIconView.setTransitionName("measurement_time_icon");
        heartRateIconView.setTransitionName("heartrate_icon");
        imuActivityIconView.setTransitionName("imu_activity_icon");

        // The stored start time is read from file. An empty result becomes "-" before formatting,
        // so the view never gets an empty date.
        String date = FileManager.getInstance(context).getFile(FileUtils.getStartTimePath(context));
        if (date.isEmpty()) {
            date = "-";
        }

        measurementStartTimeView.setText(DateUtils.formatMeasurementStart(context, date));

        setupGUI();
        toggleECGPaperView();

        return rootView;
    }

    /**
     * Does nothing when no paper view is bound. Otherwise it detaches the recorder from the detail
     * view and the paper view and drops the reference, so the next setupGUI must look the view up
     * again.
     */
    public void clearECGData() {
        Logger.error("ECGMainTransitionFragment", "clearECGData()");
        if (ecgPaperView == null) {
            return;
        }
        if (detailView != null) {
            detailView.clearEcgManagers();
        }
        ecgPaperView.setECGDataManager(null);
        ecgPaperView.setAlgorithmResultManager(null);
        ecgPaperView = null;
    }

    public void setActivityBackground() {
        Logger.error("ECGMainTransitionFragment", "setActivityBackground()");
        clearECGData();
    }

    /**
     * After onDestroy rootView is null, so a foreground call then changes nothing.
     */
    public void setActivityForeground() {
        Logger.error("ECGMainTransitionFragment", "setActivityForeground()");
        if (rootView != null) {
            setupGUI();
            toggleECGPaperView();
        }

    }

    /**
     * Resolves a controller, first from the field and then from PatchManager, and stops if none
     * exists or onCreateView has not run. It then binds the controller's single recorder as both
     * the data source and the algorithm-result source of the paper view, and sets the status line.
     * For example, ready=true with busy=false gives the lead-off message, while ready=false gives
     * the check-patch message and resets activity level and heart rate to "-".
     */
    public void setupGUI() {
        Logger.error("ECGMainTransitionFragment", "setupGUI!!!");
        ecgState = PatchManager.getInstance(context);
        if (supporter == null) {
            if (ecgState == null) {
                return;
            }
            if (ecgState.getController() == null) {
                return;
            }
            supporter = ecgState.getController();

        }
        if (supporter == null) {
            return;
        }

        if (!started) {
            Logger.error("ECGMainTransitionFragment", "is Start is false");
            return;
        }

        EcgRecorder unitRecorder = supporter.recorder;
        unitRecorder.asCallback();
        Logger.error("ECGMainTransitionFragment", "getUnitMV :" + unitRecorder.sampleRate);

        // Looked up again on every call, because clearECGData clears this field.
        ecgPaperView = (ECGPaperView) rootView.findViewById(R.id.ecg_streaming_view_chart);

        if (ecgPaperView != null) {
            Context ctxt = context;

            Display display = getActivity().getWindowManager().getDefaultDisplay();

            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            display.getMetrics(metrics);
            float densicom = metrics.density;
            DisplayMetrics dpiMetrics = new DisplayMetrics();

            // The x and y dots per inch from the window manager's default display are what
            // setPixelsPerInch receives.
            WindowManager windowManager = (WindowManager) ctxt.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(dpiMetrics);

            System.out.println("density : " + dpiMetrics.densityDpi);
            int screenDen = dpiMetrics.densityDpi;
            float resDensity = metrics.density;
            float densicomX = dpiMetrics.xdpi;
            float densicomY = dpiMetrics.ydpi;

            ecgPaperView.setPixelsPerInch(densicomX, densicomY);
            ecgPaperView.setListener(paperListener);

            DebouncedClickListener.setOnClickListeners(clickListener, ecgPaperView);

            // The paper view starts at zoom 0.5 on every setup, including each return to the
            // foreground.
            ecgPaperView.setZoom(0.5f);

        }

        EcgRecorder dataRecorder = supporter.recorder;
        dataRecorder.asCallback();
        ecgPaperView.setECGDataManager(dataRecorder);
        EcgRecorder resultRecorder = supporter.recorder;
        resultRecorder.getHost();
        ecgPaperView.setAlgorithmResultManager(resultRecorder);
        ecgPaperView.setEventVisible(true);
        ecgPaperView.setPause(false);
        if (ecgState != null) {
            if (ecgState.ready) {
                if (ecgState.busy) {
                    statusMsgView.setText(getResources().getString(R.string.ecg_main_normally));
                } else {
                    statusMsgView.setText(getResources().getString(R.string.ecg_main_lead_off));
                }
            } else {
                if (statusMsgView != null) {
                    statusMsgView.setText(getResources().getString(R.string.ecg_main_check_your_patch));
                }

                if (imuActivityView != null) {
                    imuActivityView.setText("-");
                }
                if (symptomAddFragment != null) {
                    symptomAddFragment.setImuActivity("-");
                }

                // Caching "-" here means a later transition end writes "-" again rather than an
                // older reading.
                String heartrate = "-";
                this.heartRate = heartrate;

                if (heartRateView != null) {
                    heartRateView.setText(heartrate);
                }
            }
        }

    }

    /**
     * Null is ignored. Otherwise a percent sign is appended, so "85" shows as "85%".
     */
    public void setBatteryPercent(String per) {
        if (per == null) {
            return;
        }
        if (batteryView != null) {
            batteryView.setText(per + "%");
        }
    }

    /**
     * Null or empty codes are ignored. Numeric codes pick an icon by pairs 1–2, 3–4, 5–6, 7–8 and
     * 9–10, so "7" selects icon_activity_7_8. Numbers outside 1–10, and text that does not parse,
     * leave the icon as it is, but the raw text is still shown and forwarded.
     */
    public void setImuActivity(String code) {
        if (code == null) {
            return;
        }
        if (code.isEmpty()) {
            return;
        }

        int iCode = 0;
        try {
            iCode = Integer.parseInt(code);
            switch (iCode) {
                case 1:
                case 2:
                    if (imuActivityIconView != null) {
                        imuActivityIconView.setImageResource(R.mipmap.icon_activity_1_2);
                    }
                    break;
                case 3:
                case 4:
                    if (imuActivityIconView != null) {
                        imuActivityIconView.setImageResource(R.mipmap.icon_activity_3_4);
                    }
                    break;
                case 5:
                case 6:
                    if (imuActivityIconView != null) {
                        imuActivityIconView.setImageResource(R.mipmap.icon_activity_5_6);
                    }
                    break;
                case 7:
                case 8:
                    if (imuActivityIconView != null) {
                        imuActivityIconView.setImageResource(R.mipmap.icon_activity_7_8);
                    }
                    break;
                case 9:
                case 10:
                    if (imuActivityIconView != null) {
                        imuActivityIconView.setImageResource(R.mipmap.icon_activity_9_10);
                    }
                    break;
            }
        } catch (NumberFormatException e) {

        }

        if (imuActivityView != null) {
            imuActivityView.setText(code);
        }
        if (symptomAddFragment != null) {
            symptomAddFragment.setImuActivity(code);
        }
    }

    /**
     * The value is cached even when the view is gone, so the transition listener can still apply
     * it to the symptom fragment later.
     */
    public void setHeartRate(String heartrate) {
        if (heartrate == null) {
            return;
        }
        this.heartRate = heartrate;

        if (heartRateView != null) {
            heartRateView.setText(heartrate);
        }
        if (symptomAddFragment != null) {
            symptomAddFragment.setHeartRate(heartrate);
        }
    }

    /**
     * Can be called from any thread, since the update is posted to the UI thread. It is dropped
     * while no activity is held, that is, before onCreateView runs.
     */
    public void postMeasurementTime(String msg) {
        if (activity != null) {
            activity.runOnUiThread(new MeasurementTimeUpdater(this, msg));
        }
    }

    /**
     * Passes true to setECGPaper only when isEcgPaperEnabled reports false; when it is already
     * enabled, the method only logs.
     */
    public void toggleECGPaperView() {
        if (ecgPaperView == null) {
            return;
        }
        boolean hidePaper = !ecgPaperView.isEcgPaperEnabled();
        if (hidePaper == true) {

            Logger.error("ECGMainTransitionFragment", "toggleECGPaperView true");
            ecgPaperView.setECGPaper(hidePaper);
        } else {
            Logger.error("ECGMainTransitionFragment", "toggleECGPaperView false");

        }

    }

    @Override
    public void onStart() {
        Logger.error("ECGMainTransitionFragment", "onStart()");
        super.onStart();
    }

    @Override
    public void onResume() {
        Logger.error("ECGMainTransitionFragment", "onResume()");
        super.onResume();

    }

    @Override
    public void onPause() {
        Logger.error("ECGMainTransitionFragment", "onPause()");
        super.onPause();

    }

    @Override
    public void onStop() {
        Logger.error("ECGMainTransitionFragment", "onStop()");

        super.onStop();
    }

    /**
     * Drops the view references, the detail view, the symptom fragment and the context;
     * ecgPaperView, activity and ecgState are left as they are.
     */
    @Override
    public void onDestroy() {
        Logger.info("ECGMainTransitionFragment", "onDestroy()");
        symptomAddFragment = null;
        addSymptomView = null;
        measurementTimeView = null;
        heartRateView = null;
        statusMsgView = null;
        imuActivityView = null;
        measurementTimeIconView = null;
        heartRateIconView = null;
        imuActivityIconView = null;
        batteryView = null;
        detailView = null;
        rootView = null;
        context = null;
        System.gc();
        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        Logger.info("ECGMainTransitionFragment", "onLowMemory()");
        System.gc();
        super.onLowMemory();
    }

    /**
     * Messages delivered through MessageHandler are ignored.
     */
    @Override
    public void handleMessage(Message msg) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.error("ECGMainTransitionFragment", "onActivityResult - isDetailActivityShow()");
        detailShowing = false;
    }

    public final void adjustZoom(float zoom) {
        if (zoom == 1) {
            return;
        }
        float delta = 1 - zoom;
        delta = Math.abs(delta);
    }

}
