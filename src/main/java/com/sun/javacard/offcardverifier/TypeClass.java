package com.sun.javacard.offcardverifier;

/** TypeClass is the type of values of some specific class.  It is small
 * on the inside because it uses the global Classref table for
 * details. 
 * <p>
 * Note that a TypeClass is not comprehensive; an instruction may be invoked
 * on an object of a subclass of that specified by the classref.
 * <p>
 * Normalization turns a class whose access flags have bit 0x40 set
 * into Object.
 */

class TypeClass extends Type {
    
    int classref;
    TypeClass(int c) { classref = c; }

    Type normalize() { 
        // Classes with flag 0x40 are seen only as Object; the same flag skips a class's fields in
        // StaticFieldComponent.
        if ((Classref.checkAndGetAccessFlags(classref) & 0x40) != 0) {
            Type obj = new TypeClass(Classref.Object);
            obj.beforeNormalization = this;
            return obj;
        }
        return this;
    }

    public boolean equals(Object o) {
        return o != null 
            && o instanceof TypeClass 
            && ((TypeClass) o).classref == classref;
    }

    /**
     * Class subtyping comes from the Classref table; arrays and null are never subtypes of a class
     * here.
     */
    boolean isSubtype(Type t) {
        return t instanceof TypeClass
            && Classref.isSubclass(classref,((TypeClass) t).classref);
    }

    Type lub(Type t) {
        if (t instanceof TypeClass)
            return new TypeClass(Classref.lub(classref,((TypeClass) t).classref));
        else if (t instanceof TypeArray)
            return new TypeClass(Classref.Object);
        else if (t instanceof TypeNull) return this;
        else return null;
    }

    public int hashCode() { return classref; }

    String toStringAux() { return Classref.pretty(classref); }
}
