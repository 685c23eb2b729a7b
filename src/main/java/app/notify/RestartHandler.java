/*
 * Receives messages through a MessageHandler2 built around itself and, for message code 1,
 * launches the app's intro activity by explicit package and class name. Any other code is ignored,
 * and with no context even code 1 only logs. The notifier field is not assigned in this class.
 */
package app.notify;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import app.storage.file.Logger;
import app.storage.file.MessageHandler2;
import app.storage.file.MessageHandler;

public class RestartHandler implements MessageHandler {
    public Context context = null;
    public NotificationHelper notifier = null;

    public MessageHandler2 handler = null;

    public RestartHandler(Context parent) {
        // With a null parent, context and handler stay null and any message is ignored.
        if (parent == null) return;

        context = parent;
        handler = new MessageHandler2(this);
    }

    @Override
    public void handleMessage(Message msg) {
        // A null message is logged and dropped before its code is read.
        if (msg == null) {
            Logger.error("b", "handleMessage - msg is null...");
            return;
        }

        // Only code 1 has a case; every other value falls through with no effect.
        switch (msg.what) {
            case 1: {
                Logger.error("b", "exec restart application");
                if (context != null) {
                    Logger.error("b", "exec restart application not context");
                    final Intent intent = new Intent();
                    // The target is named by strings, so renaming the activity class breaks this
                    // launch without a compile error.
                    intent.setClassName("com.zenrenor.mpatchandroidapp", "com.zenrenor.mpatchandroidapp.intro.IntroActivity");
                    context.startActivity(intent);
                }
                break;
            }
        }
    }
}
