/*
 * Shows a diary form where the user picks symptoms and activities from toggle labels or types free
 * text, then sets a start and end date and time through picker dialogs. Each toggle keeps its
 * selected state as a Boolean in its view tag. toggleSelection flips that tag, and resetSymptoms
 * and resetActivities keep the "none" option and the specific options from being selected at the
 * same time. A single debounced click listener routes every tap, highlights the number of the
 * question being answered, and on completion checks the times, merges the choices into a JSON
 * buffer file for that time range, and leaves the screen. The host pushes heart rate and activity
 * readings in through setHeartRate and setImuActivity. deInit clears the view references on
 * destroy so that late callbacks find null views and skip their work.
 */
package app.diary.symptom;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.activity.DebouncedClickListener;
import app.activity.FileLogger;
import app.server.ui.LogInitializer;
import app.model.symptom.SelectDiseaseResponse;
import app.patientrecord.picker.DatePickerFragment;
import app.patientrecord.picker.DateTimePickedListener;
import app.patientrecord.picker.TimePickerFragment;
import app.util.DateUtils;
import app.file.FileManager;
import app.db.model.RecordBuffer;
import app.storage.file.FileUtils;
import app.storage.file.Logger;
import app.common.text.builder.StringBuilderHelper;

import com.google.gson.Gson;

import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqInsertSymptomRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for adding a symptom / activity diary entry for a time range.
 */
public class SymptomAddFragment extends Fragment implements TextView.OnEditorActionListener, View.OnTouchListener {
	/**
	 * PatchViewPagerAdapter also logs its visibility checks under this tag.
	 */
	public static final String TAG = SymptomAddFragment.class.getSimpleName();

	/**
	 * Holds the application context when an activity is attached, otherwise the inflater's
	 * context. FileManager, the input method service and logWithCategory all read it, and deInit
	 * clears it.
	 */
	public Context context;
	public View rootView;
	public FragmentActivity activity;
	public InputMethodManager inputMethodManager;

	public LinearLayout touchLayout;
	public LinearLayout recordLayout;

	/**
	 * PassedTimeRunnable also writes this label from outside, so it must stay null whenever the
	 * view is gone.
	 */
	public TextView measurementTimeView;
	public TextView heartRateView;
	public TextView imuActivityView;

	public ImageView measurementTimeIcon;
	public ImageView heartRateIcon;
	public ImageView imuActivityIcon;

	public ImageView exitIcon;

	public ImageView firstQuestionSelect;
	public TextView diarySymptomNone;
	public TextView diaryActivityQuickHeart;
	public TextView diaryActivityHeartbeat;
	public TextView diaryActivityDizziness;
	public TextView diaryActivityVomiting;
	public TextView diaryActivityHeadache;
	public TextView diaryActivityBreathing;
	public EditText diarySymptomEtc;

	public ImageView thirdQuestionSelect;
	public TextView diaryActivityNone;
	public TextView diaryActivityJogging;
	public TextView diaryActivityFood;
	public TextView diaryActivityWalk;
	public TextView diaryActivityDischarge;
	public TextView diaryActivityHiking;
	public EditText diaryActivityEtc;

	public ImageView fourthQuestionSelect;
	public TextView startDateView;
	public TextView startTimeView;
	public TextView endDateView;
	public TextView endTimeView;

	public LinearLayout completedLayout;
	public TextView statusMsgView;

	/**
	 * The measurement code stored on the device, sent as the user field of every saved record.
	 * When the file is missing or empty, onCreateView falls back to a fixed default code.
	 */
	public String userCode = null;

	/**
	 * A fragment needs a public no-argument constructor so the framework can recreate it. All view
	 * fields start null here and are bound in onCreateView.
	 */
	public SymptomAddFragment() {
		context = null;
		rootView = null;
		activity = null;
		inputMethodManager = null;
		touchLayout = null;
		recordLayout = null;
		measurementTimeView = null;
		heartRateView = null;
		imuActivityView = null;
		measurementTimeIcon = null;
		heartRateIcon = null;
		imuActivityIcon = null;
		exitIcon = null;
		firstQuestionSelect = null;
		diarySymptomNone = null;
		diaryActivityQuickHeart = null;
		diaryActivityHeartbeat = null;
		diaryActivityDizziness = null;
		diaryActivityVomiting = null;
		diaryActivityHeadache = null;
		diaryActivityBreathing = null;
		diarySymptomEtc = null;
		thirdQuestionSelect = null;
		diaryActivityNone = null;
		diaryActivityJogging = null;
		diaryActivityFood = null;
		diaryActivityWalk = null;
		diaryActivityDischarge = null;
		diaryActivityHiking = null;
		diaryActivityEtc = null;
		fourthQuestionSelect = null;
		startDateView = null;
		startTimeView = null;
		endDateView = null;
		endTimeView = null;
		completedLayout = null;
		statusMsgView = null;
	}

	/**
	 * This override and the onResume, onStart and onStop overrides below only pass through to the
	 * superclass.
	 */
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
	 * Binds every view, installs the listeners and sets the initial form state before returning
	 * the root view. In that state both "none" options are selected, every specific toggle is
	 * cleared, and the start and end fields show the current date and time.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.info(TAG, "onCreateView()");

		// The application context is preferred because it outlives this fragment. The context is
		// kept in a field and used after the view is created.
		if((getActivity() != null))
			this.context = getActivity().getApplicationContext();

		if(inflater != null) {
			// Used only when no activity was attached, so that the file lookup and the
			// system-service call below still have a context.
			if(this.context == null)
				this.context = inflater.getContext();

			this.rootView = inflater.inflate(R.layout.symptom_add_fragment_layout, container, false);
		}

		this.activity = getActivity();

		// The returned string is the content of the measurement-code file. A null or empty result
		// is handled by the default on the next line.
		this.userCode = FileManager.getInstance(this.context).getFile(FileUtils.getMeasurementCodePath(this.context));

		if(this.userCode == null || this.userCode.isEmpty())
			this.userCode = "AAAAAA";

		this.touchLayout = (LinearLayout)this.rootView.findViewById(R.id.touch);
		this.recordLayout = (LinearLayout)this.rootView.findViewById(R.id.record_layout);
		this.inputMethodManager = (InputMethodManager)this.context.getSystemService(Context.INPUT_METHOD_SERVICE);

