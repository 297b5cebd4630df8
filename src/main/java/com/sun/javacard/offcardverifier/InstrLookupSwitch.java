package com.sun.javacard.offcardverifier;

/**
 * The class for one Java Card bytecode instruction that has variable
 * length and thus requires an additional subclass.  This subclass is
 * for the two lookup switch bytecodes.  It contains fields
 * for the branches computed from the bytecode operands.  The names of
 * the fields follow traditional and not Java naming conventions.
 */
class InstrLookupSwitch extends Instr {
    int dfl;
    int ncases;
    int[] keys;
    int[] offsets;
    InstrLookupSwitch(int op) {
        super(op);
    }
    int length() {
        // Header of 5 bytes (opcode, 2-byte default, 2-byte npairs), then each pair holds a key
        // and a 2-byte offset. The key takes 4 bytes for 0x76 and 2 otherwise, so 3 cases give
        // 5+6*3=23 or 5+4*3=17.
        return 5 + ((opcode==0x76)?6:4) * ncases;
    }
    boolean isBackwardBranch() {
        for (int i=0; i<offsets.length; i++) {
            if (offsets[i]<0)
                return true;
        }
        // A negative offset jumps backwards, and the default branch counts as well.
        return dfl<0;
    }
}
