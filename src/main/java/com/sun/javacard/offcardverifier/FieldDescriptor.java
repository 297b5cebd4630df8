/*
 * Reads a field descriptor by fixed byte offsets.
 */
package com.sun.javacard.offcardverifier;

class FieldDescriptor extends Safeptr {
    FieldDescriptor(Safeptr s) { super(s); }
	
    int token() { return u1(0); }
    int flags() { return u1(1); }
    /**
     * Bytes 2 to 4 hold one of several reference forms; findDescr reads staticRef only for fields
     * flagged static.
     */
    int staticRef() { return u2(3); }
    int classRefVirtualRef() { return u2(2); }
    int tokenVirtualRef() { return u1(4); }
    int packageTokenRef() { return u1(2); }
    int type() { return u2(5); }
}
