/*
 * Builds two separate permission groups for an activity, one for external-storage write and one
 * for read, but requests neither. Callers start the requests through each group's requestAll.
 */
package app.storage2;

import android.Manifest;
import android.app.Activity;

public class StoragePermissions {

    public PermissionGroup writePermission;
    public PermissionGroup readPermission;

    public StoragePermissions(Activity activity) {
        writePermission = new PermissionGroup(activity);
        // The different codes, 3 and 4, let the permission results be told apart.
        writePermission.addPermission(3,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "WRITE_EXTERNAL_STORAGE permission is needed for logging and exporting!");
        readPermission = new PermissionGroup(activity);
        readPermission.addPermission(4,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                "READ_EXTERNAL_STORAGE permission is needed for importing!");
    }

}
