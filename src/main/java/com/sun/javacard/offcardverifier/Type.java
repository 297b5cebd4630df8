package com.sun.javacard.offcardverifier;

/** Type of values on the stack and in local variables.
 * This includes Boolean, Byte, Short and Int2 (used for integer).
 */

abstract class Type {

    static final Type Byte =  new TypeBase(TypeBase.BYTE);
    static final Type Short = new TypeBase(TypeBase.SHORT);
    static final Type Int =   new TypeBase(TypeBase.INT);
    /**
     * Int2 has its own kind but prints as "int".
     */
    static final Type Int2 =  new TypeBase(TypeBase.INT2);
    static final Type Boolean = new TypeBase(TypeBase.BOOLEAN);
    static final Type Void =  new TypeBase(TypeBase.VOID);

    static final Type BooleanArray = new TypeArray(Boolean);
    static final Type ByteArray    = new TypeArray(Byte);
    static final Type ShortArray   = new TypeArray(Short);
    static final Type IntArray     = new TypeArray(Int);

    static final Type Null = new TypeNull();

    /* For error messages and reporting,
       we may keep track of from which type another type is a normalization */
    protected Type beforeNormalization = null;
    
    /** Is this type a subtype of t */
    abstract boolean isSubtype(Type t);
    
    /** Compute the lub of this and t in the type lattice;
     * need not normalize the result
     * or null if not comparable */
    abstract Type lub(Type t);

    /**
     * Every type takes one word except int, which TypeBase gives two.
     */
    int wordSize() {
        return 1;
    }

    /* the need for normalization is explained in TypeClass */
    Type normalize() {
        return this;
    }

    /* Shows the type before normalization, if there was one */
    public String toString() {
	// Messages show the type as declared, not its normalized form.
	if (beforeNormalization != null)
	    return beforeNormalization.toStringAux();
	return toStringAux();
    }

    abstract String toStringAux();

    /** Parses a type written as a method signature with no
     * arguments and a non-void result, and returns the result type.
     * @exception VerifierError if the types don't match the pattern
     */
    static Type parseCap(Safeptr tp) {
        TypeMethod tm = TypeMethod.parseCap(tp);
        if (tm.args.length != 0)
            throw new VerifierError("Type.1", tp);
        // A field or constant type must have a value, so void is rejected.
        if (tm.res.equals(Void))
            throw new VerifierError("Type.2", tp);
        return tm.res;
    }

    /* Returns the type for a field.
       @exception VerifierError if not a field code */
    static Type parseField(int t) {
        // With the top bit clear, t is an offset into the type descriptor table rather than a
        // primitive code.
        if ((t & 0x8000) == 0) return parseCap(Cap.TypeDescr.at(t));

        // Only boolean, byte, short and int codes are valid field types; void and other codes are
        // rejected.
        switch (t) {
        case Cap.FieldtypeBoolean: return Boolean;
        case Cap.FieldtypeByte: return Byte;
        case Cap.FieldtypeShort: return Short;
        case Cap.FieldtypeInt: return Int;
        default: throw new VerifierError("Type.3", new Integer(t));
        }
    }

    static Type parseExport(String desc) {
        TypeMethod tm = TypeMethod.parseExport(desc);
        if (tm.args.length != 0)
            throw new VerifierError("Type.4", desc);
        if (tm.res.equals(Void))
            throw new VerifierError("Type.5", desc);
        return tm.res;
    }
          
}
