/*
 * Joins two Modifier values into one node of a binary chain, so a longer chain is a nested tree of
 * these pairs. Each query recurses into both halves. all and any combine the halves' answers,
 * foldIn carries an accumulator from first into second, and foldOut carries it the other way.
 * toString folds the elements left to right into a bracketed, comma-separated list.
 */
package app.modifier;

import androidx.compose.ui.Modifier;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

public final class CombinedElement implements Modifier {
    private final Modifier first;
    private final Modifier second;

    public CombinedElement(Modifier first, Modifier second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean all(Function1 predicate) {
        // Short-circuits: second is not tested once first returns false.
        return this.first.all(predicate) && this.second.all(predicate);
    }

    @Override
    public boolean any(Function1 predicate) {
        // Short-circuits: second is not tested once first returns true.
        return this.first.any(predicate) || this.second.any(predicate);
    }

    @Override
    public Object foldIn(Object initial, Function2 operation) {
        // Left to right: first's result seeds second, so for elements A then B the operation sees
        // A before B.
        return this.second.foldIn(this.first.foldIn(initial, operation), operation);
    }

    @Override
    public Object foldOut(Object initial, Function2 operation) {
        // The result of folding second becomes the initial value for first.
        return this.first.foldOut(this.second.foldOut(initial, operation), operation);
    }

    public final Modifier getSecond() {
        return this.second;
    }

    public final Modifier getFirst() {
        return this.first;
    }

    @Override
    public boolean equals(Object other) {
        if ((other instanceof CombinedElement) && Intrinsics.areEqual(this.first, ((CombinedElement) other).first) && Intrinsics.areEqual(this.second, ((CombinedElement) other).second)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Second is weighted by 31, so swapping the halves usually changes the hash; equals is
        // also order-sensitive.
        return this.first.hashCode() + (this.second.hashCode() * 31);
    }

    @Override
    public String toString() {
        // Folds from an empty string, so elements A and B give "[A, B]".
        return "[" + foldIn("", ElementStringAppender.INSTANCE) + "]";
    }
}
