/*
 * Relays Android messages to a MessageHandler held only by a weak reference, so queued messages do
 * not keep it reachable, and lets callers post a delayed message that replaces any pending one
 * with the same what.
 */
package app.storage.file;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class MessageHandler2 extends Handler
{
    public final WeakReference<MessageHandler> wHandler;

    public MessageHandler2(MessageHandler handler)
    {
        this.wHandler = new WeakReference<MessageHandler>(handler);
    }

    public static final boolean sendDelayed(MessageHandler2 msgHandler, int what, int arg1, int arg2, Object obj, long delayMillis)
    {
        boolean ret = false;

        if(msgHandler != null)
        {
            // Removing first means repeated calls restart the delay rather than queue duplicates.
            msgHandler.removeMessages(what);

            Message msg = Message.obtain(msgHandler, what, arg1, arg2, obj);
            msgHandler.sendMessageDelayed(msg, delayMillis);

            ret = true;
        }

        return ret;
    }

    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);

        MessageHandler wMsgHandler = this.wHandler.get();

        if(wMsgHandler == null) return;

        wMsgHandler.handleMessage(msg);
    }
}
