package com.sun.javacard.offcardverifier;

/**
 * This class belongs to the binary representation of a CAP file;
 * a method info element contains information to support the Method
 * component, in particular the bytecodes of the method.
 */
public class MethodInfo extends Safeptr {
    MethodInfo(Safeptr p) {
        super(p);
    }
    int flags() {
        // The high nibble of the first byte holds the flags; in the compact form its low nibble
        // holds max_stack.
        return u1(0) >> 4;
    }
    int maxStackCompact() {
        return u1(0) & 0x0F;
    }
    int numArgsCompact() {
        return u1(1) >> 4;
    }
    int maxLocalsCompact() {
        return u1(1) & 0x0F;
    }
    Safeptr bytecodeCompact() {
        return offset(2);
    }

    /**
     * In the extended form the low nibble of the first byte is padding, and verifyMethod requires
     * it to be zero; the limits then follow in full bytes.
     */
    int paddingExtended() {
        return u1(0) & 0x0F;
    }
    int maxStackExtended() {
        return u1(1);
    }
    int numArgsExtended() {
        return u1(2);
    }
    int maxLocalsExtended() {
        return u1(3);
    }
    Safeptr bytecodeExtended() {
        return offset(4);
    }
}
