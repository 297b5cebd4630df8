/*
 * Reads one class entry of the Export component: a u2 class offset, two u1 counts, then u2 static
 * field offsets followed by u2 static method offsets.
 */
package com.sun.javacard.offcardverifier;

class ExportedClass extends Safeptr {
    ExportedClass(Safeptr t) { super(t); }
    int classOffset() { return u2(0); }
    int staticFieldCount() { return u1(2); }
    int staticMethodCount() { return u1(3); }
    int staticFieldOffset(int n) { return u2(4+2*n); }
    int staticMethodOffset(int n) { 
	// Method offsets come after all field offsets; with 2 fields, method 0 sits at byte 8.
	return u2(4+2*(n+staticFieldCount()));
    }

    int length() { 
	return 4 + 2*(staticFieldCount() +staticMethodCount()); 
    }

    void next() { advance(length()); }
}
