package com.sun.javacard.offcardverifier;

/**
 * This class belongs to the binary representation of a CAP file;
 * a method descriptor contains the information that the JCVM needs
 * in order to execute a method.
 */
public class MethodDescriptor extends Safeptr {
    /**
     * The fields are at fixed offsets: token, flags, method offset, type, bytecode count, handler
     * count and handler index, 12 bytes in all.
     */
    MethodDescriptor(Safeptr p) {
        super(p);
    }

    public int token() {
        return u1(0);
    }
    int flags() {
        return u1(1);
    }
    int methodOffset() {
        return u2(2);
    }
    int type() {
        return u2(4);
    }
    int bytecodeCount() {
        return u2(6);
    }
    int exnHandlerCount() {
        return u2(8);
    }
    int exnHandlerIndex() {
        return u2(10);
    }
}
