/*
 * Handler callback that passes the obj of messages whose what is 0 or 1 to Failures.raise and
 * declines every other message.
 */
package app.message;

import support.Failures;

import android.os.Handler;
import android.os.Message;

public final class MessageHandler implements Handler.Callback {
    @Override
    public final boolean handleMessage(Message message) {
        int what = message.what;
        if (what == 0) {
            Failures.raise(message.obj);
            throw null;
        }
        if (what == 1) {
            Failures.raise(message.obj);
            throw null;
        }
        // Returning false lets the Handler's own handleMessage process the message.
        return false;
    }
}
