package app.bluetooth;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.storage.file.Logger;
import com.zenrenor.mpatchandroidapp.scan.PatchDeviceConnectView;

/**
 * Called when the remote config fetch completes to decide if an app upgrade is needed.
 * Notifies the connect view when a newer version code is published.
 */
public class VersionCheckListener implements OnCompleteListener<Void> {
    public final FirebaseRemoteConfig config;
    public final PatchDeviceConnectView view;

    public VersionCheckListener(PatchDeviceConnectView view, FirebaseRemoteConfig config) {
        this.view = view;
        this.config = config;
    }

    //=============================================================
    // OnCompleteListener(task completion listener)
    //=============================================================
    @Override
    public void onComplete(Task<Void> task) {
        // Only a successful fetch is compared against the current version code. A failed fetch is
        // just logged.
        if (task.isSuccessful()) {
            Logger.debug("PatchDeviceConnectView", "firebaseRemoteConfig task succeeded");
            // activate the fetched values, then read the current value (the in-app default when
            // none was fetched)
            config.activateFetched();
            String latestVersionCodeStr = config.getString("latest_version_code");
            if (!latestVersionCodeStr.isEmpty()) {
                int lastedVersionCode = 0;
                try {
                    // A value that is not numeric leaves the code at 0, which never exceeds 66. In
                    // that case no prompt is shown.
                    lastedVersionCode = Integer.valueOf(latestVersionCodeStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // 66 is the version code of this build
                Logger.debug("PatchDeviceConnectView", "CurrentVersionCode:66, LatestVersionCode:" + lastedVersionCode);
                // The prompt is shown only for a strictly higher code. For example, a published
                // code of 67 prompts, while 66 does not.
                if (66 < lastedVersionCode) {
                    PatchDeviceConnectView.showUpdateDialog(view, null);
                }
            } else {
                Logger.error("PatchDeviceConnectView", "firebaseRemoteConfig versionCode is empty");
            }
        } else {
            Logger.error("PatchDeviceConnectView", "firebaseRemoteConfig task failed");
        }
    }

}
