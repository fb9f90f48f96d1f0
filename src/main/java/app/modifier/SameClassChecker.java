/*
 * Tests whether two objects have exactly the same runtime class, not merely a subclass.
 */
package app.modifier;

public abstract class SameClassChecker {
    public static final boolean isSameClass(Object obj, Object other) {
        return obj.getClass() == other.getClass();
    }
}
