/*
 * Callback contract for classes that receive android.os.Message objects.
 */
package app.storage.file;

import android.os.Message;

public interface MessageHandler {
	public void handleMessage(Message msg);
}
