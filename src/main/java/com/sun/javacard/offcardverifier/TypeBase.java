/*
 * Primitive types identified by an integer kind, where two types are equal, subtypes of each
 * other, or have a lub only when their kinds match. A mismatch makes lub return null.
 * Normalization widens boolean and byte to short and keeps the original kind for messages.
 */
package com.sun.javacard.offcardverifier;

/** TypeBase is a primitive type */
class TypeBase extends Type {

    /**
     * The codes 2 through 5 match the Cap.ArrayInit codes that StaticFieldComponent switches on.
     */
    static final int VOID=1, BOOLEAN=2, BYTE=3, SHORT=4, INT=5, INT2=6;
    int kind;

    TypeBase(int i) { kind = i; }

    public boolean equals(Object o) {
        return o != null 
            && o instanceof TypeBase 
            && ((TypeBase) o).kind == kind;
    }

    boolean isSubtype(Type t) {return t instanceof TypeBase 
                                && ((TypeBase) t).kind == kind;}

    Type lub(Type t) {
        return (t instanceof TypeBase && ((TypeBase) t).kind == kind) ?
            this : null;
    }

    public int hashCode() { return kind; }

    /**
     * INT occupies two words; every other kind, INT2 included, counts as one.
     */
    int wordSize() { return kind == INT ? 2 : 1; }

    Type normalize() {
        switch (kind) {
        case BOOLEAN: 
        case BYTE:
            Type intType = new TypeBase(TypeBase.SHORT);
            intType.beforeNormalization = this;
            return intType;
            
        default:
            return this;
        }
    }

    String toStringAux() {
        switch (kind) {
        case VOID: return "void";
        case BOOLEAN: return "boolean";
        case BYTE: return "byte";
        case SHORT: return "short";
        case INT: return "int";
        // INT2 prints the same as INT, so messages cannot tell them apart.
        case INT2: return "int";
        default: return "<??"+kind+"??>";
        }
    }
}
