package com.sun.javacard.offcardverifier;

/** A (position) pointer to a custom component
  * entry in the program buffer
  */

class CustomComponent extends Safeptr implements AIDintf {

    CustomComponent(Safeptr p) {
        super(p);
    }

    
    int componentTag() {
        return u1(0);
    }
    
    int componentSize() {
        return u2(1);
    }

    public int AID_length() {
        return u1(3);
    }

    public Safeptr AID() {
        return offset(4);
    }

    int length() {
        // Covers the tag, the 2-byte size, the AID length byte and the AID bytes. next() steps
        // over them to the following entry.
        return 4+AID_length();
    }

    void next() {
        advance(length());
    }
}
