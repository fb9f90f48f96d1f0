/*
 * A cancellation signal whose fixed message says a Modifier.Node was detached.
 */
package app.modifier;

import java.util.concurrent.CancellationException;

final class DetachedNodeException extends CancellationException {
    public DetachedNodeException() {
        super("The Modifier.Node was detached");
    }

    @Override
    public Throwable fillInStackTrace() {
        // Skips stack capture, so throwing is cheap and the trace stays empty.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
