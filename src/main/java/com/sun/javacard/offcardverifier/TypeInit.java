package com.sun.javacard.offcardverifier;

/** Type of object created by new but not yet initialized; these have to be
  distinguished from initialized types.
 */

class TypeInit extends Type {

    int classref;
    int pcNew;  // pc of the new instruction that created the object

    TypeInit(int c, int p) { classref = c; pcNew = p; }

    public boolean equals(Object o) {
        // Identity is the pc of the creating new; classref is ignored, so objects from the same pc
        // are the same type.
        return o != null
            && o instanceof TypeInit
            && pcNew == ((TypeInit) o).pcNew;
    }

    boolean isSubtype(Type t) {
        return t instanceof TypeInit
            && pcNew == ((TypeInit) t).pcNew;
    }

    Type lub(Type t) {
        // Objects from different new sites cannot merge, and uninitialized types never merge with
        // initialized ones.
        if (t instanceof TypeInit)
            return pcNew == ((TypeInit) t).pcNew ? this : null;
        else return null;
    }

    /**
     * The 0x40000 bit keeps these hashes apart from small pc-free hashes such as TypeBase kinds.
     */
    public int hashCode() { return 0x40000 | pcNew; }

    String toStringAux() {
	return Messages.format("TypeInit.1",
	    Classref.pretty(classref),
	    new Integer(pcNew));
    }
    
}
