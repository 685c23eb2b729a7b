/*
 * Exercises the symptom diary through MainActivity's real fragments. setUp stores measurement code
 * M9 and a start time of 2026-12-10 09:00, then opens the main screen. Forms are filled by setting
 * the date and time text views and clicking symptom and activity buttons; the completed button
 * saves. Results are checked by reading the JSON text files in the symptom folder, whose names
 * join start and end as "yyyy-MM-dd HHmmss" with an underscore. The cases cover saving and merging
 * from the ECG page, validation messages, and add, modify, delete and back navigation from the
 * diary list.
 */
package app.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.activity.IpcListenerManager;
import app.activity.PatchManager;
import app.diary.symptom2.PatientRecordCategoryFragment;
import app.file.FileManager;
import app.storage.file.FileUtils;

import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.main.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import support.TestServer;
import org.robolectric.RuntimeEnvironment;

/** The symptom diary through its fragments on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestServer.freshFolders();
        // Clears the static singletons so this test's MainActivity builds them afresh rather than
        // reusing ones left by an earlier test.
        PatchManager.instance = null;
        IpcListenerManager.instance = null;
        // The stored code is expected inside each saved record's JSON, and the stored start time
        // is what makes a 2026-12-09 record fail below.
        FileManager.getInstance(app).setFile(FileUtils.getMeasurementCodePath(app), "M9");
        FileManager.getInstance(app).setFile(FileUtils.getStartTimePath(app), "2026-12-10 09:00:00");
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("intent_extra_btscan", false)).setup().get();
        idle();
    }

    private static void idle() {
        // Advances the main looper's clock by 600 ms, running click handlers and any work posted
        // with a delay up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /**
     * A null date leaves the form's own date in place; the form opened from the list comes with
     * its day already set.
     */
    private static void times(View form, String startDate, String start, String endDate, String end) {
        if (startDate != null) ((TextView) form.findViewById(R.id.start_date)).setText(startDate);
        ((TextView) form.findViewById(R.id.start_time)).setText(start);
        if (endDate != null) ((TextView) form.findViewById(R.id.end_date)).setText(endDate);
        ((TextView) form.findViewById(R.id.end_time)).setText(end);
    }

    private static String read(String name) throws Exception {
        // Looks files up by name under the symptom folder; a missing file makes readAllBytes
        // throw, which fails the test.
        return new String(Files.readAllBytes(new File(FileUtils.getSymptomDir() + name).toPath()), StandardCharsets.UTF_8);
    }

    private View ecgForm() {
        // Clicking add on the ECG page creates its add fragment, so that fragment's view is read
        // only after the click and idle.
        click(main.viewPagerAdapter.ecgPage.contentFragment.getView(), R.id.add_symptom);
        return main.viewPagerAdapter.ecgPage.contentFragment.symptomAddFragment.getView();
    }

    /**
     * Depth-first search that includes the root itself, collecting every view in the tree with the
     * given id.
     */
    private static List<View> all(View root, int id) {
        List<View> out = new ArrayList<>();
        if (root.getId() == id) out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), id));
        }
        return out;
    }

    private PatientRecordCategoryFragment diaryList() {
        // Page 1 is the diary page; the idle lets its category fragment build the record list
        // before it is returned.
        main.viewPager.setCurrentItem(1);
        idle();
        return main.viewPagerAdapter.recordPage.categoryFragment;
    }

    @Test
    public void recordFromTheEcgPageIsSavedMergedAndListed() throws Exception {
        View form = ecgForm();
        // 10:00 to 10:30 on 2026-12-11 becomes the file "2026-12-11 100000_2026-12-11 103000.txt"
        // and the start "2026-12-11 10:00:00".
        times(form, "2026-12-11", "10:00", "2026-12-11", "10:30");
        click(form, R.id.diary_activity_headache);
        // The food button is saved as the activity "Eating".
        click(form, R.id.diary_activity_food);
        click(form, R.id.completed);
        String record = read("2026-12-11 100000_2026-12-11 103000.txt");
        assertTrue(record, record.contains("\"measurementCode\":\"M9\"") && record.contains("\"symptomList\":[\"Headache\"]")
                && record.contains("\"activityList\":[\"Eating\"]") && record.contains("\"startDateTime\":\"2026-12-11 10:00:00\""));

        // A second record with the same start and end goes to the same file; the expected list
        // keeps Headache and appends Dizziness after it.
        form = ecgForm();
        times(form, "2026-12-11", "10:00", "2026-12-11", "10:30");
        click(form, R.id.diary_activity_headache);
        click(form, R.id.diary_activity_dizziness);
        click(form, R.id.completed);
        assertTrue(read("2026-12-11 100000_2026-12-11 103000.txt").contains("\"symptomList\":[\"Headache\",\"Dizziness\"]"));

        boolean listed = false;
        // Any record_detail text view that mentions Headache counts as the record being listed.
        for (View detail : all(diaryList().recordListLayout, R.id.record_detail)) {
            listed |= ((TextView) detail).getText().toString().contains("Headache");
        }
        assertTrue(listed);
    }

    @Test
    public void eachCheckShowsItsMessageAndWritesNothing() {
        View form = ecgForm();
        TextView status = form.findViewById(R.id.status_msg);
        // 2026-12-09 lies before the stored start of 2026-12-10 09:00, and the expected message is
        // error 03.
        times(form, "2026-12-09", "10:00", "2026-12-09", "10:30");
        click(form, R.id.diary_activity_headache);
        click(form, R.id.completed);
        assertEquals(main.getString(R.string.record_add_modify_error_msg_03), status.getText().toString());
        // An end of 09:30 before a start of 10:00 on the same day is expected to give error 02.
        times(form, "2026-12-11", "10:00", "2026-12-11", "09:30");
        click(form, R.id.completed);
        assertEquals(main.getString(R.string.record_add_modify_error_msg_02), status.getText().toString());
        times(form, "2026-12-11", "10:00", "2026-12-11", "10:30");
        // Headache was already clicked near the top of this test; after this second click, the
        // expected message is error 01.
        click(form, R.id.diary_activity_headache);
        click(form, R.id.completed);
        assertEquals(main.getString(R.string.record_add_modify_error_msg_01), status.getText().toString());
        // None of the three attempts may leave a file; listFiles returns null if the folder does
        // not exist.
        File[] written = new File(FileUtils.getSymptomDir()).listFiles();
        assertTrue(written == null || written.length == 0);
    }

    @Test
    public void recordAddedFromTheListIsModifiedAndDeleted() throws Exception {
        PatientRecordCategoryFragment list = diaryList();
        all(list.recordListLayout, R.id.symptom_add).get(0).performClick();
        idle();
        View form = list.recordFragment.getView();
        // The form opened from the list carries its own date, which is used below to build the
        // expected file names.
        String today = list.recordFragment.recordDate;
        times(form, null, "08:00", null, "08:30");
        click(form, R.id.diary_activity_vomiting);
        click(form, R.id.completed);
        // For a date T, 08:00 to 08:30 becomes "T 080000_T 083000.txt".
        String first = today + " 080000_" + today + " 083000.txt";
        assertTrue(read(first).contains("\"symptomList\":[\"Vomiting\"]"));

        list = diaryList();
        // The first patient_record entry opens the modify form for the record just saved.
        all(list.recordListLayout, R.id.patient_record).get(0).performClick();
        idle();
        View modify = list.modifyFragment.getView();
        ((TextView) modify.findViewById(R.id.end_time)).setText("09:00");
        click(modify, R.id.diary_activity_headache);
        click(modify, R.id.completed);
        String second = today + " 080000_" + today + " 090000.txt";
        // Moving the end to 09:00 renames the record: the old file must be gone, and the new one
        // holds both symptoms in the order they were chosen.
        assertFalse(new File(FileUtils.getSymptomDir() + first).exists());
        assertTrue(read(second).contains("\"symptomList\":[\"Vomiting\",\"Headache\"]"));

        list = diaryList();
        all(list.recordListLayout, R.id.patient_record).get(0).performClick();
        idle();
        click(list.modifyFragment.getView(), R.id.deleted);
        assertFalse(new File(FileUtils.getSymptomDir() + second).exists());

        // back from a new record's form, with the modify form still held, closes the form only
        all(list.recordListLayout, R.id.symptom_add).get(0).performClick();
        idle();
        main.onBackPressed();
        idle();
        // The activity must keep running, and the add form must no longer be resumed.
        assertFalse(main.isFinishing());
        assertFalse(list.recordFragment.isResumed());
    }
}
