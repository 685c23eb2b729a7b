package app.server.ui;

import android.content.Context;

import app.activity.FileLogger;
import app.storage.file.FileUtils;

/**
 * Starts the app's file log in the log folder when it is not running yet.
 */
public class LogInitializer {

    public static void init(Context context) {
        // Only the first call starts the logger. Later calls keep the running instance and its
        // folder.
        if (FileLogger.instance == null) {
            FileLogger.init(FileUtils.getLogDir());
        }
    }

    public static FileLogger getLogInstance(Context context) {
        init(context);
        return FileLogger.instance;
    }
}
