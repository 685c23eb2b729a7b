/*
 * Builds a symptom diary form where the user picks symptom and activity chips, can type extra text
 * for each group, sets start and end times, and saves the entry as a JSON file. onCreateView
 * inflates the layout, binds every field, reads the patient id from a file, gives each chip a
 * Boolean tag, selects both "none" chips and fills the time fields with the current time. A single
 * debounced click listener routes taps by view id. Chip taps go through setLevelIcons and
 * toggleSymptom, which use the view tags as selection state and call the reset helpers so that
 * "none" excludes the other chips in its group. Time taps open a TimePickerFragment whose
 * callbacks write into the text views, and a tap on the completed layout validates the times,
 * collects the tags, writes or merges a file named after the time range and pops the back stack.
 * onDestroy calls deInit, which hides the keyboard and then nulls the stored context and view
 * fields.
 */
package app.diary.symptom2;

import android.content.Context;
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

import android.support.v4.app.Fragment;
import com.google.gson.Gson;
import app.activity.DebouncedClickListener;
import app.activity.FileLogger;
import app.model.symptom.SelectDiseaseResponse;
import app.patientrecord.picker.DateTimePickedListener;
import app.patientrecord.picker.TimePickerFragment;
import app.server.ui.LogInitializer;
import app.util.DateUtils;
import app.file.FileManager;
import app.db.model.RecordBuffer;
import app.storage.file.FileUtils;
import app.storage.file.Logger;

import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.server.aws.client.measurement.CReqInsertSymptomRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 신규 양식 [증상 기록] 입력창 View 및 사용자 이벤트 처리
 */

public class SymptomRecordFragment extends Fragment implements TextView.OnEditorActionListener, View.OnTouchListener {
    /**
     * Log tag passed to Logger by the lifecycle callbacks and by deInit.
     */
    public static final String TAG = SymptomRecordFragment.class.getSimpleName();
    /**
     * Set in onCreateView, preferring the activity's application context and falling back to the
     * inflater's context. It is used for the input method service, file paths, FileManager and log
     * initialisation, and deInit nulls it.
     */
    public Context appContext = null;
    /**
     * Root of the inflated layout; onCreateView looks up every other view field from it.
     */
    public View view = null;
    /**
     * Taken from appContext in onCreateView. hideKeyboard does nothing while it is null, which is
     * the case before view creation and after deInit.
     */
    public InputMethodManager imm = null;
    /**
     * This fragment is its touch listener, so any touch on it hides the keyboard.
     */
    public LinearLayout touchLayout = null;
    public LinearLayout recordLayout = null;
    public ImageView exitButton = null;
    public ImageView firstQuestionIcon = null;
    /**
     * Each selectable chip stores its selection state as a Boolean view tag. toggleSymptom, the
     * reset helpers and the tag collectors read it by unboxing getTag(), so the tag must be set
     * before any of them runs, as onCreateView does.
     */
    public TextView symptomNoneView = null;
    public TextView quickHeartView = null;
    public TextView heartbeatView = null;
    public TextView dizzinessView = null;
    public TextView vomitingView = null;
    public TextView headacheView = null;
    public TextView breathingDifficultyView = null;
    /**
     * When non-empty, its text becomes the first symptom tag. Selecting the "none" chip does not
     * clear it, so typed text is saved even with "none" selected.
     */
    public EditText symptomEditText = null;
    public ImageView thirdQuestionIcon = null;
    public TextView noneActivityView = null;
    public TextView joggingView = null;
    public TextView foodView = null;
    public TextView walkView = null;
    public TextView dischargeView = null;
    public TextView hikingView = null;
    /**
     * Free text for the activity group. It is collected the same way as symptomEditText and is
     * likewise left alone by the "none" chip.
     */
    public EditText activityEditText = null;
    public ImageView fourthQuestionIcon = null;
    /**
     * Date part of the range start. onStartDate writes it as year-MM-dd, onCreateView fills it
     * from recordDate when that is set, and the save handler joins it with startTimeView's text.
     */
    public TextView startDateView = null;
    /**
     * Time part of the range start, in HH:mm once the picker has set it. showTimePicker reads the
     * hour from the first two characters and the minute from the fourth character onward.
     */
    public TextView startTimeView = null;
    public TextView endDateView = null;
    public TextView endTimeView = null;
    /**
     * A tap on this layout runs the save path in clickListener.
     */
    public LinearLayout completedLayout = null;
    /**
     * Shows the validation message when a save is refused; it is only written while the fragment
     * is added.
     */
    public TextView statusMsgView = null;
    /**
     * If set before onCreateView runs, its text is copied into both date fields. The save handler
     * declares a local of the same name, and that local does not change this field.
     */
    public String recordDate = null;
    /**
     * Read from the measurement code file in onCreateView; when that is null or empty, a fixed
     * constant id is used instead.
     */
    public String patientId = null;

