package callbacks;

import java.lang.reflect.InvocationHandler;

/**
 * The page's reply handle for one bootstrap message.
 */
public final class ResultCallback {
    public final InvocationHandler reply;

    public ResultCallback(InvocationHandler reply) {
        this.reply = reply;
    }
}
