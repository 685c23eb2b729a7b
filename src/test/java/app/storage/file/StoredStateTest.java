/*
 * Covers one stored-state helper per test: an encrypted round trip through the config folder's
 * info file, running the database upgrade, ordering files named by date and time, reading a
 * missing state file, and the date formatting helpers.
 */
package app.storage.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseHelper;
import app.util.DateUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredStateTest {

    @Test
    public void measurementCodeIsStoredEncryptedAndReadBack() throws Exception {
        String info = FileUtils.getConfigDir() + "info";
        // The file holds only the ciphertext, so reading it back needs decrypt to recover
        // "CODE-1234".
        assertEquals(1, FileUtils.writeFile(info, CryptoUtil.encrypt("CODE-1234"), false));
        String stored = FileUtils.readFileString(info);
        assertEquals("CODE-1234", CryptoUtil.decrypt(stored));
    }

    @Test
    public void databaseUpgradeRunsOnAnExistingDatabase() {
        DatabaseHelper helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Upgrading from 1 to 2 over an already created database must leave PATIENT_RECORD in
        // place and empty; counting rows in a missing table would throw.
        helper.onUpgrade(db, 1, 2);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "PATIENT_RECORD"));
    }

    @Test
    public void filesNamedByADateTimeSortByIt() {
        File[] files = {new File("2031-03-08 093000"), new File("2031-03-07 093000")};
        // Sorts in place: the 07 name must come first even though it was listed second.
        FileUtils.sortFilesByNumber(files);
        assertEquals("2031-03-07 093000", files[0].getName());
    }

    @Test
    public void missingStateFileReadsAsNull() {
        Context context = RuntimeEnvironment.getApplication();
        // No start time has been written, so the read is expected to return null rather than
        // throw.
        assertNull(FileUtils.readFileString(FileUtils.getStartTimePath(context)));
    }

    @Test
    public void measurementStartIsFormattedWithTheAppFormat() {
        Context context = RuntimeEnvironment.getApplication();
        // Dashes become dots and the seconds are dropped, so "2031-03-07 09:30:00" shows as
        // "2031.03.07 09:30"; hour and minute come back zero-padded.
        assertEquals("2031.03.07 09:30", DateUtils.formatMeasurementStart(context, "2031-03-07 09:30:00"));
        assertEquals("09", DateUtils.getHourOfDateTime("2031-03-07 09:30:00"));
        assertEquals("30", DateUtils.getMinuteOfDateTime("2031-03-07 09:30:00"));
    }
}
