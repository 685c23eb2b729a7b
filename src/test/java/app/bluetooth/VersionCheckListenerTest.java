/*
 * Drives the update check end to end under Robolectric. A properties file, named by a system
 * property, supplies Remote Config's latest_version_code. The connect screen is built and a fetch
 * is started with VersionCheckListener attached. The main looper is then drained so the listener
 * runs. Each case reports whether the latest dialog is a showing ApkUpdateDialog; a published 67
 * is expected to prompt, while 66 is not.
 */
package app.bluetooth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;

import app.ui.dialog.ApkUpdateDialog;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenrenor.mpatchandroidapp.R;
import com.zenrenor.mpatchandroidapp.scan.PatchDeviceConnectView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** The version check as the connect screen hands it on: Remote Config fetch, then VersionCheckListener. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckListenerTest {

    @After
    public void clear() {
        // Removes the remote file setting so a later test does not read this test's file.
        System.clearProperty(FirebaseRemoteConfig.REMOTE_FILE_SETTING);
    }

    private boolean promptsWithRemote(String latest) throws Exception {
        // With null, no file is written and the property is not touched here, so any setting
        // already in place stays.
        if (latest != null) {
            File remote = File.createTempFile("remote", ".properties");
            Files.write(remote.toPath(), Collections.singletonList("latest_version_code=" + latest));
            // The setting points FirebaseRemoteConfig at the temp file; it has to be in place
            // before the fetch below reads it.
            System.setProperty(FirebaseRemoteConfig.REMOTE_FILE_SETTING, remote.getPath());
        }
        // Android creates the app's providers at start, Firebase's among them
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        PatchDeviceConnectView view = Robolectric.buildActivity(PatchDeviceConnectView.class).get();
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Defaults come from the app's XML, so keys absent from the remote file still have values.
        config.setDefaults(R.xml.remote_config_defaults);
        config.fetch(3600L).addOnCompleteListener(new VersionCheckListener(view, config));
        // Drains the main looper so the completion listener, and any dialog it shows, have run
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both checks are needed: an update dialog that was created but is no longer showing does
        // not count as a prompt.
        return dialog instanceof ApkUpdateDialog && dialog.isShowing();
    }

    @Test
    public void newerPublishedVersionPromptsForAnUpdate() throws Exception {
        assertTrue(promptsWithRemote("67"));
    }

    @Test
    public void sameVersionOrFailedFetchDoesNotPrompt() throws Exception {
        assertFalse(promptsWithRemote("66"));
        assertFalse(promptsWithRemote(null));
    }
}
