/*
 * A coroutine context element type in which every implementation shares the key
 * ElementKey.INSTANCE, so by coroutine context rules a context keeps at most one such element, and
 * lookups by KEY find it. getKey returns that shared key by default. ElementDelegates offers
 * static access to Kotlin's default fold, get, minusKey and plus behaviour for callers that cannot
 * use interface default methods.
 */
package app.modifier;

import kotlin.coroutines.CoroutineContext;

import kotlin.jvm.functions.Function2;

public interface KeyedElement extends CoroutineContext.Element {
    ElementKey KEY = ElementKey.INSTANCE;

    @Override
    default CoroutineContext.Key getKey() {
        return KEY;
    }

    /**
     * Static forwards to the CoroutineContext.Element.DefaultImpls defaults for callers without default-method access.
     */
    abstract class ElementDelegates {
        public static Object foldElements(KeyedElement keyedElement, Object initial, Function2 operation) {
            return CoroutineContext.Element.DefaultImpls.fold(keyedElement, initial, operation);
        }

        public static CoroutineContext.Element getElement(KeyedElement keyedElement, CoroutineContext.Key key) {
            return CoroutineContext.Element.DefaultImpls.get(keyedElement, key);
        }

        public static CoroutineContext minusKey(KeyedElement keyedElement, CoroutineContext.Key key) {
            return CoroutineContext.Element.DefaultImpls.minusKey(keyedElement, key);
        }

        public static CoroutineContext plusElement(KeyedElement keyedElement, CoroutineContext context) {
            return CoroutineContext.Element.DefaultImpls.plus(keyedElement, context);
        }
    }

    final class ElementKey implements CoroutineContext.Key {
        /**
         * The private constructor leaves this as the only ElementKey, so key identity checks in
         * contexts match.
         */
        static final ElementKey INSTANCE = new ElementKey();

        private ElementKey() {
        }
    }
}