		this.measurementTimeView = (TextView)this.rootView.findViewById(R.id.measurement_time);
		this.heartRateView = (TextView)this.rootView.findViewById(R.id.heartrate);
		this.imuActivityView = (TextView)this.rootView.findViewById(R.id.imu_activity);

		this.measurementTimeIcon = (ImageView)this.rootView.findViewById(R.id.measurement_time_icon);
		this.heartRateIcon = (ImageView)this.rootView.findViewById(R.id.heartrate_icon);
		this.imuActivityIcon = (ImageView)this.rootView.findViewById(R.id.imu_activity_icon);

		this.exitIcon = (ImageView)this.rootView.findViewById(R.id.exit);

		this.firstQuestionSelect = (ImageView)this.rootView.findViewById(R.id.first_question_select);
		this.diarySymptomNone = (TextView)this.rootView.findViewById(R.id.diary_symptom_none);
		this.diaryActivityQuickHeart = (TextView)this.rootView.findViewById(R.id.diary_activity_quick_heart);
		this.diaryActivityHeartbeat = (TextView)this.rootView.findViewById(R.id.diary_activity_heartbeat);
		this.diaryActivityDizziness = (TextView)this.rootView.findViewById(R.id.diary_activity_dizziness);
		this.diaryActivityVomiting = (TextView)this.rootView.findViewById(R.id.diary_activity_vomiting);
		this.diaryActivityHeadache = (TextView)this.rootView.findViewById(R.id.diary_activity_headache);
		this.diaryActivityBreathing = (TextView)this.rootView.findViewById(R.id.diary_activity_difficulty_in_breathing);
		this.diarySymptomEtc = (EditText)this.rootView.findViewById(R.id.diary_symptom_etc);

		this.thirdQuestionSelect = (ImageView)this.rootView.findViewById(R.id.third_question_select);
		this.diaryActivityNone = (TextView)this.rootView.findViewById(R.id.diary_activity_none);
		this.diaryActivityJogging = (TextView)this.rootView.findViewById(R.id.diary_activity_jogging);
		this.diaryActivityFood = (TextView)this.rootView.findViewById(R.id.diary_activity_food);
		this.diaryActivityWalk = (TextView)this.rootView.findViewById(R.id.diary_activity_walk);
		this.diaryActivityDischarge = (TextView)this.rootView.findViewById(R.id.diary_activity_discharge);
		this.diaryActivityHiking = (TextView)this.rootView.findViewById(R.id.diary_activity_hiking);
		this.diaryActivityEtc = (EditText)this.rootView.findViewById(R.id.diary_activity_etc);

		this.fourthQuestionSelect = (ImageView)this.rootView.findViewById(R.id.fourth_question_select);
		this.startDateView = (TextView)this.rootView.findViewById(R.id.start_date);
		this.startTimeView = (TextView)this.rootView.findViewById(R.id.start_time);
		this.endDateView = (TextView)this.rootView.findViewById(R.id.end_date);
		this.endTimeView = (TextView)this.rootView.findViewById(R.id.end_time);

		this.completedLayout = (LinearLayout)this.rootView.findViewById(R.id.completed);
		this.statusMsgView = (TextView)this.rootView.findViewById(R.id.status_msg);

		// Every tappable view, including the date, time and completion controls, shares the single
		// clickListener instance. onDebouncedClick tells the views apart by their id.
		DebouncedClickListener.setOnClickListeners(this.clickListener, this.recordLayout);
		DebouncedClickListener.setOnClickListeners(this.clickListener, this.exitIcon);
		DebouncedClickListener.setOnClickListeners(this.clickListener, this.diarySymptomNone);
		DebouncedClickListener.setOnClickListeners(this.clickListener, this.diaryActivityQuickHeart);
		DebouncedClickListener.setOnClickListeners(this.clickListener, this.diaryActivityHeartbeat);
		DebouncedClickListener.setOnClickListeners(this.clickListener, this.diaryActivityDizziness);
		DebouncedClickListener.setOnClickListeners(this.clickListener, this.diaryActivityVomiting);
		DebouncedClickListener.setOnClickListeners(this.clickListener, this.diaryActivityHeadache);
		DebouncedClickListener.setOnClickListeners(this.clickListener, this.diaryActivityBreathing);
		DebouncedClickListener.setOnClickListeners(this.clickListener, this.diaryActivityNone);
		DebouncedClickListener.setOnClickListeners(this.clickListener, this.diaryActivityJogging);
		DebouncedClickListener.setOnClickListeners(this.clickListener, this.diaryActivityFood);
		DebouncedClickListener.setOnClickListeners(this.clickListener, this.diaryActivityWalk);
		DebouncedClickListener.setOnClickListeners(this.clickListener, this.diaryActivityDischarge);
		DebouncedClickListener.setOnClickListeners(this.clickListener, this.diaryActivityHiking);
		DebouncedClickListener.setOnClickListeners(this.clickListener, this.startDateView);
		DebouncedClickListener.setOnClickListeners(this.clickListener, this.startTimeView);
		DebouncedClickListener.setOnClickListeners(this.clickListener, this.endDateView);
		DebouncedClickListener.setOnClickListeners(this.clickListener, this.endTimeView);
		DebouncedClickListener.setOnClickListeners(this.clickListener, this.completedLayout);

		// With IME_ACTION_DONE, the keyboard's done key on either free-text field reaches
		// onEditorAction, which hides the keyboard.
		this.diarySymptomEtc.setOnEditorActionListener(this);
		this.diaryActivityEtc.setOnEditorActionListener(this);
		this.diarySymptomEtc.setImeOptions(EditorInfo.IME_ACTION_DONE);
		this.diaryActivityEtc.setImeOptions(EditorInfo.IME_ACTION_DONE);

		// Every toggle must hold a Boolean tag before the first click, because toggleSelection and
		// getSelectedSymptoms/getSelectedActivities cast getTag() straight to boolean. A missing
		// tag would make that unboxing throw.
		this.diaryActivityQuickHeart.setTag(Boolean.valueOf(false));
		this.diaryActivityHeartbeat.setTag(Boolean.valueOf(false));
		this.diaryActivityDizziness.setTag(Boolean.valueOf(false));
		this.diaryActivityVomiting.setTag(Boolean.valueOf(false));
		this.diaryActivityHeadache.setTag(Boolean.valueOf(false));
		this.diaryActivityBreathing.setTag(Boolean.valueOf(false));

