package app.bluetooth;

import c.e.a.a.g.b.n;
import c.e.a.a.g.b.p;
import c.e.a.a.g.b.q;
import c.e.a.a.i.g_2;

import app.storage.file.Logger;
import com.zenrenor.mpatchandroidapp.scan.PatchDeviceConnectView;

import java.util.List;

/**
 * Called when the remote config fetch completes to decide if an app upgrade is needed.
 * Notifies the connect view when a newer version code is published.
 */
public class VersionCheckListener implements c.e.a.a.i.c_2<Void> {
    public final c.e.b.h.a_2 config;
    public final PatchDeviceConnectView view;

    public VersionCheckListener(PatchDeviceConnectView view, c.e.b.h.a_2 config) {
        this.view = view;
        this.config = config;
    }

    //=============================================================
    // OnCompleteListener(task completion listener)
    //=============================================================
    @Override
    public void a(g_2<Void> task) {
        // Only a successful fetch is compared against the current version code. A failed fetch is
        // just logged.
        if (task.d()) {
            Logger.debug("PatchDeviceConnectView", "firebaseRemoteConfig task succeeded");
            // activate the fetched values when they are newer than the active ones
            config.g.writeLock().lock();
            try {
                p fetched = config.a;
                if (fetched != null) {
                    p active = config.b;
                    // Values are activated only when nothing is active yet or the fetched
                    // timestamp is newer. Equal timestamps leave the active set unchanged.
                    if (active == null || active.b < fetched.b) {
                        p activated = config.a;
                        long timestamp = activated.b;
                        config.b = activated;
                        config.b.b = System.currentTimeMillis();
                        // The fetched slot is replaced by an empty holder that keeps the old
                        // timestamp. A later completion without a newer fetch therefore does not
                        // activate again.
                        config.a = new p(null, timestamp, null);
                        List activeItems = config.b.c;
                        c.e.b.h.a_2.a(new n(config.h, activeItems));
                        config.a();
                    }
                }
            } finally {
                config.g.writeLock().unlock();
            }

            String latestVersionCodeStr = "";
            config.g.readLock().lock();
            try {
                // The active values are checked first, then the c_4 values. With neither, the
                // string stays empty and no prompt is shown.
                if (config.b != null && config.b.a("latest_version_code", "configns:firebase")) {
                    latestVersionCodeStr = new String(config.b.b("latest_version_code", "configns:firebase"), q.a);
                } else if (config.c_4 != null && config.c_4.a("latest_version_code", "configns:firebase")) {
                    latestVersionCodeStr = new String(config.c_4.b("latest_version_code", "configns:firebase"), q.a);
                } else { // no value set - use in-app default
                    latestVersionCodeStr = "";
                }
            } finally {
                config.g.readLock().unlock();
            }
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
                    PatchDeviceConnectView.showPrompt(view, null);
                }
            } else {
                Logger.error("PatchDeviceConnectView", "firebaseRemoteConfig versionCode is empty");
            }
        } else {
            Logger.error("PatchDeviceConnectView", "firebaseRemoteConfig task failed");
        }
    }

}
