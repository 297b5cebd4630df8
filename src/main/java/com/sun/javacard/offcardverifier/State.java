package com.sun.javacard.offcardverifier;

/* The abstract interpreter state consists of a pc, a contour,
 * a local variable array and an operand stack. */

class State {
    int pc;
    Contour contour;
    Type[] locals;
    Type[] stack;
    int sp;

    State (int p, Contour c, Type[] l, Type[] s, int sp0) { 
        pc = p; contour=c; locals=l; stack=s; sp=sp0; 
    }
    
    public boolean equals(Object o) {
        if (o ==null || !(o instanceof State)) return false;
        State state = (State) o;
        // Only pc and contour count for equality; locals and stack are ignored, so two states at
        // the same point with different types are equal.
        return pc == state.pc && contour.equals(state.contour);
    }

    public int hashCode() {
        // Uses the same fields as equals, keeping hashCode consistent with it.
        return pc + 0x107 * contour.hashCode();
    }

    /** Print the local variables - for debugging */
    static void printLocals(Type[] locals) {
        if (locals == null) System.out.print("none ");
        else {
            for (int i = 0; i < locals.length; i++) {
                System.out.print(i + ":");
                if (locals[i] == null) System.out.print("_");
                else System.out.print(locals[i].toString());
                System.out.print(" ");
            }
        }
    }

    /** Print the operand stack - for debugging */
    static void printStack(Type[] stack, int sp) {
        if (stack == null) System.out.print("[none]");
        else {
            System.out.print("[");
            // Only the first sp entries are live; slots at or above sp are not printed.
            for (int i = 0; i < sp; i++) {
                if (i > 0) System.out.print(" ");
                // Assumes every live slot below sp is non-null; a null entry here throws.
                System.out.print(stack[i].toString());
            }
            System.out.print("]");
        }
    }

}
