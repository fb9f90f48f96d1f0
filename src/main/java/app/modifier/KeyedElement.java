package app.modifier;

import I3.g_2;

import R3.p_2;

/**
 * Every implementation reports the same ElementKey, so all implementations share one key.
 */
public interface KeyedElement extends g_2.b_2 {
    ElementKey KEY = ElementKey.INSTANCE;

    @Override
    default g_2.c_2 getKey() {
        return KEY;
    }

    /**
     * Static forwards to the g_2.b_2.a_2 defaults for callers without default-method access.
     */
    abstract class ElementDelegates {
        public static Object foldElements(KeyedElement keyedElement, Object initial, p_2 operation) {
            return g_2.b_2.a_2.a(keyedElement, initial, operation);
        }

        public static g_2.b_2 getElement(KeyedElement keyedElement, g_2.c_2 key) {
            return g_2.b_2.a_2.b(keyedElement, key);
        }

        public static g_2 minusKey(KeyedElement keyedElement, g_2.c_2 key) {
            return g_2.b_2.a_2.c(keyedElement, key);
        }

        public static g_2 plusElement(KeyedElement keyedElement, g_2 context) {
            return g_2.b_2.a_2.d(keyedElement, context);
        }
    }

    /**
     * The private constructor keeps INSTANCE as the only ElementKey.
     */
    final class ElementKey implements g_2.c_2 {
        static final ElementKey INSTANCE = new ElementKey();

        private ElementKey() {
        }
    }
}
