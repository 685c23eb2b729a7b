/*
 * Settings screen of a measurement: shows device id, start time, app version, heart rate and
 * activity level, and holds four collapsible info sections, at most one opened by clicks at a
 * time. onCreateView inflates the layout once, looks up each view only while its field is null,
 * wires the headers and finish button to one click listener and marks every section collapsed
 * through its header's tag. The listener reads those tags, closes any other open section and
 * animates the chosen one. The finish button opens a reused dialog whose callback can report the
 * measurement's end.
 */
package app.diary.symptom;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.activity.DebouncedClickListener;
import app.activity.IpcListenerManager;
import app.ui.dialog.DialogListener;
import app.ui.dialog.MeasurementFinishDialog;
import app.util.AppUtils;
import app.file.FileManager;
import app.storage.file.FileUtils;
import app.storage.file.Logger;

import com.zenrenor.mpatchandroidapp.R;

/**
 * Acts as the touch listener of the two inner scroll views, so they can scroll inside the outer
 * scroll view.
 */
public class SettingsFragment extends Fragment implements View.OnTouchListener {

    private static final String TAG = "SettingsFragment";

    /**
     * Application context when an activity is attached, otherwise the inflater's; used for file
     * reads, the app version and display density.
     */
    public Context context = null;
    /**
     * Inflated once and kept, so a later onCreateView returns the same view tree until onDestroy
     * clears it.
     */
    public View rootView = null;
    public Activity activity = null;

    public TextView deviceIdText = null;
    public TextView measurementStartTimeText = null;
    public TextView appVersionText = null;
    public LinearLayout finishButton = null;
    public TextView measurementTimeText = null;
    public TextView heartRateText = null;
    public TextView imuActivityText = null;
    public ImageView imuActivityIcon = null;

    public LinearLayout deviceInfoButton = null;
    public LinearLayout appInfoButton = null;
    public LinearLayout privacyPolicyInfoButton = null;
    public LinearLayout opensourceInfoButton = null;

    public LinearLayout deviceInfoExpend = null;
    public LinearLayout appInfoExpend = null;
    public LinearLayout privacyPolicyInfoExpend = null;
    public LinearLayout opensourceInfoExpend = null;

    public ImageView appSelectImage = null;
    public ImageView deviceSelectImage = null;
    public ImageView privacyPolicySelectImage = null;
    public ImageView opensourceSelectImage = null;

    public ScrollView scrollView = null;
    public ScrollView opensourceScrollView = null;
    public ScrollView privacyPolicyScrollView = null;

    /**
     * Built on the first finish click and kept until the dialog's stop callback clears it.
     */
    public MeasurementFinishDialog finishDialog = null;


