package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for Firebase Remote Config (the real SDK needs AndroidX here). The "remote" values come
 * from a local properties file named by the system property {@link #REMOTE_FILE_SETTING}; with no
 * such file a fetch fails as it does offline. Defaults are read from the app's XML resource.
 */
public class FirebaseRemoteConfig {
    public static final String REMOTE_FILE_SETTING = "remoteConfig.file";
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> active;
    private FirebaseRemoteConfigSettings settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /**
     * The settings are stored but never read, so developer mode changes nothing here, while in the
     * SDK it relaxes fetch throttling.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /** Reads {@code <entry><key/><value/></entry>} pairs from an XML resource. */
    public void setDefaults(int resourceId) {
        String key = null;
        String value = null;
        String tag = null;
        try {
            XmlResourceParser xml = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId);
            for (int event = xml.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlResourceParser.START_TAG) {
                    tag = xml.getName();
                } else if (event == XmlResourceParser.TEXT) {
                    if ("key".equals(tag)) key = xml.getText();
                    if ("value".equals(tag)) value = xml.getText();
                } else if (event == XmlResourceParser.END_TAG) {
                    if ("entry".equals(xml.getName()) && key != null && value != null) {
                        defaults.put(key, value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read the defaults resource " + resourceId, e);
        }
    }

    /**
     * cacheExpirationSeconds is ignored, and the task is already complete when it is returned,
     * having read a local file. The SDK fetches from the network asynchronously and may serve a
     * cached fetch younger than that age instead.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        String file = System.getProperty(REMOTE_FILE_SETTING);
        try (InputStream in = new FileInputStream(file == null ? "" : file)) {
            Properties values = new Properties();
            values.load(in);
            Map<String, String> map = new HashMap<>();
            for (String name : values.stringPropertyNames()) map.put(name, values.getProperty(name));
            fetched = map;
            source.setResult(null);
        } catch (IOException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /** Makes the fetched values current; false when nothing new was fetched. */
    public boolean activateFetched() {
        if (fetched == null) return false;
        active = fetched;
        fetched = null;
        return true;
    }

    public String getString(String key) {
        if (active != null && active.containsKey(key)) return active.get(key);
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }
}
