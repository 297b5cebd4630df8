package com.sun.javacard.offcardverifier;

// Entry used to hold an exception handler.  Instances of this are
// singly linked through the "next" field.
class ExnHandler {
    // target for the exception-handling jump.
    int	target;
    // type of exception which this can accept.
    TypeClass catchType;
    // next exception handler in the list.
    ExnHandler next;

    ExnHandler(int ehTarget, int ct, ExnHandler ehNext) {
	target = ehTarget;
	// The catch type is wrapped as a TypeClass when the handler is built.
	catchType = new TypeClass(ct);
	next = ehNext;
    }
}
