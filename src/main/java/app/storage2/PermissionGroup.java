/*
 * Collects permissions keyed by request code for one activity and asks for them through its own
 * PermissionRequester. It registers itself with that requester so the rationale text can be found
 * by request code.
 */
package app.storage2;

import android.app.Activity;

import java.util.HashMap;
import java.util.Iterator;

public class PermissionGroup implements PermissionRequester.PermissionCallback {

    public class PermissionEntry {

        public int requestCode;
        public String permission;
        public String rationale;

        public PermissionEntry(int requestCode, String permission, String rationale) {
            this.requestCode = requestCode;
            this.permission = permission;
            this.rationale = rationale;
        }
    }

    public PermissionRequester helper = new PermissionRequester();
    public HashMap<Integer,PermissionEntry> entries = new HashMap<>();

    public Activity activity;

    public PermissionGroup(Activity parent) {
        this.activity = parent;
        // Each group owns a separate helper, so the rationale lookup sees only this group's
        // entries.
        this.helper.requests.add(this);
    }

    public void addPermission(int requestCode, String permission, String rationale) {
        // Reusing a request code replaces the earlier entry.
        this.entries.put(requestCode, new PermissionEntry(requestCode, permission, rationale));
    }

    public boolean requestAll() {
        // HashMap order is unspecified. The loop stops at the first permission not yet granted, so
        // one call launches at most one system request and then returns false. An empty group
        // returns true.
        Iterator<Integer> iterator = this.entries.keySet().iterator();
        while(iterator.hasNext()) {
            int key = iterator.next();
            PermissionEntry entry = this.entries.get(key);
            boolean result = this.helper.requestPermission(this.activity, entry.permission, entry.requestCode);
            if(!result) {
                return result;
            }
        }
        return true;
    }

}
