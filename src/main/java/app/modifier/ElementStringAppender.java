/*
 * A stateless two-argument function, shared as INSTANCE, that appends one modifier element's text
 * to an accumulated string. CombinedElement.toString folds with it.
 */
package app.modifier;

import androidx.compose.ui.Modifier;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Lambda;

final class ElementStringAppender extends Lambda implements Function2 {
    public static final ElementStringAppender INSTANCE = new ElementStringAppender();

    ElementStringAppender() {
        super(2);
    }

    public final String appendElement(String acc, Modifier.Element element) {
        // An empty accumulator marks the first element, so no separator is added: "" then A gives
        // "A", and then B gives "A, B".
        return acc.length() == 0 ? element.toString() : acc + ", " + element;
    }

    @Override
    public Object invoke(Object acc, Object element) {
        return appendElement((String) acc, (Modifier.Element) element);
    }
}
