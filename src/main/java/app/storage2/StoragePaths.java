/*
 * Gives the external storage root with a trailing slash, so file names can be appended directly,
 * and an existence check that returns false for null.
 */
package app.storage2;

import android.os.Environment;

import java.io.File;

public class StoragePaths {

    // storage paths ...
    public static final String externalPath = Environment.getExternalStorageDirectory().getPath()+"/";

    static {
        String configPath = Environment.getExternalStorageDirectory().getPath()+"/mobiCARE/config/";
    }

    public static final boolean fileExists(String path) {
        if(path == null)
            return false;
        return new File(path).exists();
    }

}
