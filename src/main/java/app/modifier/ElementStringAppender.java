package app.modifier;

import D.c_2;

import R3.p_2;

import S3.o_2;

final class ElementStringAppender extends o_2 implements p_2 {
    public static final ElementStringAppender INSTANCE = new ElementStringAppender();

    ElementStringAppender() {
        super(2);
    }

    public final String appendElement(String acc, c_2.b_2 element) {
        // An empty accumulator means nothing has been appended yet, so no leading comma is added.
        return acc.length() == 0 ? element.toString() : acc + ", " + element;
    }

    @Override
    public Object k(Object acc, Object element) {
        return appendElement((String) acc, (c_2.b_2) element);
    }
}