    /**
     * Handles the four section headers and the finish button. A header click closes its own
     * section when its tag says open; otherwise it first closes every other open section, then
     * opens its own. Each tag is unboxed as a boolean, so onCreateView must have set it before any
     * click.
     */
    public DebouncedClickListener sectionClickListener = new DebouncedClickListener(1000L) {
        @Override
        public void onDebouncedClick(View v) {
            int clickedId = v.getId();
            switch (clickedId) {
                // The finish button only opens the dialog; what follows is decided by
                // dialogCallback.
                case R.id.measurement_finish_btn:
                    showFinishDialog();
                    break;
                case R.id.app_info: {
                    // The tag holds this section's open flag, as last written by
                    // setSectionExpanded.
                    boolean isExpanded = (boolean) appInfoButton.getTag();
                    if (isExpanded == true) {
                        setSectionExpanded(clickedId, false);
                    } else {
                        // collapse all sections except this one
                        if ((boolean) deviceInfoButton.getTag() == true) {
                            setSectionExpanded(R.id.device_info, false);
                        }
                        if ((boolean) privacyPolicyInfoButton.getTag() == true) {
                            setSectionExpanded(R.id.privacy_policy_info, false);
                        }
                        if ((boolean) opensourceInfoButton.getTag() == true) {
                            setSectionExpanded(R.id.opensource_info, false);
                        }
                        setSectionExpanded(clickedId, true);
                    }
                    break;
                }
                case R.id.device_info: {
                    boolean isExpanded = (boolean) deviceInfoButton.getTag();
                    if (isExpanded == true) {
                        setSectionExpanded(clickedId, false);
                    } else {
                        // collapse all sections except this one
                        if ((boolean) appInfoButton.getTag() == true) {
                            setSectionExpanded(R.id.app_info, false);
                        }
                        if ((boolean) privacyPolicyInfoButton.getTag() == true) {
                            setSectionExpanded(R.id.privacy_policy_info, false);
                        }
                        if ((boolean) opensourceInfoButton.getTag() == true) {
                            setSectionExpanded(R.id.opensource_info, false);
                        }
                        setSectionExpanded(clickedId, true);
                    }
                    break;
                }
                case R.id.privacy_policy_info: {
                    boolean isExpanded = (boolean) privacyPolicyInfoButton.getTag();
                    if (isExpanded == true) {
                        setSectionExpanded(clickedId, false);
                    } else {
                        if ((boolean) deviceInfoButton.getTag() == true) {
                            setSectionExpanded(R.id.device_info, false);
                        }
                        if ((boolean) appInfoButton.getTag() == true) {
                            setSectionExpanded(R.id.app_info, false);
                        }
                        if ((boolean) opensourceInfoButton.getTag() == true) {
                            setSectionExpanded(R.id.opensource_info, false);
                        }
                        setSectionExpanded(clickedId, true);
                    }
                    break;
                }
                case R.id.opensource_info: {
                    boolean isExpanded = (boolean) opensourceInfoButton.getTag();
                    if (isExpanded == true) {
                        setSectionExpanded(clickedId, false);
                    } else {
                        if ((boolean) deviceInfoButton.getTag() == true) {
                            setSectionExpanded(R.id.device_info, false);
                        }
                        if ((boolean) appInfoButton.getTag() == true) {
                            setSectionExpanded(R.id.app_info, false);
                        }
                        if ((boolean) privacyPolicyInfoButton.getTag() == true) {
                            setSectionExpanded(R.id.privacy_policy_info, false);
                        }

                        setSectionExpanded(clickedId, true);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Callback of the finish dialog; every method returns 0. Button 1 only closes the dialog,
     * button 2 closes it and, when the IPC manager exists, reports the ECG measurement as
     * finished.
     */
    public DialogListener dialogCallback = new DialogListener() {
        @Override
        public int onStarted() {
            Logger.info(TAG, "IDialogInterface - onDialogReady()");
            return 0;
        }

        @Override
        public int onStopped() {
            Logger.info(TAG, "IDialogInterface - onDialogDestroy()");
            // Drops the dialog's fields and the fragment's reference, so the next finish click
            // builds a fresh dialog and sets its texts again.
            if (finishDialog != null) {
                finishDialog.message = null;
                finishDialog.buttonText = null;
                finishDialog.messageView = null;
                finishDialog.okButton = null;
                finishDialog.exitIcon = null;
                finishDialog.listener = null;
                finishDialog = null;
            }
            return 0;
        }

        @Override
        public int onBackPressed() {
            Logger.info(TAG, "IDialogInterface - onDialogBackPressed()");
            // The reference is kept here; only onStopped clears it.
            if (finishDialog != null) {
                finishDialog.cancel();
            }
            return 0;
        }

        @Override
        public int onButtonClick(int id) {
            // Ids other than 1 and 2 fall through the switch and change nothing.
            Logger.info(TAG, "IDialogInterface - onDialogBtnEvent(), [event:" + id + "]");
            switch (id) {
                case 1: {
                    if (finishDialog != null) {
                        finishDialog.cancel();
                    }
                    break;
                }
                case 2: {
                    if (finishDialog != null) {
                        finishDialog.cancel();
                    }

                    // With no manager instance the report is skipped, though the dialog has still
                    // been closed.
                    if (IpcListenerManager.instance != null) {
                        IpcListenerManager.instance.notifyEcgMeasurementFinished();
                    }
                    break;
                }
            }
            return 0;
        }
    };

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

    public void showAppVersion() {
        FileManager.getInstance(context).getFile(FileUtils.getFirmwareVersionPath(context));
        FileManager.getInstance(context).getFile(FileUtils.getBleFirmwareVersionPath(context));

        // The field is null before onCreateView finds the view and after onDestroy clears it; then
        // nothing is shown.
        if (appVersionText != null) {
            appVersionText.setText(AppUtils.getVersionName(context));
        }
    }

    /**
     * A null value is ignored and the previous heart rate stays on screen.
     */
    public void setHeartRate(String value) {

        if (value == null)
            return;

        if (heartRateText != null) {
            heartRateText.setText(value);
        }
    }

    /**
     * Maps activity levels in pairs to five icons, 1-2, 3-4, 5-6, 7-8 and 9-10; for example "6"
     * shows the 5_6 icon. Numbers outside 1 to 10 and non-numeric text keep the current icon, but
     * the text view is set to the value in every case.
     */
    public void setImuActivity(String value) {
        try {
            switch (Integer.parseInt(value)) {
                case 1:
                case 2:
                    if (imuActivityIcon != null) imuActivityIcon.setImageResource(R.mipmap.icon_activity_1_2);
                    break;
                case 3:
                case 4:
                    if (imuActivityIcon != null) imuActivityIcon.setImageResource(R.mipmap.icon_activity_3_4);
                    break;
                case 5:
                case 6:
                    if (imuActivityIcon != null) imuActivityIcon.setImageResource(R.mipmap.icon_activity_5_6);
                    break;
                case 7:
                case 8:
                    if (imuActivityIcon != null) imuActivityIcon.setImageResource(R.mipmap.icon_activity_7_8);
                    break;
                case 9:
                case 10:
                    if (imuActivityIcon != null) imuActivityIcon.setImageResource(R.mipmap.icon_activity_9_10);
                    break;
                default:
                    break;
            }

        } catch (NumberFormatException exception) {
            // non-numeric value: keep the current icon
        }
        if (imuActivityText != null) {
            imuActivityText.setText(value);
        }
    }

    @Override
    public void onLowMemory() {
        Logger.info(TAG, "onLowMemory()");
        System.gc();
        super.onLowMemory();
    }

    /**
     * While a finger is down or moving in the open-source or privacy scroll view, the outer scroll
     * view is asked not to intercept, so the inner one scrolls; lifting the finger hands control
     * back. Returning false leaves the event to the touched view's own handling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int id = view.getId();
        if (id == R.id.opensource_scroll_view || id == R.id.privacy_policy_scroll_view) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                scrollView.requestDisallowInterceptTouchEvent(false);
            } else {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        }
        return false;
    }

    /**
     * Cancels a showing dialog before the references go, and clears the view fields and rootView,
     * so a later onCreateView would inflate and look up every view anew.
     */
    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy()");
        if (finishDialog != null) {
            finishDialog.cancel();
        }
        finishDialog = null;


        deviceIdText = null;
        measurementStartTimeText = null;
        appVersionText = null;
        finishButton = null;
        measurementTimeText = null;
        heartRateText = null;
        imuActivityIcon = null;

        deviceInfoButton = null;
        appInfoButton = null;

        deviceInfoExpend = null;

        appInfoExpend = null;

        privacyPolicyInfoExpend = null;

        appSelectImage = null;
        deviceSelectImage = null;
        privacyPolicyInfoButton = null;
        privacyPolicySelectImage = null;
        opensourceInfoButton = null;
        opensourceSelectImage = null;
        opensourceInfoExpend = null;

        scrollView = null;
        opensourceScrollView = null;
        privacyPolicyScrollView = null;

        context = null;
        rootView = null;

        System.gc();
        super.onDestroy();

    }

    private void showFinishDialog() {

        // The dialog is only built and shown while the guard isAdded() holds. It is built once and
        // reused on later clicks until the dialog's stop callback clears it.
        if (isAdded()) {
            if (finishDialog == null) {
                finishDialog = new MeasurementFinishDialog(getActivity(), dialogCallback);
                // Texts are set only when the dialog is built; a reused dialog keeps the ones it
                // already has.
                finishDialog.message = getResources().getString(R.string.measurement_finish_dialog_desc);
                finishDialog.buttonText = getResources().getString(R.string.measurement_finish_btn);
            }
            finishDialog.show();
        }
    }

    /**
     * Stores the open flag in the header's tag, swaps the header's arrow image and animates the
     * section height over 500 ms. Heights are in dp scaled by screen density: device info at 120
     * dp on a 2.0 density screen runs between 0 and 240 px.
     */
    private void setSectionExpanded(int viewId, boolean isExpanded) {
        int targetHeightPx = 0;
        // An id outside the four sections changes no tag or image and leaves the height at 0, so
        // the animation runs from 0 to 0.
        switch (viewId) {
            case R.id.device_info: {
                deviceInfoButton.setTag(isExpanded);
                targetHeightPx = 120;
                if (isExpanded) {
                    deviceSelectImage.setImageResource(R.mipmap.btn36_device_select_back);
                } else {
                    deviceSelectImage.setImageResource(R.mipmap.btn36_device_inactive);
                }
                break;
            }
            case R.id.app_info: {
                appInfoButton.setTag(isExpanded);
                targetHeightPx = 70;
                if (isExpanded) {
                    appSelectImage.setImageResource(R.mipmap.btn36_device_select_back);
                } else {
                    appSelectImage.setImageResource(R.mipmap.btn36_device_inactive);
                }
                break;
            }
            case R.id.privacy_policy_info: {
                privacyPolicyInfoButton.setTag(isExpanded);
                targetHeightPx = 200;
                if (isExpanded) {
                    privacyPolicySelectImage.setImageResource(R.mipmap.btn36_device_select_back);
                } else {
                    privacyPolicySelectImage.setImageResource(R.mipmap.btn36_device_inactive);
                }
                break;
            }
            case R.id.opensource_info: {
                opensourceInfoButton.setTag(isExpanded);
                targetHeightPx = 200;
                if (isExpanded) {
                    opensourceSelectImage.setImageResource(R.mipmap.btn36_device_select_back);
                } else {
                    opensourceSelectImage.setImageResource(R.mipmap.btn36_device_inactive);
                }
                break;
            }
        }
        // Uses context, so this must run while the context set in onCreateView is still there.
        float density = context.getResources().getDisplayMetrics().density;
        int targetHeight = (int) (targetHeightPx * density);

        ValueAnimator valueAnimator = null;
        if (isExpanded) {
            // collapsed -> expanded -> 0 -> 사이즈 변경
            valueAnimator = ValueAnimator.ofInt(0, targetHeight);
        } else {
            // expanded -> collapsed -> 사이즈 변경 -> 0
            valueAnimator = ValueAnimator.ofInt(targetHeight, 0);
        }

        valueAnimator.setDuration(500);
        // Each animated value goes to a listener made with this fragment and the section's id.
        valueAnimator.addUpdateListener(new HeightAnimatorUpdateListener( this, viewId));
        valueAnimator.start();
    }

    public static class NoOpAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // No-op implementation
        }
    }

//////////////////////////////////////////////////////////////////
// *
// *  Fragment Basic
// *
//////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate()");
    }

    /**
     * Calling this again reuses rootView and every view field already found, but sets the
     * listeners and tags again, so every section reads as collapsed afterwards.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        Logger.info(TAG, "onCreateView()");
        // The application context is taken first; the inflater's context is only used when no
        // activity is attached.
        if (getActivity() != null) {
            context = getActivity().getApplicationContext();
        }
        if (inflater != null) {
            if (context == null) context = inflater.getContext();
            // Inflated with attachToRoot false, since the fragment manager adds the returned view
            // to the container itself.
            if (rootView == null) rootView = inflater.inflate(R.layout.setting_fragment_layout, group, false);
        }

        if (rootView != null) {
            activity = getActivity();
            if (deviceIdText == null)
                deviceIdText = (TextView) rootView.findViewById(R.id.device_id);
            if (measurementStartTimeText == null)
                measurementStartTimeText = (TextView) rootView.findViewById(R.id.measurement_start_time);
            if (appVersionText == null)
                appVersionText = (TextView) rootView.findViewById(R.id.app_version);
            if (finishButton == null)
                finishButton = (LinearLayout) rootView.findViewById(R.id.measurement_finish_btn);
            if (measurementTimeText == null)
                measurementTimeText = (TextView) rootView.findViewById(R.id.measurement_time);
            if (heartRateText == null) heartRateText = (TextView) rootView.findViewById(R.id.heartrate);
            if (imuActivityText == null)
                imuActivityText = (TextView) rootView.findViewById(R.id.imu_activity);
            if (imuActivityIcon == null)
                imuActivityIcon = (ImageView) rootView.findViewById(R.id.imu_activity_icon);
            if (deviceInfoButton == null)
                deviceInfoButton = (LinearLayout) rootView.findViewById(R.id.device_info);
            if (appInfoButton == null)
                appInfoButton = (LinearLayout) rootView.findViewById(R.id.app_info);
            if (deviceInfoExpend == null)
                deviceInfoExpend = (LinearLayout) rootView.findViewById(R.id.device_info_expend);
            if (appInfoExpend == null)
                appInfoExpend = (LinearLayout) rootView.findViewById(R.id.app_info_expend);
            if (appSelectImage == null)
                appSelectImage = (ImageView) rootView.findViewById(R.id.app_select_img);
            if (deviceSelectImage == null)
                deviceSelectImage = (ImageView) rootView.findViewById(R.id.device_select_img);

            if (privacyPolicyInfoButton == null)
                privacyPolicyInfoButton = (LinearLayout) rootView.findViewById(R.id.privacy_policy_info);
            if (privacyPolicySelectImage == null)
                privacyPolicySelectImage = (ImageView) rootView.findViewById(R.id.privacy_policy_select_img);
            if (privacyPolicyInfoExpend == null)
                privacyPolicyInfoExpend = (LinearLayout) rootView.findViewById(R.id.privacy_policy_info_expend);

            if (opensourceInfoButton == null)
                opensourceInfoButton = (LinearLayout) rootView.findViewById(R.id.opensource_info);
            if (opensourceSelectImage == null)
                opensourceSelectImage = (ImageView) rootView.findViewById(R.id.opensource_select_img);
            if (opensourceInfoExpend == null)
                opensourceInfoExpend = (LinearLayout) rootView.findViewById(R.id.opensource_info_expend);

            if (scrollView == null) scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
            if (opensourceScrollView == null)
                opensourceScrollView = (ScrollView) rootView.findViewById(R.id.opensource_scroll_view);
            if (privacyPolicyScrollView == null)
                privacyPolicyScrollView = (ScrollView) rootView.findViewById(R.id.privacy_policy_scroll_view);

            // All five clickable views share one listener, which tells them apart by view id.
            DebouncedClickListener.setOnClickListeners(sectionClickListener, deviceInfoButton);
            DebouncedClickListener.setOnClickListeners(sectionClickListener, appInfoButton);
            DebouncedClickListener.setOnClickListeners(sectionClickListener, privacyPolicyInfoButton);
            DebouncedClickListener.setOnClickListeners(sectionClickListener, opensourceInfoButton);
            DebouncedClickListener.setOnClickListeners(sectionClickListener, finishButton);

            // Only the two inner scroll views get the touch listener; the outer one is reached
            // through scrollView in onTouch.
            if (opensourceScrollView != null) {
                opensourceScrollView.setOnTouchListener(SettingsFragment.this);
            }
            if (privacyPolicyScrollView != null) {
                privacyPolicyScrollView.setOnTouchListener(SettingsFragment.this);
            }

            showAppVersion();


            // Device id and start time come from stored files; an empty read shows "-" instead.
            if (deviceIdText != null) {
                String value = FileManager.getInstance(context).getFile(FileUtils.getDeviceIdPath(context));
                if (value.isEmpty()) value = "-";
                deviceIdText.setText(value);
            }

            if (measurementStartTimeText != null) {
                String value = FileManager.getInstance(context).getFile(FileUtils.getStartTimePath(context));
                if (value.isEmpty()) value = "-";
                measurementStartTimeText.setText(value);
            }

            // Every section starts collapsed; the click listener unboxes these tags, so they must
            // be set before the user can click.
            deviceInfoButton.setTag(false);
            appInfoButton.setTag(false);
            privacyPolicyInfoButton.setTag(false);
            opensourceInfoButton.setTag(false);

        }

        // Null when no inflater was given and no view was kept from an earlier call.
        return rootView;
    }


}
