package android.support.v4.media.session;

/**
 * Calling a has no effect, whatever value is passed, null included.
 */
public final class b_2 {
    /**
     * Receives a value and gives nothing back.
     */
    public static void a(Object value) {
    }
}
