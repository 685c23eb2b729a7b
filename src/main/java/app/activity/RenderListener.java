/*
 * Callback interface receiving a PatchDevice with start, index change, start-end range and boolean
 * toggle events.
 */
package app.activity;

import app.ble.patch.PatchDevice;

public interface RenderListener {
    void onStart(PatchDevice s);

    void onChange(PatchDevice s, int index);

    void onRange(PatchDevice s,  int start, int end);

    void onToggle(PatchDevice s, boolean value);

}
