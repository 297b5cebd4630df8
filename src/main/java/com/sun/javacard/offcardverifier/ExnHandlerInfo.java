/*
 * Reads one exception-handler record of start offset, a 15-bit active length sharing its word with
 * a top-bit stop flag, handler offset and catch type.
 */
package com.sun.javacard.offcardverifier;

class ExnHandlerInfo extends Safeptr {
    ExnHandlerInfo(Safeptr sptr) {
	super(sptr);
    }
    int startOffset() {
	return u2(0);
    }
    int activeLength() {
	return u2(2) & 0x7fff;
    }
    int endOffset() {
	return startOffset() + activeLength();
    }
    boolean stopBit() {
	return (u2(2) & 0x8000) != 0;
    }
    int handlerOffset() {
	return u2(4);
    }
    int catchType() {
	return u2(6);
    }
    /**
     * Ranges are half-open: start 0 length 10 and start 10 length 5 don't intersect, because 10 >
     * 10 fails.
     */
    boolean intersect(ExnHandlerInfo b) {
	return endOffset() > b.startOffset() && b.endOffset() > startOffset();
    }
}