		this.diaryActivityJogging.setTag(Boolean.valueOf(false));
		this.diaryActivityFood.setTag(Boolean.valueOf(false));
		this.diaryActivityWalk.setTag(Boolean.valueOf(false));
		this.diaryActivityDischarge.setTag(Boolean.valueOf(false));
		this.diaryActivityHiking.setTag(Boolean.valueOf(false));

		// Selecting "none" first and then calling resetActivities(true) gives the starting state
		// of "none" on and all five specific activities off. The symptom group below is set up in
		// the same way.
		this.diaryActivityNone.setTag(Boolean.valueOf(true));
		StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, this.diaryActivityNone);
		this.diaryActivityNone.setTextColor(getResources().getColor(R.color.main_color_ffffff));
		resetActivities(true);

		this.diarySymptomNone.setTag(Boolean.valueOf(true));
		StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, this.diarySymptomNone);
		this.diarySymptomNone.setTextColor(getResources().getColor(R.color.main_color_ffffff));
		resetSymptoms(true);

		// The start and end fields both get the current date and time, so a form the user never
		// touches submits a range where start equals end.
		this.startDateView.setText(DateUtils.getCurrentDate());
		this.startTimeView.setText(DateUtils.getCurrentTime());
		this.endDateView.setText(DateUtils.getCurrentDate());
		this.endTimeView.setText(DateUtils.getCurrentTime());

		StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.startDateView);
		StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.startTimeView);
		StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.endDateView);
		StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.endTimeView);

		// Transition names are only supported from API 21, so this block is skipped on older
		// devices. The names pair these views with the matching views on the screen this form
		// opens from, for shared-element transitions.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ViewCompat.setTransitionName(this.measurementTimeView, "measurement_time");
			this.heartRateView.setTransitionName("heartrate");
			this.imuActivityView.setTransitionName("imu_activity");
			this.measurementTimeIcon.setTransitionName("measurement_time_icon");
			this.heartRateIcon.setTransitionName("heartrate_icon");
			this.imuActivityIcon.setTransitionName("imu_activity_icon");
		}

		// Touching anywhere on the outer layout hides the keyboard. onTouch returns false, so the
		// touch is still delivered as usual.
		this.touchLayout.setOnTouchListener(this);
		return this.rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.info(TAG, "onCreate()");
	}

	@Override
	public void onDestroy() {
		Logger.info(TAG, "onDestroy()");
		// The views are cleared before super.onDestroy, so callbacks that arrive afterwards find
		// null views and skip their work.
		deInit();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		Logger.info(TAG, "onLowMemory()");
		super.onLowMemory();

		// Only asks the runtime to collect garbage. No fields are cleared here.
		System.gc();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		hideKeyboard();
		// Returning false leaves the touch unconsumed, so scrolling and clicks under the touch
		// layout still work.
		return false;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The action is consumed only for the done key on one of the two free-text fields. Any
		// other view or action returns false, and the default editor handling applies.
		boolean result = false;

		if(v.getId() == R.id.diary_activity_etc) {
			if(actionId == EditorInfo.IME_ACTION_DONE) {
				hideKeyboard();
				result = true;
			}
		} else if(v.getId() == R.id.diary_symptom_etc) {
			if(actionId == EditorInfo.IME_ACTION_DONE) {
				hideKeyboard();
				result = true;
			}
		}

		return result;
	}

	public void setHeartRate(String heartRate) {
		// A null reading is ignored, and the view is skipped when the form has not been created
		// yet or has been destroyed.
		if(heartRate == null)
			return;

		if(this.heartRateView != null) {
			this.heartRateView.setText(heartRate);
		}
	}

	public void setImuActivity(String imuActivity) {

		try {
			// Readings 1 to 10 map in pairs to five icons. For example, "7" and "8" both show
			// icon_activity_7_8. Any other number, text that does not parse, or null (parseInt
			// throws NumberFormatException for it) leaves the icon as it was.
			switch (Integer.parseInt(imuActivity)) {
				case 1:
				case 2:
					if (this.imuActivityIcon != null)
						this.imuActivityIcon.setImageResource(R.mipmap.icon_activity_1_2);
					break;

				case 3:
				case 4:
					if (this.imuActivityIcon != null)
						this.imuActivityIcon.setImageResource(R.mipmap.icon_activity_3_4);
					break;

				case 5:
				case 6:
					if (this.imuActivityIcon != null)
						this.imuActivityIcon.setImageResource(R.mipmap.icon_activity_5_6);
					break;

				case 7:
				case 8:
					if (this.imuActivityIcon != null)
						this.imuActivityIcon.setImageResource(R.mipmap.icon_activity_7_8);
					break;

				case 9:
				case 10:
					if (this.imuActivityIcon != null)
						this.imuActivityIcon.setImageResource(R.mipmap.icon_activity_9_10);
					break;

				default:
					break;
			}
		} catch (NumberFormatException e) {
		}

		// The raw string is shown even when it did not match any icon.
		if(this.imuActivityView != null) {
			this.imuActivityView.setText(imuActivity);
		}
	}

	public final void resetSymptoms(boolean symptomNoneCheck) {
		// With true, called after "none" is selected, all six specific symptoms are cleared. With
		// false, called after a specific symptom is selected, only "none" is cleared. Together the
		// two branches keep "none" and the specific choices from being on at the same time. The
		// free-text field is never touched.
		if (symptomNoneCheck) {
			if(this.diaryActivityQuickHeart != null) {
				this.diaryActivityQuickHeart.setTag(Boolean.valueOf(false));
				StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityQuickHeart);
				StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityQuickHeart);
			}

			if(this.diaryActivityHeartbeat != null) {
				this.diaryActivityHeartbeat.setTag(Boolean.valueOf(false));
				StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityHeartbeat);
				StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityHeartbeat);
			}

			if(this.diaryActivityDizziness != null) {
				this.diaryActivityDizziness.setTag(Boolean.valueOf(false));
				StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityDizziness);
				StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityDizziness);
			}

			if(this.diaryActivityVomiting != null) {
				this.diaryActivityVomiting.setTag(Boolean.valueOf(false));
				StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityVomiting);
				StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityVomiting);
			}

			if(this.diaryActivityHeadache != null) {
				this.diaryActivityHeadache.setTag(Boolean.valueOf(false));
				StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityHeadache);
				StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityHeadache);
			}

			if(this.diaryActivityBreathing != null) {
				this.diaryActivityBreathing.setTag(Boolean.valueOf(false));
				StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityBreathing);
				StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityBreathing);
			}

		} else {
			if(this.diarySymptomNone != null) {
				this.diarySymptomNone.setTag(Boolean.valueOf(false));
				StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diarySymptomNone);
				StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diarySymptomNone);
			}
		}
	}

	public final void resetActivities(boolean activityNoneCheck) {
		// Same rule for the activity group. True clears the five specific activities, and false
		// clears only the "none" activity.
		if (activityNoneCheck) {
			if(this.diaryActivityJogging != null) {
				this.diaryActivityJogging.setTag(Boolean.valueOf(false));
				StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityJogging);
				StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityJogging);
			}

			if(this.diaryActivityHiking != null) {
				this.diaryActivityHiking.setTag(Boolean.valueOf(false));
				StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityHiking);
				StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityHiking);
			}

			if(this.diaryActivityWalk != null) {
				this.diaryActivityWalk.setTag(Boolean.valueOf(false));
				StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityWalk);
				StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityWalk);
			}

			if(this.diaryActivityFood != null) {
				this.diaryActivityFood.setTag(Boolean.valueOf(false));
				StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityFood);
				StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityFood);
			}

			if(this.diaryActivityDischarge != null) {
				this.diaryActivityDischarge.setTag(Boolean.valueOf(false));
				StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityDischarge);
				StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityDischarge);
			}

		} else {
			if(this.diaryActivityNone != null) {
				this.diaryActivityNone.setTag(Boolean.valueOf(false));
				StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityNone);
				StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityNone);
			}
		}
	}

	/**
	 * Returns the typed text first, then the label text of each selected symptom in a fixed order.
	 * The "none" option is never added. So a form with only "none" selected and no text gives an
	 * empty list, and if the activity list is empty too, completion shows error message 01.
	 */
	public final List<String> getSelectedSymptoms() {
		List<String> array = new ArrayList<String>();

		if(this.diarySymptomEtc != null) {
			if (this.diarySymptomEtc.getText().toString() != null && this.diarySymptomEtc.getText().toString().isEmpty() == false)
				array.add(this.diarySymptomEtc.getText().toString());
		}

		if(this.diaryActivityQuickHeart != null) {
			// The tag is the Boolean set in onCreateView or toggleSelection. Only the labels whose
			// tag is true are added.
			if((boolean)this.diaryActivityQuickHeart.getTag()) {
				StringBuilderHelper.addTextTo(this.diaryActivityQuickHeart, array);
			}
		}

		if(this.diaryActivityHeartbeat != null) {
			if((boolean)this.diaryActivityHeartbeat.getTag()) {
				StringBuilderHelper.addTextTo(this.diaryActivityHeartbeat, array);
			}
		}

		if(this.diaryActivityDizziness != null) {
			if((boolean)this.diaryActivityDizziness.getTag()) {
				StringBuilderHelper.addTextTo(this.diaryActivityDizziness, array);
			}
		}

		if(this.diaryActivityVomiting != null) {
			if((boolean)this.diaryActivityVomiting.getTag()) {
				StringBuilderHelper.addTextTo(this.diaryActivityVomiting, array);
			}
		}

		if(this.diaryActivityHeadache != null) {
			if((boolean)this.diaryActivityHeadache.getTag()) {
				StringBuilderHelper.addTextTo(this.diaryActivityHeadache, array);
			}
		}

		if(this.diaryActivityBreathing != null) {
			if((boolean)this.diaryActivityBreathing.getTag()) {
				StringBuilderHelper.addTextTo(this.diaryActivityBreathing, array);
			}
		}

		return array;
	}

	/**
	 * Built the same way as getSelectedSymptoms: the typed text first, then the selected labels in
	 * the order jogging, food, walk, discharge, hiking. The "none" activity never appears.
	 */
	public final List<String> getSelectedActivities() {
		List<String> array = new ArrayList<String>();

		if(this.diaryActivityEtc != null) {
			if (this.diaryActivityEtc.getText().toString() != null && this.diaryActivityEtc.getText().toString().isEmpty() == false) {
				array.add(this.diaryActivityEtc.getText().toString());
			}
		}

		if(this.diaryActivityJogging != null) {
			if((boolean)this.diaryActivityJogging.getTag()) {
				StringBuilderHelper.addTextTo(this.diaryActivityJogging, array);
			}
		}

		if(this.diaryActivityFood != null) {
			if((boolean)this.diaryActivityFood.getTag()) {
				StringBuilderHelper.addTextTo(this.diaryActivityFood, array);
			}
		}

		if(this.diaryActivityWalk != null) {
			if((boolean)this.diaryActivityWalk.getTag()) {
				StringBuilderHelper.addTextTo(this.diaryActivityWalk, array);
			}
		}

		if(this.diaryActivityDischarge != null) {
			if((boolean)this.diaryActivityDischarge.getTag()) {
				StringBuilderHelper.addTextTo(this.diaryActivityDischarge, array);
			}
		}

		if(this.diaryActivityHiking != null) {
			if((boolean)this.diaryActivityHiking.getTag()) {
				StringBuilderHelper.addTextTo(this.diaryActivityHiking, array);
			}
		}

		return array;
	}

	// Marks the number icon of the question being answered (1, 3 or 4)
	public final void updateQuestionImages(final int state) {
		// Each handled state selects exactly one of the three icons and sets the other two to
		// normal. Any other value, such as 2, leaves all three unchanged.
		switch (state) {
			case 1:
				if(this.firstQuestionSelect != null)
					this.firstQuestionSelect.setImageResource(R.mipmap.num_select);

				if(this.thirdQuestionSelect != null)
					this.thirdQuestionSelect.setImageResource(R.mipmap.num_normal);

				if(this.fourthQuestionSelect != null)
					this.fourthQuestionSelect.setImageResource(R.mipmap.num_normal);
				break;

			case 3:
				if(this.firstQuestionSelect != null)
					this.firstQuestionSelect.setImageResource(R.mipmap.num_normal);

				if(this.thirdQuestionSelect != null)
					this.thirdQuestionSelect.setImageResource(R.mipmap.num_select);

				if(this.fourthQuestionSelect != null)
					this.fourthQuestionSelect.setImageResource(R.mipmap.num_normal);
				break;

			case 4:
				if(this.firstQuestionSelect != null)
					this.firstQuestionSelect.setImageResource(R.mipmap.num_normal);

				if(this.thirdQuestionSelect != null)
					this.thirdQuestionSelect.setImageResource(R.mipmap.num_normal);

				if(this.fourthQuestionSelect != null)
					this.fourthQuestionSelect.setImageResource(R.mipmap.num_select);
				break;

			default:
				break;
		}
	}

	/**
	 * showDatePicker and showTimePicker hand this listener to the picker they open, together with
	 * an isStart flag. The picker reports back through the start or end callback, and that
	 * callback writes the field it belongs to.
	 */
	public DateTimePickedListener dateTimeListener = new DateTimePickedListener() {
		@Override
		public void onEndDate(int year, int month, int day) {
			String dayString = null;

			// Values below 10 are built on a "0" prefix so that each part has two digits. Month 3
			// and day 7 give the text "<year>-03-07".
			if(day < 10)
				dayString = StringBuilderHelper.appendToString(day, StringBuilderHelper.builderOf("0"));
			else
				dayString = String.valueOf(day);

			String monthString = null;

			if(month < 10)
				monthString = StringBuilderHelper.appendToString(month, StringBuilderHelper.builderOf("0"));
			else
				monthString = String.valueOf(month);

			// The view is null after deInit, so a picker result that arrives after the form is
			// destroyed is dropped.
			if(endDateView != null) {
				endDateView.setText(String.valueOf(year) + "-" + monthString + "-" + dayString);
				StringBuilderHelper.setTextColorRes(SymptomAddFragment.this, R.color.main_color_666666, endDateView);
			}
		}

		@Override
		public void onStartDate(int year, int month, int day) {
			String dayString = null;

			if(day < 10)
				dayString = StringBuilderHelper.appendToString(day, StringBuilderHelper.builderOf("0"));
			else
				dayString = String.valueOf(day);

			String monthString = null;

			if(month < 10)
				monthString = StringBuilderHelper.appendToString(month, StringBuilderHelper.builderOf("0"));
			else
				monthString = String.valueOf(month);

			if(startDateView != null) {
				startDateView.setText(String.valueOf(year) + "-" + monthString + "-" + dayString);
				StringBuilderHelper.setTextColorRes(SymptomAddFragment.this, R.color.main_color_666666, startDateView);
			}
		}

		@Override
		public void onEndTime(int hour, int minute) {
			String hourStr = null;

			// Times are padded the same way. Hour 9 and minute 5 give the text "09:05".
			// showTimePicker later reads the hour and minute back from this layout.
			if(hour < 10)
				hourStr = StringBuilderHelper.appendToString(hour, StringBuilderHelper.builderOf("0"));
			else
				hourStr = String.valueOf(hour);

			String minuteStr = null;

			if(minute < 10)
				minuteStr = StringBuilderHelper.appendToString(minute, StringBuilderHelper.builderOf("0"));
			else
				minuteStr = String.valueOf(minute);

			if(endTimeView != null) {
				endTimeView.setText(hourStr + ":" + minuteStr);
				StringBuilderHelper.setTextColorRes(SymptomAddFragment.this, R.color.main_color_666666, endTimeView);
			}
		}

		@Override
		public void onStartTime(int hour, int minute) {
			String hourStr = null;

			if(hour < 10)
				hourStr = StringBuilderHelper.appendToString(hour, StringBuilderHelper.builderOf("0"));
			else
				hourStr = String.valueOf(hour);

			String minuteStr = null;

			if(minute < 10)
				minuteStr = StringBuilderHelper.appendToString(minute, StringBuilderHelper.builderOf("0"));
			else
				minuteStr = String.valueOf(minute);

			if(startTimeView != null) {
				startTimeView.setText(hourStr + ":" + minuteStr);
				StringBuilderHelper.setTextColorRes(SymptomAddFragment.this, R.color.main_color_666666, startTimeView);
			}
		}
	};

	/**
	 * Flips the Boolean tag of the tapped toggle and switches it between the selected and normal
	 * look. Selecting an option also calls the reset method that clears the opposite side of its
	 * group. For example, with "none" on, tapping dizziness turns dizziness on and
	 * resetSymptoms(false) turns "none" off. Deselecting an option never turns "none" back on, so
	 * a group can end up with nothing selected.
	 */
	public final void toggleSelection(int id) {
		switch (id) {
			case R.id.diary_symptom_none:
				if(this.diarySymptomNone != null) {
					if ((boolean) this.diarySymptomNone.getTag()) {
						this.diarySymptomNone.setTag(Boolean.valueOf(false));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diarySymptomNone);
						StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diarySymptomNone);
					} else {
						// Selecting "none" clears all six specific symptoms.
						this.diarySymptomNone.setTag(Boolean.valueOf(true));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, this.diarySymptomNone);
						this.diarySymptomNone.setTextColor(getResources().getColor(R.color.main_color_ffffff));
						resetSymptoms(true);
					}
				}
				break;

			case R.id.diary_activity_quick_heart:
				if(this.diaryActivityQuickHeart != null) {
					if ((boolean) this.diaryActivityQuickHeart.getTag()) {
						this.diaryActivityQuickHeart.setTag(Boolean.valueOf(false));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityQuickHeart);
						StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityQuickHeart);
					} else {
						this.diaryActivityQuickHeart.setTag(Boolean.valueOf(true));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, this.diaryActivityQuickHeart);
						this.diaryActivityQuickHeart.setTextColor(getResources().getColor(R.color.main_color_ffffff));
						resetSymptoms(false);
					}
				}
				break;

			case R.id.diary_activity_heartbeat:
				if(this.diaryActivityHeartbeat != null) {
					if ((boolean) this.diaryActivityHeartbeat.getTag()) {
						this.diaryActivityHeartbeat.setTag(Boolean.valueOf(false));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityHeartbeat);
						StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityHeartbeat);
					} else {
						this.diaryActivityHeartbeat.setTag(Boolean.valueOf(true));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, this.diaryActivityHeartbeat);
						this.diaryActivityHeartbeat.setTextColor(getResources().getColor(R.color.main_color_ffffff));
						resetSymptoms(false);
					}
				}
				break;

			case R.id.diary_activity_dizziness:
				if(this.diaryActivityDizziness != null) {
					if ((boolean) this.diaryActivityDizziness.getTag()) {
						this.diaryActivityDizziness.setTag(Boolean.valueOf(false));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityDizziness);
						StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityDizziness);
					} else {
						this.diaryActivityDizziness.setTag(Boolean.valueOf(true));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, this.diaryActivityDizziness);
						this.diaryActivityDizziness.setTextColor(getResources().getColor(R.color.main_color_ffffff));
						resetSymptoms(false);
					}
				}
				break;

			case R.id.diary_activity_vomiting:
				if(this.diaryActivityVomiting != null) {
					if ((boolean) this.diaryActivityVomiting.getTag()) {
						this.diaryActivityVomiting.setTag(Boolean.valueOf(false));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityVomiting);
						StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityVomiting);
					} else {
						this.diaryActivityVomiting.setTag(Boolean.valueOf(true));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, this.diaryActivityVomiting);
						this.diaryActivityVomiting.setTextColor(getResources().getColor(R.color.main_color_ffffff));
						resetSymptoms(false);
					}
				}
				break;

			case R.id.diary_activity_headache:
				if(this.diaryActivityHeadache != null) {
					if ((boolean) this.diaryActivityHeadache.getTag()) {
						this.diaryActivityHeadache.setTag(Boolean.valueOf(false));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityHeadache);
						StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityHeadache);
					} else {
						this.diaryActivityHeadache.setTag(Boolean.valueOf(true));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, this.diaryActivityHeadache);
						this.diaryActivityHeadache.setTextColor(getResources().getColor(R.color.main_color_ffffff));
						resetSymptoms(false);
					}
				}
				break;

			case R.id.diary_activity_difficulty_in_breathing:
				if(this.diaryActivityBreathing != null) {
					if ((boolean) this.diaryActivityBreathing.getTag()) {
						this.diaryActivityBreathing.setTag(Boolean.valueOf(false));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityBreathing);
						StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityBreathing);
					} else {
						this.diaryActivityBreathing.setTag(Boolean.valueOf(true));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, this.diaryActivityBreathing);
						this.diaryActivityBreathing.setTextColor(getResources().getColor(R.color.main_color_ffffff));
						resetSymptoms(false);
					}
				}
				break;

			case R.id.diary_activity_none:
				if(this.diaryActivityNone != null) {
					if ((boolean) this.diaryActivityNone.getTag()) {
						this.diaryActivityNone.setTag(Boolean.valueOf(false));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityNone);
						StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityNone);
					} else {
						this.diaryActivityNone.setTag(Boolean.valueOf(true));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, this.diaryActivityNone);
						this.diaryActivityNone.setTextColor(getResources().getColor(R.color.main_color_ffffff));
						// Selecting the "none" activity clears the five specific activities.
						resetActivities(true);
					}
				}
				break;

			case R.id.diary_activity_jogging:
				if(this.diaryActivityJogging != null) {
					if ((boolean) this.diaryActivityJogging.getTag()) {
						this.diaryActivityJogging.setTag(Boolean.valueOf(false));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityJogging);
						StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityJogging);
					} else {
						this.diaryActivityJogging.setTag(Boolean.valueOf(true));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, this.diaryActivityJogging);
						this.diaryActivityJogging.setTextColor(getResources().getColor(R.color.main_color_ffffff));
						resetActivities(false);
					}
				}
				break;

			case R.id.diary_activity_food:
				if(this.diaryActivityFood != null) {
					if ((boolean) this.diaryActivityFood.getTag()) {
						this.diaryActivityFood.setTag(Boolean.valueOf(false));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityFood);
						StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityFood);
					} else {
						this.diaryActivityFood.setTag(Boolean.valueOf(true));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, this.diaryActivityFood);
						this.diaryActivityFood.setTextColor(getResources().getColor(R.color.main_color_ffffff));
						resetActivities(false);
					}
				}
				break;

			case R.id.diary_activity_walk:
				if(this.diaryActivityWalk != null) {
					if ((boolean) this.diaryActivityWalk.getTag()) {
						this.diaryActivityWalk.setTag(Boolean.valueOf(false));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityWalk);
						StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityWalk);
					} else {
						this.diaryActivityWalk.setTag(Boolean.valueOf(true));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, this.diaryActivityWalk);
						this.diaryActivityWalk.setTextColor(getResources().getColor(R.color.main_color_ffffff));
						resetActivities(false);
					}
				}
				break;

			case R.id.diary_activity_discharge:
				if(this.diaryActivityDischarge != null) {
					if ((boolean) this.diaryActivityDischarge.getTag()) {
						this.diaryActivityDischarge.setTag(Boolean.valueOf(false));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityDischarge);
						StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityDischarge);
					} else {
						this.diaryActivityDischarge.setTag(Boolean.valueOf(true));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, this.diaryActivityDischarge);
						this.diaryActivityDischarge.setTextColor(getResources().getColor(R.color.main_color_ffffff));
						resetActivities(false);
					}
				}
				break;

			case R.id.diary_activity_hiking:
				if(this.diaryActivityHiking != null) {
					if ((boolean) this.diaryActivityHiking.getTag()) {
						this.diaryActivityHiking.setTag(Boolean.valueOf(false));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_normal, this.diaryActivityHiking);
						StringBuilderHelper.setTextColorRes(this, R.color.main_color_666666, this.diaryActivityHiking);
					} else {
						this.diaryActivityHiking.setTag(Boolean.valueOf(true));
						StringBuilderHelper.setBackgroundRes(this, R.mipmap.bu_symptom_select, this.diaryActivityHiking);
						this.diaryActivityHiking.setTextColor(getResources().getColor(R.color.main_color_ffffff));
						resetActivities(false);
					}
				}
				break;

			default:
				// An id that is not a toggle does nothing.
				break;
		}
	}

	public DebouncedClickListener clickListener = new DebouncedClickListener(250L) {
		@Override
		public void onDebouncedClick(final View v) {
			// Symptom taps mark question 1, activity taps mark question 3, and taps on the date or
			// time fields mark question 4 before the picker opens. The separate case groups for
			// symptoms all do the same thing.
			switch (v.getId()) {
				case R.id.diary_symptom_none:
					updateQuestionImages(1);
					toggleSelection(v.getId());
					break;

				case R.id.diary_activity_difficulty_in_breathing:
				case R.id.diary_activity_dizziness:
					updateQuestionImages(1);
					toggleSelection(v.getId());
					break;

				case R.id.diary_activity_none:
				case R.id.diary_activity_jogging:
				case R.id.diary_activity_food:
				case R.id.diary_activity_walk:
				case R.id.diary_activity_discharge:
				case R.id.diary_activity_hiking:
					updateQuestionImages(3);
					toggleSelection(v.getId());
					break;

				case R.id.diary_activity_quick_heart:
				case R.id.diary_activity_heartbeat:
				case R.id.diary_activity_vomiting:
				case R.id.diary_activity_headache:
					updateQuestionImages(1);
					toggleSelection(v.getId());
					break;

				case R.id.start_date:
					updateQuestionImages(4);
					showDatePicker(true);
					break;

				case R.id.start_time:
					updateQuestionImages(4);
					showTimePicker(true);
					break;

				case R.id.end_date:
					updateQuestionImages(4);
					showDatePicker(false);
					break;

				case R.id.end_time:
					updateQuestionImages(4);
					showTimePicker(false);
					break;

				case R.id.exit:
					// Leaves the form without saving anything.
					getFragmentManager().popBackStack();
					break;

				case R.id.completed: {
					// Each date-time string is the date text, a space, then the time text, giving
					// the form "<date> HH:mm".
					StringBuilder builder = new StringBuilder();
					StringBuilderHelper.appendText(startDateView, builder, " ");
					String startTime = StringBuilderHelper.appendAndGet(startTimeView, builder);

					StringBuilder endBuilder = new StringBuilder();
					StringBuilderHelper.appendText(endDateView, endBuilder, " ");
					String endTime = StringBuilderHelper.appendAndGet(endTimeView, endBuilder);

					// The stored start time is read from its file. It bounds how early the entered
					// start may be.
					String startTimeFromFile = FileManager.getInstance(context).getFile(FileUtils.getStartTimePath(context));

					// Validation runs in three steps, each with its own error message. First the
					// stored start time is checked against the entered start, and a failure shows
					// message 03. Next the entered start is checked against the entered end, and a
					// failure shows message 02. Last, at least one symptom or activity must be
					// chosen, otherwise message 01 is shown. Only when all three pass is anything
					// written.
					if (DateUtils.isEndNotBefore(startTimeFromFile, startTime)) {
						if (DateUtils.isEndNotBefore(startTime, endTime)) {
							List<String> symptoms = getSelectedSymptoms();
							List<String> activities = getSelectedActivities();

							if (symptoms.isEmpty() && activities.isEmpty()) {
								// The isAdded check keeps getResources from being called on a
								// fragment that is no longer attached.
								if (isAdded()) {
									if (statusMsgView != null)
										statusMsgView.setText(getResources().getString(R.string.record_add_modify_error_msg_01));
								}
							} else {
								// The start and end strings are built again from the same views,
								// in the same "<date> HH:mm" form.
								StringBuilder startBuilder = new StringBuilder();
								StringBuilderHelper.appendText(startDateView, startBuilder, " ");
								startTime = StringBuilderHelper.appendAndGet(startTimeView, startBuilder);

								StringBuilder endTimeBuilder = new StringBuilder();
								StringBuilderHelper.appendText(endDateView, endTimeBuilder, " ");
								endTime = StringBuilderHelper.appendAndGet(endTimeView, endTimeBuilder);

								// The buffer file is named after the start and end date-times, with the colons removed
								String recordBufferPath = (FileUtils.getSymptomDir() + startTime + ":00_" + endTime + ":00.txt").replaceAll(":", "");

								try {
									// An existing file for the same range is merged with the new
									// choices. Otherwise a new record is written from the choices
									// alone.
									if (FileUtils.fileExists(recordBufferPath)) {
										String content = FileUtils.readFileString(recordBufferPath);

										// If the file is empty or unreadable, nothing is written,
										// but the form still closes below.
										if ((content != null) && content.isEmpty() == false) {
											// The buffer's JSON is parsed through
											// SelectDiseaseResponse, whose result holds the stored
											// symptom and activity lists.
											SelectDiseaseResponse response = new SelectDiseaseResponse(new JSONObject(content));
											RecordBuffer recordBuffer = response.result;

											if (recordBuffer != null) {
												// Drop entries that are already stored in the buffer
												for (Iterator<String> ite = symptoms.iterator(); ite.hasNext(); ) {
													String item = ite.next();

													for (int i = 0; i < recordBuffer.symptoms.size(); i++) {
														if (recordBuffer.symptoms.get(i).equals(item)) {
															ite.remove();
															break;
														}
													}
												}

												for (Iterator<String> ite = activities.iterator(); ite.hasNext(); ) {
													String item = ite.next();

													for (int i = 0; i < recordBuffer.activities.size(); i++) {
														if (recordBuffer.activities.get(i).equals(item)) {
															ite.remove();
															break;
														}
													}
												}

												recordBuffer.symptoms.addAll(symptoms);
												recordBuffer.activities.addAll(activities);

												// The record's start and end get ":00" seconds
												// appended, giving "<date> HH:mm:00". The merged
												// buffer lists, not the new lists alone, are written
												// back to the same path.
												CReqInsertSymptomRecord insertSymptomRecord = new CReqInsertSymptomRecord(
														userCode, recordBuffer.symptoms, recordBuffer.activities, startTime + ":00", endTime + ":00");

												Gson gson = new Gson();
												String json = gson.toJson(insertSymptomRecord);
												FileUtils.writeFile(recordBufferPath, json, false);

												// Category 4 tags the log line as record
												// information.
												logWithCategory("DEBUG", 4, json);
											}
										}
									} else {
										CReqInsertSymptomRecord insertSymptomRecord = new CReqInsertSymptomRecord(
												userCode, symptoms, activities, startTime + ":00", endTime + ":00");

										Gson gson = new Gson();
										String json = gson.toJson(insertSymptomRecord);
										FileUtils.writeFile(recordBufferPath, json, false);

										logWithCategory("DEBUG", 4, json);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// The form closes after any completion that passed all three
								// checks, whether or not the write happened.
								getFragmentManager().popBackStack();
							}
						} else {
							if (isAdded()) {
								if (statusMsgView != null)
									statusMsgView.setText(getResources().getString(R.string.record_add_modify_error_msg_02));
							}
						}
					} else {
						if (isAdded()) {
							if (statusMsgView != null)
								statusMsgView.setText(getResources().getString(R.string.record_add_modify_error_msg_03));
						}
					}
				}
				break;

				default:
					break;
			}
		}
	};

	public final void showDatePicker(final boolean isStart) {
		// The date picker gets no starting date from the fields, only the listener and which end
		// of the range it is for.
		DatePickerFragment picker = new DatePickerFragment();
		picker.listener = this.dateTimeListener;
		picker.isStart = isStart;
		picker.show(getFragmentManager(), "DatePicker");
	}

	/**
	 * Opens the time picker and first loads it with the hour and minute shown in the chosen field.
	 * That text is expected in the "HH:mm" layout that dateTimeListener writes.
	 */
	public final void showTimePicker(final boolean isStart) {
		TimePickerFragment picker = new TimePickerFragment();
		picker.listener = this.dateTimeListener;
		picker.isStart = isStart;

		if(isStart) {
			TextView textView = this.startTimeView;

			if(textView != null) {
				try {
					// The first two characters are the hour and everything from index 3 on is the
					// minute. For "09:05", "09" parses to 9 and "05" parses to 5.
					int hour = Integer.parseInt(DateUtils.getHourOfDateTime(textView.getText().toString().substring(0, 2)));

					// Hour 0 is not passed on, so the picker keeps its own default hour for
					// midnight. A minute of 0 is passed on.
					if (hour > 0)
						picker.hour = hour;

					int minute = Integer.parseInt(DateUtils.getMinuteOfDateTime(this.startTimeView.getText().toString().substring(3)));

					if (minute >= 0)
						picker.minute = minute;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		} else {
			TextView textView = this.endTimeView;

			if(textView != null) {
				try {
					int hour = Integer.parseInt(DateUtils.getHourOfDateTime(textView.getText().toString().substring(0, 2)));

					if (hour > 0)
						picker.hour = hour;

					int minute = Integer.parseInt(DateUtils.getMinuteOfDateTime(this.endTimeView.getText().toString().substring(3)));

					if (minute >= 0)
						picker.minute = minute;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		picker.show(getFragmentManager(), "TimePicker");
	}

	public final void hideKeyboard() {
		// Both free-text fields are handled, because the keyboard may belong to either one. A null
		// manager or a null field is skipped, so this is harmless after deInit.
		if(this.inputMethodManager != null) {
			if(this.diaryActivityEtc != null)
				this.inputMethodManager.hideSoftInputFromWindow(this.diaryActivityEtc.getWindowToken(), 0);

			if(this.diarySymptomEtc != null)
				this.inputMethodManager.hideSoftInputFromWindow(this.diarySymptomEtc.getWindowToken(), 0);
		}
	}

	private void deInit() {
		Logger.debug(TAG, "deInit()");
		// The keyboard is hidden while the views and the input manager are still bound.
		hideKeyboard();

		// Views are cleared so that setHeartRate, setImuActivity, the picker listener and
		// PassedTimeRunnable see null and do nothing after destroy. rootView, activity and
		// userCode are kept.
		this.touchLayout = null;
		this.recordLayout = null;
		this.inputMethodManager = null;

		this.measurementTimeView = null;
		this.heartRateView = null;
		this.imuActivityView = null;

		this.measurementTimeIcon = null;
		this.heartRateIcon = null;
		this.imuActivityIcon = null;

		this.exitIcon = null;

		this.firstQuestionSelect = null;
		this.diaryActivityQuickHeart = null;
		this.diaryActivityHeartbeat = null;
		this.diaryActivityDizziness = null;
		this.diaryActivityVomiting = null;
		this.diaryActivityHeadache = null;
		this.diaryActivityBreathing = null;
		this.diarySymptomEtc = null;

		this.diaryActivityNone = null;
		this.diaryActivityJogging = null;

		this.thirdQuestionSelect = null;
		this.diaryActivityFood = null;
		this.diaryActivityWalk = null;
		this.diaryActivityDischarge = null;
		this.diaryActivityHiking = null;
		this.diaryActivityEtc = null;

		this.diarySymptomNone = null;
		this.fourthQuestionSelect = null;
		this.startDateView = null;
		this.startTimeView = null;
		this.endDateView = null;
		this.endTimeView = null;

		this.completedLayout = null;
		this.statusMsgView = null;
		this.context = null;

		System.gc();
	}

	public final void logWithCategory(final String tag, final int category, final String msg) {
		// Adds a bracketed prefix chosen by category 0 to 7 to the message. Any other category
		// logs an empty message, and msg is dropped.
		String categoryMsg = "";

		switch(category) {
			case 0:
				categoryMsg = StringBuilderHelper.concat("[SBattery]", msg);
				break;

			case 1:
				categoryMsg = StringBuilderHelper.concat("[Connection]", msg);
				break;

			case 2:
				categoryMsg = StringBuilderHelper.concat("[Patch_lead]", msg);
				break;

			case 3:
				categoryMsg = StringBuilderHelper.concat("[Bio_Info]", msg);
				break;

			case 4:
				categoryMsg = StringBuilderHelper.concat("[Record_Info]", msg);
				break;

			case 5:
				categoryMsg = StringBuilderHelper.concat("[MC100_Battery]", msg);
				break;

			case 6:
				categoryMsg = StringBuilderHelper.concat("[Message]", msg);
				break;

			case 7:
				categoryMsg = StringBuilderHelper.concat("[Measurement_Status]", msg);
				break;

			default:
				break;
		}

		// The logger is set up with the fragment's context before every write, so this depends on
		// context still being set when it is called.
		LogInitializer.init(context);
		FileLogger.log(tag, categoryMsg);
	}
}