    /**
     * 시작 / 종료 시간에 따라서 TimePicker 를 보여줌.
     *
     * @param isStart - true : startTime 수정,  false : endTime 수정
     */
    public final void showTimePicker(boolean isStart) {
        // The picker reports back through timeSetListener, and the callbacks there write the
        // chosen value into this fragment's text views.
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        timePickerFragment.listener = timeSetListener;
        timePickerFragment.isStart = isStart;

        // Preset the picker from the current text of the chosen field. For "09:45", substring(0,
        // 2) gives "09" and substring(3) gives "45"; each passes through a DateUtils helper and is
        // parsed. The hour is copied only when above zero, so "00:30" leaves the picker's own
        // hour, while a minute of 0 is copied. A NumberFormatException is printed and the picker
        // still opens with whatever was already set.
        if (isStart) {
            if (startTimeView != null) {
                try {
                    String hour = startTimeView.getText().toString().substring(0, 2);
                    int nHour = Integer.parseInt(DateUtils.getHourOfDateTime(hour));

                    if (nHour > 0) {
                        timePickerFragment.hour = nHour;
                    }

                    String minute = startTimeView.getText().toString().substring(3);
                    int nMinute = Integer.parseInt(DateUtils.getMinuteOfDateTime(minute));

                    if (nMinute >= 0) {
                        timePickerFragment.minute = nMinute;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Same parsing and the same hour and minute rules for the end time field.
            if (endTimeView != null) {
                try {
                    String hour = endTimeView.getText().toString().substring(0, 2);
                    int nHour = Integer.parseInt(DateUtils.getHourOfDateTime(hour));

                    if (nHour > 0) {
                        timePickerFragment.hour = nHour;
                    }

                    String minute = endTimeView.getText().toString().substring(3);
                    int nMinute = Integer.parseInt(DateUtils.getMinuteOfDateTime(minute));

                    if (nMinute >= 0) {
                        timePickerFragment.minute = nMinute;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // The picker is shown whether or not presetting succeeded.
        timePickerFragment.show(getFragmentManager(), "TimePicker");
    }

    /**
     * Callbacks that write picker results into the four text views. Each pads parts below 10 with
     * a leading zero and sets the grey 666666 text colour. Each checks its view for null because
     * deInit clears these fields.
     */
    public DateTimePickedListener timeSetListener = new DateTimePickedListener() {
        // Month and day are written exactly as received, with no offset added; year Y, month 3 and
        // day 7 become "Y-03-07".
        @Override
        public void onEndDate(int year, int month, int date) {
            String dateStr = (date < 10) ? "0" + date : String.valueOf(date);
            String monthStr = (month < 10) ? "0" + month : String.valueOf(month);

            if (endDateView != null) {
                endDateView.setText(String.valueOf(year) + "-" + monthStr + "-" + dateStr);
                endDateView.setTextColor(getResources().getColor(R.color.main_color_666666));
            }
        }

        // Same formatting as onEndDate, written to startDateView.
        @Override
        public void onStartDate(int year, int month, int date) {
            String dateStr = (date < 10) ? "0" + date : String.valueOf(date);
            String monthStr = (month < 10) ? "0" + month : String.valueOf(month);

             if (startDateView != null) {
                startDateView.setText(String.valueOf(year) + "-" + monthStr + "-" + dateStr);
                startDateView.setTextColor(getResources().getColor(R.color.main_color_666666));
            }
        }

        // Hour 9 and minute 5 become "09:05", the layout that showTimePicker parses on the next
        // open.
        @Override
        public void onEndTime(int hour, int minute) {
            String hourStr = (hour < 10) ? "0" + hour : String.valueOf(hour);
            String minuteStr = (minute < 10) ? "0" + minute : String.valueOf(minute);

            if (endTimeView != null) {
                endTimeView.setText(hourStr + ":" + minuteStr);
                endTimeView.setTextColor(getResources().getColor(R.color.main_color_666666));
            }
        }

        // Same formatting as onEndTime, written to startTimeView.
        @Override
        public void onStartTime(int hour, int minute) {
            String hourStr = (hour < 10) ? "0" + hour : String.valueOf(hour);
            String minuteStr = (minute < 10) ? "0" + minute : String.valueOf(minute);

            if (startTimeView != null) {
                startTimeView.setText(hourStr + ":" + minuteStr);
                startTimeView.setTextColor(getResources().getColor(R.color.main_color_666666));
            }
        }
    };

    /**
     * 질문 번호 아이콘의 선택 상태 설정
     *
     * @param level - 선택할 질문 번호 (1, 3, 4)
     */
    public final void setLevelIcons(int level) {
        // For levels 1, 3 and 4, exactly one of the three icons gets num_select and the other two
        // get num_normal. This fragment holds no second question icon, and any other level matches
        // no case and changes nothing.
        switch (level) {
            case 1:
                if (firstQuestionIcon != null) {
                    firstQuestionIcon.setImageResource(R.mipmap.num_select);
                }

                if (thirdQuestionIcon != null) {
                    thirdQuestionIcon.setImageResource(R.mipmap.num_normal);
                }

                if (fourthQuestionIcon != null) {
                    fourthQuestionIcon.setImageResource(R.mipmap.num_normal);
                }
                break;

            case 3:
                if (firstQuestionIcon != null) {
                    firstQuestionIcon.setImageResource(R.mipmap.num_normal);
                }

                if (thirdQuestionIcon != null) {
                    thirdQuestionIcon.setImageResource(R.mipmap.num_select);
                }

                if (fourthQuestionIcon != null) {
                    fourthQuestionIcon.setImageResource(R.mipmap.num_normal);
                }
                break;

            case 4:
                if (firstQuestionIcon != null) {
                    firstQuestionIcon.setImageResource(R.mipmap.num_normal);
                }

                if (thirdQuestionIcon != null) {
                    thirdQuestionIcon.setImageResource(R.mipmap.num_normal);
                }

                if (fourthQuestionIcon != null) {
                    fourthQuestionIcon.setImageResource(R.mipmap.num_select);
                }
                break;
        }
    }

    /**
     * 증상기록 아이콘 선택 이벤트 처리
     *
     * @param id - 클릭한 레이아웃 id
     */
    public final void toggleSymptom(int id) {
        // Flip one chip's Boolean tag. Selecting a chip gives it the select background and white
        // text, then calls a reset helper: a "none" chip passes true, which clears every other
        // chip in its group, and any other chip passes false, which clears only that group's
        // "none" chip. Deselecting touches no other chip, so a group can end with nothing
        // selected. Example: with symptom "none" selected, tapping headache selects headache and
        // clears "none"; tapping "none" again then clears headache. Ids with no case are ignored.
        switch (id) {
            case R.id.diary_symptom_none:
                if (symptomNoneView != null) {
                    boolean selected = (boolean) symptomNoneView.getTag();

                    if (!selected) {
                        symptomNoneView.setTag(true);
                        symptomNoneView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_select));
                        symptomNoneView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetSymptomGroup(true);
                    } else {
                        symptomNoneView.setTag(false);
                        symptomNoneView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                        symptomNoneView.setTextColor(getResources().getColor(R.color.main_color_666666));
                    }
                }
                break;

            case R.id.diary_activity_quick_heart:
                if (quickHeartView != null) {
                    boolean selected = (boolean) quickHeartView.getTag();

                    if (!selected) {
                        quickHeartView.setTag(true);
                        quickHeartView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_select));
                        quickHeartView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetSymptomGroup(false);
                    } else {
                        quickHeartView.setTag(false);
                        quickHeartView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                        quickHeartView.setTextColor(getResources().getColor(R.color.main_color_666666));
                    }
                }
                break;

            case R.id.diary_activity_heartbeat:
                if (heartbeatView != null) {
                    boolean selected = (boolean) heartbeatView.getTag();

                    if (!selected) {
                        heartbeatView.setTag(true);
                        heartbeatView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_select));
                        heartbeatView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetSymptomGroup(false);
                    } else {
                        heartbeatView.setTag(false);
                        heartbeatView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                        heartbeatView.setTextColor(getResources().getColor(R.color.main_color_666666));
                    }
                }
                break;

            case R.id.diary_activity_dizziness:
                if (dizzinessView != null) {
                    boolean selected = (boolean) dizzinessView.getTag();

                    if (!selected) {
                        dizzinessView.setTag(true);
                        dizzinessView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_select));
                        dizzinessView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetSymptomGroup(false);
                    } else {
                        dizzinessView.setTag(false);
                        dizzinessView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                        dizzinessView.setTextColor(getResources().getColor(R.color.main_color_666666));
                    }
                }
                break;

            case R.id.diary_activity_vomiting:
                if (vomitingView != null) {
                    boolean selected = (boolean) vomitingView.getTag();

                    if (!selected) {
                        vomitingView.setTag(true);
                        vomitingView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_select));
                        vomitingView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetSymptomGroup(false);
                    } else {
                        vomitingView.setTag(false);
                        vomitingView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                        vomitingView.setTextColor(getResources().getColor(R.color.main_color_666666));
                    }
                }
                break;

            case R.id.diary_activity_headache:
                if (headacheView != null) {
                    boolean selected = (boolean) headacheView.getTag();

                    if (!selected) {
                        headacheView.setTag(true);
                        headacheView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_select));
                        headacheView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetSymptomGroup(false);
                    } else {
                        headacheView.setTag(false);
                        headacheView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                        headacheView.setTextColor(getResources().getColor(R.color.main_color_666666));
                    }
                }
                break;

            case R.id.diary_activity_difficulty_in_breathing:
                if (breathingDifficultyView != null) {
                    boolean selected = (boolean) breathingDifficultyView.getTag();

                    if (!selected) {
                        breathingDifficultyView.setTag(true);
                        breathingDifficultyView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_select));
                        breathingDifficultyView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetSymptomGroup(false);
                    } else {
                        breathingDifficultyView.setTag(false);
                        breathingDifficultyView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                        breathingDifficultyView.setTextColor(getResources().getColor(R.color.main_color_666666));
                    }
                }
                break;

            // Activity chips follow the same rule, using resetActivityGroup instead of
            // resetSymptomGroup.
            case R.id.diary_activity_none:
                if (noneActivityView != null) {
                    boolean selected = (boolean) noneActivityView.getTag();

                    if (!selected) {
                        noneActivityView.setTag(true);
                        noneActivityView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_select));
                        noneActivityView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetActivityGroup(true);
                    } else {
                        noneActivityView.setTag(false);
                        noneActivityView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                        noneActivityView.setTextColor(getResources().getColor(R.color.main_color_666666));
                    }
                }
                break;

            case R.id.diary_activity_jogging:
                if (joggingView != null) {
                    boolean selected = (boolean) joggingView.getTag();

                    if (!selected) {
                        joggingView.setTag(true);
                        joggingView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_select));
                        joggingView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetActivityGroup(false);
                    } else {
                        joggingView.setTag(false);
                        joggingView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                        joggingView.setTextColor(getResources().getColor(R.color.main_color_666666));
                    }
                }
                break;

            case R.id.diary_activity_food:
                if (foodView != null) {
                    boolean selected = (boolean) foodView.getTag();

                    if (!selected) {
                        foodView.setTag(true);
                        foodView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_select));
                        foodView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetActivityGroup(false);
                    } else {
                        foodView.setTag(false);
                        foodView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                        foodView.setTextColor(getResources().getColor(R.color.main_color_666666));
                    }
                }
                break;

            case R.id.diary_activity_walk:
                if (walkView != null) {
                    boolean selected = (boolean) walkView.getTag();

                    if (!selected) {
                        walkView.setTag(true);
                        walkView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_select));
                        walkView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetActivityGroup(false);
                    } else {
                        walkView.setTag(false);
                        walkView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                        walkView.setTextColor(getResources().getColor(R.color.main_color_666666));
                    }
                }
                break;

            case R.id.diary_activity_discharge:
                if (dischargeView != null) {
                    boolean selected = (boolean) dischargeView.getTag();

                    if (!selected) {
                        dischargeView.setTag(true);
                        dischargeView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_select));
                        dischargeView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetActivityGroup(false);
                    } else {
                        dischargeView.setTag(false);
                        dischargeView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                        dischargeView.setTextColor(getResources().getColor(R.color.main_color_666666));
                    }
                }
                break;

            case R.id.diary_activity_hiking:
                if (hikingView != null) {
                    boolean selected = (boolean) hikingView.getTag();

                    if (!selected) {
                        hikingView.setTag(true);
                        hikingView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_select));
                        hikingView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
                        resetActivityGroup(false);
                    } else {
                        hikingView.setTag(false);
                        hikingView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                        hikingView.setTextColor(getResources().getColor(R.color.main_color_666666));
                    }
                }
                break;
        }
    }

    /**
     * 활동 기록 중 "없음" 선택 여부에 따른 활동 항목 초기화<br/>
     *
     * @param selectedNone - "없음" 선택 처리 여부
     */
    public final void resetActivityGroup(boolean selectedNone) {
        // Only the chips' tags, backgrounds and text colours change; the group's free-text field
        // is not touched.
        if (selectedNone) {
            if (joggingView != null) {
                joggingView.setTag(false);
                joggingView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                joggingView.setTextColor(getResources().getColor(R.color.main_color_666666));
            }

            if (hikingView != null) {
                hikingView.setTag(false);
                hikingView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                hikingView.setTextColor(getResources().getColor(R.color.main_color_666666));
            }

            if (walkView != null) {
                walkView.setTag(false);
                walkView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                walkView.setTextColor(getResources().getColor(R.color.main_color_666666));
            }

            if (foodView != null) {
                foodView.setTag(false);
                foodView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                foodView.setTextColor(getResources().getColor(R.color.main_color_666666));
            }

            if (dischargeView != null) {
                dischargeView.setTag(false);
                dischargeView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                dischargeView.setTextColor(getResources().getColor(R.color.main_color_666666));
            }
        } else {
            if (noneActivityView != null) {
                noneActivityView.setTag(false);
                noneActivityView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                noneActivityView.setTextColor(getResources().getColor(R.color.main_color_666666));
            }
        }
    }

    /**
     * 증상 기록 중 "이상 없음" 선택 여부에 따른 증상 항목 초기화
     *
     * @param selectedNone - 이상 없음 선택 처리 여부
     */
    public final void resetSymptomGroup(boolean selectedNone) {
        // With true, the six specific symptom chips are set to unselected; with false, only
        // symptomNoneView is.
        if (selectedNone) {
            if (quickHeartView != null) {
                quickHeartView.setTag(false);
                quickHeartView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                quickHeartView.setTextColor(getResources().getColor(R.color.main_color_666666));
            }

            if (heartbeatView != null) {
                heartbeatView.setTag(false);
                heartbeatView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                heartbeatView.setTextColor(getResources().getColor(R.color.main_color_666666));
            }

            if (dizzinessView != null) {
                dizzinessView.setTag(false);
                dizzinessView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                dizzinessView.setTextColor(getResources().getColor(R.color.main_color_666666));
            }

            if (vomitingView != null) {
                vomitingView.setTag(false);
                vomitingView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                vomitingView.setTextColor(getResources().getColor(R.color.main_color_666666));
            }

            if (headacheView != null) {
                headacheView.setTag(false);
                headacheView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                headacheView.setTextColor(getResources().getColor(R.color.main_color_666666));
            }

            if (breathingDifficultyView != null) {
                breathingDifficultyView.setTag(false);
                breathingDifficultyView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                breathingDifficultyView.setTextColor(getResources().getColor(R.color.main_color_666666));
            }
        } else {
            if (symptomNoneView != null) {
                symptomNoneView.setTag(false);
                symptomNoneView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_normal));
                symptomNoneView.setTextColor(getResources().getColor(R.color.main_color_666666));
            }
        }
    }

    /**
     * 증상 / 활동 기타 입력창 키보드 숨김 처리
     */
    public final void hideKeyboard() {
        // Each edit text's window token is passed separately. deInit depends on this running
        // before it nulls imm and the two edit texts.
        if (imm != null) {
            if (activityEditText != null) {
                imm.hideSoftInputFromWindow(activityEditText.getWindowToken(), 0);
            }

            if (symptomEditText != null) {
                imm.hideSoftInputFromWindow(symptomEditText.getWindowToken(), 0);
            }
        }
    }

    /**
     * 입력 및 선택된 증상 항목 리스트 데이터 출력
     *
     * @return 문자열 List
     */
    public final List<String> getSymptomTags() {
        // Build the symptom list in a fixed order: the free text first, then the displayed labels
        // of the selected chips in the order quick heart, heartbeat, dizziness, vomiting,
        // headache, breathing difficulty. symptomNoneView is never added, so selecting only "none"
        // with empty text gives an empty list. Example: the text "cough" with heartbeat and
        // headache selected gives ["cough", heartbeat label, headache label].
        ArrayList<String> listTags = new ArrayList<>();

        if (symptomEditText != null) {
            if (symptomEditText.getText().toString() != null && !symptomEditText.getText().toString().isEmpty()) {
                listTags.add(symptomEditText.getText().toString());
            }
        }

        if (quickHeartView != null) {
            boolean selected = (boolean) quickHeartView.getTag();

            if (selected) {
                listTags.add(quickHeartView.getText().toString());
            }
        }

        if (heartbeatView != null) {
            boolean selected = (boolean) heartbeatView.getTag();

            if (selected) {
                listTags.add(heartbeatView.getText().toString());
            }
        }

        if (dizzinessView != null) {
            boolean selected = (boolean) dizzinessView.getTag();

            if (selected) {
                listTags.add(dizzinessView.getText().toString());
            }
        }

        if (vomitingView != null) {
            boolean selected = (boolean) vomitingView.getTag();

            if (selected) {
                listTags.add(vomitingView.getText().toString());
            }
        }

        if (headacheView != null) {
            boolean selected = (boolean) headacheView.getTag();

            if (selected) {
                listTags.add(headacheView.getText().toString());
            }
        }

        if (breathingDifficultyView != null) {
            boolean selected = (boolean) breathingDifficultyView.getTag();

            if (selected) {
                listTags.add(breathingDifficultyView.getText().toString());
            }
        }

        return listTags;
    }

    /**
     * 입력 및 선택된 활동 항목 리스트 데이터 출력
     *
     * @return 문자열 List
     */
    public final List<String> getActivityTags() {
        // Same pattern for activities: the free text, then the jogging, food, walk, discharge and
        // hiking labels. noneActivityView is never added.
        ArrayList<String> listTags = new ArrayList<>();

        if (activityEditText != null) {
            if (activityEditText.getText().toString() != null && !activityEditText.getText().toString().isEmpty()) {
                listTags.add(activityEditText.getText().toString());
            }
        }

        if (joggingView != null) {
            boolean selected = (boolean) joggingView.getTag();

            if (selected) {
                listTags.add(joggingView.getText().toString());
            }
        }

        if (foodView != null) {
            boolean selected = (boolean) foodView.getTag();

            if (selected) {
                listTags.add(foodView.getText().toString());
            }
        }

        if (walkView != null) {
            boolean selected = (boolean) walkView.getTag();

            if (selected) {
                listTags.add(walkView.getText().toString());
            }
        }

        if (dischargeView != null) {
            boolean selected = (boolean) dischargeView.getTag();

            if (selected) {
                listTags.add(dischargeView.getText().toString());
            }
        }

        if (hikingView != null) {
            boolean selected = (boolean) hikingView.getTag();

            if (selected) {
                listTags.add(hikingView.getText().toString());
            }
        }

        return listTags;
    }

    /**
     * Handles every tap registered in onCreateView and routes it by view id.
     */
    public DebouncedClickListener clickListener = new DebouncedClickListener(250) {
        @Override
        public void onDebouncedClick(View v) {
            // Registered views whose ids have no case here, such as the two edit texts and
            // recordLayout, fall through and do nothing.
            switch (v.getId()) {
                case R.id.completed:
                    StringBuilder sb = new StringBuilder();

                    // Join each date field and time field with a space, for example "d 09:05" for
                    // a date part d. The same StringBuilder is reused after setLength(0).
                    sb.append(startDateView.getText().toString()).append(" ");
                    sb.append(startTimeView.getText().toString());

                    String startTime = sb.toString();

                    sb.setLength(0);
                    sb.append(endDateView.getText().toString()).append(" ");
                    sb.append(endTimeView.getText().toString());

                    String endTime = sb.toString();
                    // The checks run in this order, and the first failure sets its message and
                    // returns without writing a file or closing the form. First the stored start
                    // time read from the start-time file is compared with the form's start
                    // (msg_03), then the form's start with its end (msg_02), then the selection is
                    // checked for emptiness (msg_01).
                    String path = FileUtils.getStartTimePath(appContext);
                    String startDatetime = FileManager.getInstance(appContext).getFile(path);
                    boolean isStartTimeValid = DateUtils.isEndNotBefore(startDatetime, startTime);

                    if (!isStartTimeValid) {
                        // The message is only set while isAdded() is true. Either way the handler
                        // returns, and the form stays open.
                        if (SymptomRecordFragment.this.isAdded()) {
                            if (statusMsgView != null) {
                                statusMsgView.setText(getResources().getString(R.string.record_add_modify_error_msg_03));
                            }
                        }

                        return;
                    }

                    // The form's start is passed first and its end second; a false result refuses
                    // the range with msg_02.
                    boolean isEndTimeValid = DateUtils.isEndNotBefore(startTime, endTime);

                    if (!isEndTimeValid) {
                        if (SymptomRecordFragment.this.isAdded()) {
                            if (statusMsgView != null) {
                                statusMsgView.setText(getResources().getString(R.string.record_add_modify_error_msg_02));
                            }
                        }

                        return;
                    }

                    // Both lists are empty when only the "none" chips are chosen and both text
                    // fields are blank, because neither "none" chip is ever collected.
                    List<String> listSymptom = getSymptomTags();
                    List<String> listActivity = getActivityTags();

                    if (listSymptom.isEmpty() && listActivity.isEmpty()) {
                        if (SymptomRecordFragment.this.isAdded()) {
                            if (statusMsgView != null) {
                                statusMsgView.setText(getResources().getString(R.string.record_add_modify_error_msg_01));
                            }
                        }

                        return;
                    }

                    // 같은 기간의 기록 파일이 있으면 기존 항목과 겹치지 않는 항목만 추가해서 저장
                    String recordDate = startTime + ":00_" + endTime + ":00";
                    // The file name is the full range with ":00" seconds appended. With date part
                    // d, start "d 09:05" and end "d 09:40" give "d 09:05:00_d 09:40:00.txt" before
                    // the colon removal below. The same range always maps to the same file, which
                    // is what lets a second save merge into it.
                    String filePath = FileUtils.getSymptomDir() + recordDate + ".txt";

                    // The regex ":" matches only a literal colon, and it is applied to the whole
                    // path, including any colon in the directory part; the example becomes "d
                    // 090500_d 094000.txt".
                    filePath = filePath.replaceAll(":", "");

                    try {
                        // First entry for this range: serialise a fresh request with Gson, write
                        // it and log it at level 4.
                        if (!FileUtils.fileExists(filePath)) {
                            CReqInsertSymptomRecord request = new CReqInsertSymptomRecord(patientId, listSymptom, listActivity,
                                    startTime + ":00", endTime + ":00");
                            String json = new Gson().toJson(request);

                            FileUtils.writeFile(filePath, json, false);
                            log("DEBUG", 4, json); // RECORD_INFO
                        } else {
                            // The file exists: parse its JSON into a SelectDiseaseResponse and
                            // keep only the new items that are not already stored.
                            String strJson = FileUtils.readFileString(filePath);

                            if (strJson != null && !strJson.isEmpty()) {
                                JSONObject json = new JSONObject(strJson);
                                SelectDiseaseResponse response = new SelectDiseaseResponse(json);
                                RecordBuffer record = response.result;

                                if (record != null) {
                                    // Iterator.remove drops a new symptom that is already stored
                                    // without raising a ConcurrentModificationException during the
                                    // loop. Example: stored ["A", "B"] and new ["B", "C"] leave
                                    // new ["C"], and after addAll the stored list is ["A", "B",
                                    // "C"].
                                    for (Iterator<String> symptomItr = listSymptom.iterator(); symptomItr.hasNext(); ) {
                                        String symptom = symptomItr.next();

                                        for (int i = 0; i < record.symptoms.size(); i++) {
                                            String symptomLocal = record.symptoms.get(i);

                                            if (symptomLocal.equals(symptom)) {
                                                symptomItr.remove();
                                            }
                                        }
                                    }

                                    // Same filtering for activities against the stored activity
                                    // list.
                                    for (Iterator<String> activityItr = listActivity.iterator(); activityItr.hasNext(); ) {
                                        String activity = activityItr.next();

                                        for (int i = 0; i < record.activities.size(); i++) {
                                            String activityLocal = record.activities.get(i);

                                            if (activityLocal.equals(activity)) {
                                                activityItr.remove();
                                            }
                                        }
                                    }

                                    // addAll extends the parsed record's own lists, which are then
                                    // written back whole, replacing the file's earlier content.
                                    record.symptoms.addAll(listSymptom); // 로컬 데이터에 신규 데이터 추가
                                    record.activities.addAll(listActivity);

                                    // The request carries the merged lists and the current form
                                    // times, which match the file name.
                                    CReqInsertSymptomRecord request = new CReqInsertSymptomRecord(patientId, record.symptoms, record.activities,
                                            startTime + ":00", endTime + ":00");
                                    String json2 = new Gson().toJson(request);

                                    FileUtils.writeFile(filePath, json2, false);
                                    log("DEBUG", 4, json2);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A JSONException is printed and the merged write is skipped, as it also
                        // is for an empty file or a null result. Every path that gets this far
                        // still closes the form below.
                        e.printStackTrace();
                    }

                    // Close the form after a save attempt; only the validation returns above keep
                    // it open.
                    SymptomRecordFragment.this.getFragmentManager().popBackStack();
                    break;

                case R.id.exit:
                    // Close the form without saving anything.
                    SymptomRecordFragment.this.getFragmentManager().popBackStack();
                    break;

                // Symptom chips highlight question 1, then toggle through toggleSymptom.
                case R.id.diary_symptom_none:
                case R.id.diary_activity_quick_heart:
                case R.id.diary_activity_heartbeat:
                case R.id.diary_activity_dizziness:
                case R.id.diary_activity_vomiting:
                case R.id.diary_activity_headache:
                case R.id.diary_activity_difficulty_in_breathing:
                    setLevelIcons(1);
                    toggleSymptom(v.getId());
                    break;

                // Activity chips highlight question 3 and use the same toggle method, whose switch
                // covers both groups.
                case R.id.diary_activity_none:
                case R.id.diary_activity_jogging:
                case R.id.diary_activity_food:
                case R.id.diary_activity_hiking:
                case R.id.diary_activity_walk:
                case R.id.diary_activity_discharge:
                    setLevelIcons(3);
                    toggleSymptom(v.getId());
                    break;

                // The time fields highlight question 4 and open the picker. onCreateView registers
                // no click listener on the date fields, so date taps never reach this switch.
                case R.id.start_time:
                    setLevelIcons(4);
                    showTimePicker(true);
                    break;

                case R.id.end_time:
                    setLevelIcons(4);
                    showTimePicker(false);
                    break;
            }
        }
    };

    /**
     * 앱 메모리 부족 시 시스템으로 부터 콜백 호출 처리
     */
    @Override
    public void onLowMemory() {
        // Logs the call, requests a garbage collection, then passes the callback to Fragment.
        Logger.info(TAG, "onLowMemory()");
        System.gc();
        super.onLowMemory();
    }

    /**
     * These four lifecycle overrides only call through to Fragment; setup happens in onCreateView
     * and teardown in onDestroy.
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

    @Override
    public void onDestroy() {
        // deInit runs before super.onDestroy.
        Logger.info(TAG, "onDestroy()");
        deInit();
        super.onDestroy();
    }

    public final void log(String tag, int level, String msg) {
        // The level picks a category prefix: level 4 with message m gives "[Record_Info]m". Levels
        // outside 0 to 7 replace the whole message with an empty string, and that empty string is
        // still passed to FileLogger.
        String logMsg = msg;

        switch(level) {
            case 0:
                logMsg = "[SBattery]" + logMsg;
                break;
            case 1:
                logMsg = "[Connection]" + logMsg;
                break;
            case 2:
                logMsg = "[Patch_lead]" + logMsg;
                break;
            case 3:
                logMsg = "[Bio_Info]" + logMsg;
                break;
            case 4:
                logMsg = "[Record_Info]" + logMsg;
                break;
            case 5:
                logMsg = "[MC100_Battery]" + logMsg;
                break;
            case 6:
                logMsg = "[Message]" + logMsg;
                break;
            case 7:
                logMsg = "[Measurement_Status]" + logMsg;
                break;
            default:
                logMsg = "";
                break;
        }

        // LogInitializer.init runs on every call, before the write, with the current appContext.
        LogInitializer.init(appContext);
        FileLogger.log(tag, logMsg);
    }

    private void deInit() {
        // Drops the stored context and every view field; patientId keeps its value. Code that can
        // run after this must cope with these fields being null, as the picker callbacks and
        // hideKeyboard do.
        Logger.debug(TAG, "deInit()");
        // Must come before imm and the edit texts are nulled below; after that, hideKeyboard would
        // do nothing.
        hideKeyboard();
        recordDate = null;

        touchLayout = null;
        imm = null;

        recordLayout = null;
        exitButton = null;
        firstQuestionIcon = null;
        quickHeartView = null;
        heartbeatView = null;
        dizzinessView = null;
        vomitingView = null;
        headacheView = null;
        breathingDifficultyView = null;
        symptomEditText = null;

        thirdQuestionIcon = null;
        noneActivityView = null;
        joggingView = null;
        foodView = null;
        walkView = null;

        dischargeView = null;
        hikingView = null;
        activityEditText = null;
        symptomNoneView = null;
        fourthQuestionIcon = null;
        startDateView = null;
        startTimeView = null;
        endDateView = null;
        endTimeView = null;
        completedLayout = null;
        statusMsgView = null;

        appContext = null;
        view = null;

        // Requests a garbage collection once the references are dropped.
        System.gc();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "onCreateView()");

        // When an activity is attached, the application context is stored rather than the
        // activity.
        if (getActivity() != null) {
            appContext = getActivity().getApplicationContext();
        }

        if (inflater != null) {
            if (appContext == null) {
                appContext = inflater.getContext();
            }

            // attachToRoot is false because the fragment manager adds the returned view to
            // container itself.
            view = inflater.inflate(R.layout.patient_record_add_fragment, container, false);
        }

        getActivity();
        // Read the patient id from the measurement code file through FileManager.
        FileManager instance = FileManager.getInstance(appContext);
        String measurementCodePath = FileUtils.getMeasurementCodePath(appContext);

        patientId = instance.getFile(measurementCodePath);

        // A null or empty code falls back to the fixed constant id, so the requests built on save
        // carry that id.
        if (patientId == null || patientId.isEmpty()) {
            patientId = "AAAAAA";
        }

        touchLayout = view.findViewById(R.id.touch);
        imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        recordLayout = view.findViewById(R.id.record_layout);

        TextView measurementTimeView = view.findViewById(R.id.measurement_time);
        TextView hrView = view.findViewById(R.id.heartrate);
        TextView activityView = view.findViewById(R.id.imu_activity);
        ImageView measurementTimeIcon = view.findViewById(R.id.measurement_time_icon);
        ImageView hrIcon = view.findViewById(R.id.heartrate_icon);
        ImageView activityIcon = view.findViewById(R.id.imu_activity_icon);

        exitButton = view.findViewById(R.id.exit);
        firstQuestionIcon = view.findViewById(R.id.first_question_select);
        symptomNoneView = view.findViewById(R.id.diary_symptom_none);
        quickHeartView = view.findViewById(R.id.diary_activity_quick_heart);
        heartbeatView = view.findViewById(R.id.diary_activity_heartbeat);
        dizzinessView = view.findViewById(R.id.diary_activity_dizziness);
        vomitingView = view.findViewById(R.id.diary_activity_vomiting);
        headacheView = view.findViewById(R.id.diary_activity_headache);
        breathingDifficultyView = view.findViewById(R.id.diary_activity_difficulty_in_breathing);
        symptomEditText = view.findViewById(R.id.diary_symptom_etc);

        thirdQuestionIcon = view.findViewById(R.id.third_question_select);
        noneActivityView = view.findViewById(R.id.diary_activity_none);
        joggingView = view.findViewById(R.id.diary_activity_jogging);
        foodView = view.findViewById(R.id.diary_activity_food);
        walkView = view.findViewById(R.id.diary_activity_walk);
        dischargeView = view.findViewById(R.id.diary_activity_discharge);
        hikingView = view.findViewById(R.id.diary_activity_hiking);
        activityEditText = view.findViewById(R.id.diary_activity_etc);

        fourthQuestionIcon = view.findViewById(R.id.fourth_question_select);
        startDateView = view.findViewById(R.id.start_date);
        startTimeView = view.findViewById(R.id.start_time);
        endDateView = view.findViewById(R.id.end_date);
        endTimeView = view.findViewById(R.id.end_time);
        completedLayout = view.findViewById(R.id.completed);
        statusMsgView = view.findViewById(R.id.status_msg);

        /**
         * 신규 양식 [증상 기록] UI item setOnClickListeners 설정.
         */
        DebouncedClickListener.setOnClickListeners(clickListener, recordLayout);

        // One debounced listener serves every item, and the switch in clickListener decides what
        // each id does.
        DebouncedClickListener.setOnClickListeners(clickListener, exitButton);
        DebouncedClickListener.setOnClickListeners(clickListener, symptomNoneView);
        DebouncedClickListener.setOnClickListeners(clickListener, quickHeartView);
        DebouncedClickListener.setOnClickListeners(clickListener, heartbeatView);
        DebouncedClickListener.setOnClickListeners(clickListener, dizzinessView);
        DebouncedClickListener.setOnClickListeners(clickListener, vomitingView);
        DebouncedClickListener.setOnClickListeners(clickListener, headacheView);
        DebouncedClickListener.setOnClickListeners(clickListener, breathingDifficultyView);

        DebouncedClickListener.setOnClickListeners(clickListener, noneActivityView);
        DebouncedClickListener.setOnClickListeners(clickListener, joggingView);
        DebouncedClickListener.setOnClickListeners(clickListener, foodView);
        DebouncedClickListener.setOnClickListeners(clickListener, walkView);
        DebouncedClickListener.setOnClickListeners(clickListener, dischargeView);
        DebouncedClickListener.setOnClickListeners(clickListener, hikingView);
        DebouncedClickListener.setOnClickListeners(clickListener, symptomEditText);
        DebouncedClickListener.setOnClickListeners(clickListener, activityEditText);

        DebouncedClickListener.setOnClickListeners(clickListener, startTimeView);
        DebouncedClickListener.setOnClickListeners(clickListener, endTimeView);
        DebouncedClickListener.setOnClickListeners(clickListener, completedLayout);

        // Pressing Done on either keyboard reaches onEditorAction, which hides the keyboard.
        symptomEditText.setOnEditorActionListener(this);
        activityEditText.setOnEditorActionListener(this);

        // Sets the Done action that onEditorAction compares against IME_ACTION_DONE.
        symptomEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        activityEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Every chip gets a Boolean tag before any tap can arrive, because toggleSymptom and the
        // tag collectors unbox it; symptomNoneView's tag is set just below.
        quickHeartView.setTag(false);
        heartbeatView.setTag(false);
        dizzinessView.setTag(false);
        vomitingView.setTag(false);
        headacheView.setTag(false);
        breathingDifficultyView.setTag(false);

        noneActivityView.setTag(false);
        joggingView.setTag(false);
        foodView.setTag(false);
        walkView.setTag(false);
        dischargeView.setTag(false);
        hikingView.setTag(false);

        // 증상, 활동의 "없음" 버튼 2개를 기본 선택 상태로 설정
        noneActivityView.setTag(true);
        // Same look that toggleSymptom applies when a chip is selected.
        noneActivityView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_select));
        noneActivityView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
        // Besides resetting the tags, this gives the five activity chips their unselected
        // background and grey text.
        resetActivityGroup(true);

        symptomNoneView.setTag(true);
        symptomNoneView.setBackground(getResources().getDrawable(R.mipmap.bu_symptom_select));
        symptomNoneView.setTextColor(getResources().getColor(R.color.main_color_ffffff));
        // Gives the six specific symptom chips their unselected look, leaving only "none" selected
        // in each group.
        resetSymptomGroup(true);

        // With no recordDate, both date fields keep the text from the layout until a date callback
        // changes them.
        if (recordDate != null && !recordDate.isEmpty()) {
            startDateView.setText(recordDate);
        }

        // Start and end times each come from their own DateUtils.getCurrentTime call.
        String startDate = DateUtils.getCurrentTime();

        startTimeView.setText(startDate);

        if (recordDate != null && !recordDate.isEmpty()) {
            endDateView.setText(recordDate);
        }

        String endDate = DateUtils.getCurrentTime();

        endTimeView.setText(endDate);
        startDateView.setTextColor(getResources().getColor(R.color.main_color_666666));
        startTimeView.setTextColor(getResources().getColor(R.color.main_color_666666));
        endDateView.setTextColor(getResources().getColor(R.color.main_color_666666));
        endTimeView.setTextColor(getResources().getColor(R.color.main_color_666666));

        // onTouch returns false, so touches on touchLayout still get normal handling after the
        // keyboard is hidden.
        touchLayout.setOnTouchListener(this);

        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action on one of the two edit texts is consumed; anything else returns
        // false so the default editor handling runs.
        if (v.getId() == R.id.diary_activity_etc) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                return true;
            }
        } else if (v.getId() == R.id.diary_symptom_etc) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                return true;
            }
        }

        return false;
    }

    /**
     * 빈 공간 터치 시 키보드 숨김
     *
     * @param v     - 터치된 View
     * @param event - 터치 이벤트
     * @return 항상 false 반환.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        hideKeyboard();
        return false;
    }
}
