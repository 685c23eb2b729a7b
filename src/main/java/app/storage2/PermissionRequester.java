/*
 * Checks one runtime permission. If it is missing, it asks the system for it, after first showing
 * a short toast with the rationale of each registered group that holds the same request code.
 */
package app.storage2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;

public class PermissionRequester {

    public interface PermissionCallback {

    }

    /**
     * Each element is cast to PermissionGroup during the rationale lookup, so only groups may be
     * added.
     */
    public ArrayList<PermissionCallback> requests = new ArrayList<>();

    public boolean requestPermission(Activity activity, String permission, int requestCode) {

        boolean result = (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
        if (!result) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {

                for(PermissionCallback cb : this.requests) {

                    PermissionGroup group = (PermissionGroup) cb;
                    PermissionGroup.PermissionEntry entry = group.entries.get(requestCode);
                    if (entry != null) {
                        Toast.makeText(group.activity.getApplicationContext(),
                                entry.rationale, Toast.LENGTH_SHORT).show();
                    }

                }
            }

            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);

        }
        // The result shows the state before asking. False means a request was launched, and the
        // answer comes later through the activity's permission-result callback.
        return result;
    }



}
