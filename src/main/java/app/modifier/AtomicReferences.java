/*
 * Creates bare AtomicReference instances and passes a reference's current value to b_2.a, always
 * returning null; createReference sends each new reference through identity unchanged.
 */
package app.modifier;

import java.util.concurrent.atomic.AtomicReference;

public abstract class AtomicReferences {
    public static AtomicReference createReference() {
        return identity(new AtomicReference());
    }

    private static AtomicReference identity(AtomicReference atomicReference) {
        return atomicReference;
    }

    public static final Object consumeReference(AtomicReference atomicReference) {
        android.support.v4.media.session.b_2.a(atomicReference.get());
        return null;
    }
}
