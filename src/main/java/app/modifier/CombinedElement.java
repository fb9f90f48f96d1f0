package app.modifier;

import D.c_2;

import R3.l_2;
import R3.p_2;

import S3.n_2;

/**
 * Holds two elements; every query visits first before second.
 */
public final class CombinedElement implements c_2 {
    private final c_2 first;
    private final c_2 second;

    public CombinedElement(c_2 first, c_2 second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean a(l_2 predicate) {
        // Short-circuits: second is not tested once first returns false.
        return this.first.a(predicate) && this.second.a(predicate);
    }

    @Override
    public Object b(Object initial, p_2 operation) {
        // The result of folding first becomes the initial value for second.
        return this.second.b(this.first.b(initial, operation), operation);
    }

    public final c_2 getSecond() {
        return this.second;
    }

    public final c_2 getFirst() {
        return this.first;
    }

    @Override
    public boolean equals(Object other) {
        if ((other instanceof CombinedElement) && n_2.a(this.first, ((CombinedElement) other).first) && n_2.a(this.second, ((CombinedElement) other).second)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Order-sensitive: hashes 2 and 3 give 2 + 3*31 = 95, while the swapped pair gives 3 +
        // 2*31 = 65.
        return this.first.hashCode() + (this.second.hashCode() * 31);
    }

    @Override
    public String toString() {
        // For elements A and B this yields "[A, B]".
        return "[" + ((String) b("", ElementStringAppender.INSTANCE)) + "]";
    }
}
