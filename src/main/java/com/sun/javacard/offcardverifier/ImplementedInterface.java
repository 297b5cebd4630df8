/*
 * Reads one implemented-interface entry: a u2 interface reference, a u1 count, then that many
 * one-byte method indexes.
 */
package com.sun.javacard.offcardverifier;

class ImplementedInterface extends Safeptr {
    ImplementedInterface(Safeptr t) { super(t); }

    int interfaceImpl() { return u2(0); }

    int count() { return u1(2); }
    int indexMethod(int n) { return u1(3+n); }

    /**
     * Three fixed bytes plus one per index, so next() lands on the following entry.
     */
    int length() { return 3 + count(); }

    void next() {
	advance(length());
    }
}
