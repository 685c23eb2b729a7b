/*
 * Checks that LogInitializer creates the file logger and that a line logged through FileLogger
 * lands in the log folder. The static instance is cleared first, so creation happens inside this
 * test. All files in the folder are read because the test does not fix the log file's name.
 */
package app.server.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.activity.FileLogger;
import app.storage.file.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogInitializerTest {

    @Test
    public void startsTheFileLogInTheLogFolder() throws Exception {
        FileLogger.instance = null;
        assertNotNull(LogInitializer.getLogInstance(RuntimeEnvironment.getApplication()));
        FileLogger.log("INFO", "[Record_Info]written by the test");
        StringBuilder all = new StringBuilder();
        for (File f : new File(FileUtils.getLogDir()).listFiles()) all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        assertTrue(all.toString().contains("[Record_Info]written by the test"));
    }
}
