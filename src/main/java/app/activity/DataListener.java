/*
 * Callback trio reporting the start, each update and the end of a packet for a patch.
 */
package app.activity;

import app.activity.PatchInfo;

public interface DataListener {

    public abstract void onPacketStart(PatchInfo patchInfo);

    public abstract void onPacketUpdate(PatchInfo patchInfo);

    public abstract void onPacketEnd(PatchInfo patchInfo);
}
