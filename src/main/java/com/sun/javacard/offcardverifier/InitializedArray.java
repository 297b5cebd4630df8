package com.sun.javacard.offcardverifier;

/**
 * An initialized array is an element of the Static Field Image
 * component.  It contains an array type, a count and a number of array
 * components of primitive type.
 */
class InitializedArray extends Safeptr{
    InitializedArray(Safeptr p) {
        super(p);
    }
    int type() {
        return u1(0);
    }
    int count() {
        return u2(1);
    }
    Safeptr values() {
        return offset(3);
    }
    /**
     * The 3 header bytes (type u1 and count u2) plus count, so count is taken as the length of the
     * values in bytes.
     */
    int length() {
        return 3 + count();
    }
    void next() {
        advance(length());
    }
}
