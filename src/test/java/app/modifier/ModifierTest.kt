/*
 * Checks modifier helpers by their behaviour. It covers how CombinedElement orders, folds,
 * compares and hashes its two elements, and how KeyedElement instances behave as coroutine context
 * elements when each method forwards to ElementDelegates. It also covers three small helpers:
 * exact class comparison, atomic reference creation and consumption, and the detached-node
 * exception. Each test builds its own values, so no state carries from one test to the next.
 */
package app.modifier

import androidx.compose.ui.Modifier
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class ModifierTest {
    /**
     * Its toString is its name, so folds that join elements into strings give readable results
     * such as "AB".
     */
    private class Named(private val name: String) : Modifier.Element {
        override fun toString() = name
    }

    /** Kotlin sees the CoroutineContext defaults as abstract here, so it forwards as a Java class would. */
    @Suppress("UNCHECKED_CAST")
    private class Keyed : KeyedElement {
        /**
         * Every context method is overridden and forwarded to the shared delegates, so the test
         * checks what those delegates return for a single element.
         */
        override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R) =
            KeyedElement.ElementDelegates.foldElements(this, initial, operation) as R

        override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>) =
            KeyedElement.ElementDelegates.getElement(this, key) as E?

        override fun minusKey(key: CoroutineContext.Key<*>) = KeyedElement.ElementDelegates.minusKey(this, key)

        override fun plus(context: CoroutineContext) = KeyedElement.ElementDelegates.plusElement(this, context)
    }

    /**
     * a and b are distinct instances, so the identity checks inside all and any can tell them
     * apart.
     */
    private val a = Named("A")
    private val b = Named("B")

    @Test
    fun combinedElementVisitsFirstThenSecond() {
        val ab = CombinedElement(a, b)
        assertEquals("[A, B]", ab.toString())
        // foldIn visits a and then b, appending each: "" gives "A", then "AB". foldOut prepends
        // each element, so it must visit b first and then a to also reach "AB": "" gives "B", then
        // "AB".
        assertEquals("AB", ab.foldIn("") { acc, element -> "$acc$element" })
        assertEquals("AB", ab.foldOut("") { element, acc -> "$element$acc" })
        assertFalse(ab.all { it === a })
        assertTrue(ab.any { it === b })
        assertFalse(ab.any { it !== a && it !== b })
        assertEquals(CombinedElement(a, b), ab)
        assertNotEquals(CombinedElement(b, a), ab)
        // The hash is a's hash plus 31 times b's, so it depends on order, just as equality does in
        // the check above.
        assertEquals(a.hashCode() + b.hashCode() * 31, ab.hashCode())
    }

    @Test
    fun keyedElementsShareOneKeyAndForwardToTheDefaults() {
        val first = Keyed()
        val second = Keyed()
        // All keyed elements share one key. So one element's get finds itself, minusKey of that
        // key leaves the empty context, and adding second keeps only second, because a context
        // holds one element per key.
        assertSame(first.key, second.key)
        assertSame(first, first[KeyedElement.KEY])
        assertSame(EmptyCoroutineContext, first.minusKey(KeyedElement.KEY))
        assertSame(second, first + second)
        assertEquals(1, first.fold(0) { count, _ -> count + 1 })
    }

    @Test
    fun helpers() {
        // Only exact classes count: a RuntimeException is not the same class as an Exception, but
        // two strings are.
        assertFalse(SameClassChecker.isSameClass(Exception(), RuntimeException()))
        assertTrue(SameClassChecker.isSameClass("a", "b"))
        val reference = AtomicReferences.createReference()
        assertNull(reference.get())
        reference.set("kept")
        // consumeReference gives null here even though "kept" was set first.
        assertNull(AtomicReferences.consumeReference(reference))
        val detached = DetachedNodeException()
        assertEquals("The Modifier.Node was detached", detached.message)
        // The exception carries a fixed message and an empty stack trace.
        assertArrayEquals(arrayOf<StackTraceElement>(), detached.stackTrace)
    }
}
