package com.sun.javacard.offcardverifier;

//==============================================================

/**
 * The class for one Java Card bytecode instruction that has variable
 * length and thus requires an additional subclass.  This subclass is
 * for the two table switch bytecodes.  It contains fields for
 * the branches computed from the bytecode operands.  The names of the
 * fields follow traditional and not Java naming conventions.
 */
class InstrTableSwitch extends Instr {
    int dfl;
    int low;
    int high;
    /**The set of offsets from each switch case. */
    int[] offsets;
    InstrTableSwitch(int op) {
        super(op);
    }
    int length() {
        // Opcode 0x74 has 4-byte low and high bounds (header 11), the other form has 2-byte bounds
        // (header 7). Each case adds a 2-byte offset, so low=0 and high=2 give 11+6=17 or 7+6=13.
        return (opcode==0x74)? (11 + 2*(high-low+1)) : (7 + 2*(high-low+1));
    }
    boolean isBackwardBranch() {
        for (int i=0; i<offsets.length; i++) {
            if (offsets[i]<0)
                return true;
        }
        return dfl<0;
    }
}
